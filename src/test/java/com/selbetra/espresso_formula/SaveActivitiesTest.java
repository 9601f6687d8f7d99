package com.selbetra.espresso_formula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The chooser's in-app entries: save as a document and save to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class SaveActivitiesTest {
    static final String extraPath = "com.selbetra.espresso_formula.extra.PATH";

    final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void forgetProviderRoots() throws Exception {
        new AppChannelTest().forgetProviderRoots();
    }

    /** The save entries exactly as shareFile puts them in its chooser. */
    static Intent[] saveEntries(File file, String mimeType) {
        MainActivity activity = AppChannelTest.start(new Intent(Intent.ACTION_MAIN));
        AppChannelTest.call(activity, "shareFile", AppChannelTest.share(file, mimeType));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    }

    @Test
    public void saveAsDocumentCopiesTheFileToThePickedDestination() throws Exception {
        File source = AppChannelTest.write(new File(files, "out"), "beans.csv", "bean,grams\n".getBytes());
        SaveSharedFileActivity activity = Robolectric.buildActivity(SaveSharedFileActivity.class, saveEntries(source, "text/csv")[0]).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        assertEquals("beans.csv", picker.getStringExtra(Intent.EXTRA_TITLE));

        File destination = AppChannelTest.write(files, "picked.csv", "a much longer old document".getBytes());
        Uri uri = FileProvider.getUriForFile(activity, "com.selbetra.espresso_formula.fileprovider", destination);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(destination.toPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAsDocumentRefusesAPathOutsideTheFilesDirectory() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        AppChannelTest.write(cache, "secret.csv", new byte[1]);
        for (String path : new String[]{new File(cache, "secret.csv").getPath(), files.getPath() + "/../cache/secret.csv", files.getPath()}) {
            Intent intent = new Intent("com.selbetra.espresso_formula.action.SAVE_SHARED_FILE").putExtra(extraPath, path);
            SaveSharedFileActivity activity = Robolectric.buildActivity(SaveSharedFileActivity.class, intent).setup().get();
            assertNull(path, shadowOf(activity).getNextStartedActivityForResult());
            assertTrue(path, activity.isFinishing());
        }
    }

    @Test
    public void saveToGalleryAddsTheImageToMediaStore() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        File source = AppChannelTest.write(files, "shot.png", png);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);

        SaveSharedImageActivity activity = Robolectric.buildActivity(SaveSharedImageActivity.class, saveEntries(source, "image/png")[1]).setup().get();
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertArrayEquals(png, written.toByteArray());
        assertEquals(activity.getString(R.string.share_image_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveToGalleryRefusesAPathOutsideTheFilesDirectory() throws Exception {
        File outside = AppChannelTest.write(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png", new byte[1]);
        Intent intent = new Intent("com.selbetra.espresso_formula.action.SAVE_SHARED_IMAGE").putExtra(extraPath, outside.getPath());
        SaveSharedImageActivity activity = Robolectric.buildActivity(SaveSharedImageActivity.class, intent).setup().get();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedSaveToGalleryIsTold() {
        File unreadable = new File(files, "folder.png");
        unreadable.mkdirs();
        Intent intent = new Intent("com.selbetra.espresso_formula.action.SAVE_SHARED_IMAGE").putExtra(extraPath, unreadable.getPath());
        SaveSharedImageActivity activity = Robolectric.buildActivity(SaveSharedImageActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.share_image_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedStoragePermissionIsToldAndFinishes() {
        SaveSharedImageActivity activity = Robolectric.buildActivity(SaveSharedImageActivity.class).get();
        activity.onRequestPermissionsResult(4102, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.share_image_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());
    }
}
