package com.selbetra.espresso_formula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import u0.h_2;

/** The app channel as the Dart side drives it: queued CSV files and sharing. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    static final String channel = "com.selbetra.espresso_formula/app";

    /** FileProvider keeps each authority's roots in a static cache, which outlives a test's files directory. */
    @Before
    public void forgetProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static File write(File dir, String name, byte[] bytes) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static File external(String name, String text) throws Exception {
        return write(Files.createTempDirectory("external").toFile(), name, text.getBytes("UTF-8"));
    }

    static Intent view(File file, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Calls the app from the Dart end and returns the reply envelope. */
    static Map<?, ?> call(MainActivity activity, String method, Object arguments) {
        Object[] reply = new Object[1];
        new h_2(activity.messenger.peer, channel).a(method, arguments, result -> reply[0] = result);
        return (Map<?, ?>) reply[0];
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> pending(MainActivity activity) {
        Map<?, ?> reply = call(activity, "getPendingImports", null);
        assertNull(reply.get("error"));
        return (List<Map<String, Object>>) reply.get("result");
    }

    /** Started with a CSV (-Dcsv=PATH names one), the app holds it as a pending import. */
    @Test
    public void launchIntentWithCsvEndsInTheQueue() throws Exception {
        String named = System.getProperty("csv");
        File csv = named != null ? new File(named).getAbsoluteFile() : external("beans.csv", "bean,grams\nethiopia,18\n");
        MainActivity activity = start(view(csv, "text/csv"));
        List<Map<String, Object>> imports = pending(activity);
        for (Map<String, Object> entry : imports) System.out.println("pending import: " + entry);
        assertEquals(1, imports.size());
        assertEquals(csv.getName(), imports.get(0).get("displayName"));
        assertEquals(csv.length(), imports.get(0).get("byteLength"));
        assertArrayEquals(Files.readAllBytes(csv.toPath()), Files.readAllBytes(new File((String) imports.get(0).get("path")).toPath()));
    }

    /** A shared intent queues each URI once, the Dart side hears of it, reads and removes. */
    @Test
    public void sharedCsvFilesAreQueuedOnceAndCanBeRemoved() throws Exception {
        MainActivity activity = start(view(external("a.csv", "1"), "text/csv"));
        List<Object> heard = new ArrayList<>();
        new h_2(activity.messenger.peer, channel).b((method, arguments) -> heard.add(method));
        Uri b = Uri.fromFile(external("b.csv", "22"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, b);
        ClipData clip = ClipData.newRawUri("b", b);
        clip.addItem(new ClipData.Item(Uri.fromFile(external("c.csv", "333"))));
        send.setClipData(clip);
        activity.onNewIntent(send);

        assertEquals(List.of("pendingChanged"), heard);
        assertEquals(3, ((app.csvimport.LoadedState) activity.importController.getState().getValue()).getEntries().size());
        List<Map<String, Object>> imports = pending(activity);
        assertEquals(List.of("a.csv", "b.csv", "c.csv"), imports.stream().map(e -> e.get("displayName")).toList());
        assertEquals(List.of(1L, 2L, 3L), imports.stream().map(e -> e.get("byteLength")).toList());
        assertEquals("text/csv", imports.get(1).get("mediaType"));

        Map<String, Object> removed = imports.get(1);
        assertNull(call(activity, "removePendingImport", removed.get("requestId")).get("error"));
        assertFalse(new File((String) removed.get("path")).exists());
        assertEquals(List.of("a.csv", "c.csv"), pending(activity).stream().map(e -> e.get("displayName")).toList());
        assertEquals(2, ((app.csvimport.LoadedState) activity.importController.getState().getValue()).getEntries().size());
    }

    @Test
    public void aFileOverTenMebibytesLeavesTheQueueAsItWas() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        File limit = external("limit.csv", "");
        Files.write(limit.toPath(), new byte[10 * 1024 * 1024]);
        assertTrue(activity.deepLinkHandler.enqueueIntent(view(limit, "text/csv")));
        File over = external("over.csv", "");
        Files.write(over.toPath(), new byte[10 * 1024 * 1024 + 1]);
        assertThrows(IllegalArgumentException.class, () -> activity.deepLinkHandler.enqueueIntent(view(over, "text/csv")));
        assertEquals("limit.csv", activity.deepLinkHandler.readQueue().get(0).getDisplayName());
        assertEquals(1, activity.deepLinkHandler.readQueue().size());
        assertEquals(1, ((File) activity.deepLinkHandler.third).list().length);
    }

    @Test
    public void extensionAndTypeFallBackInTurn() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // A file URI has no provider type: the intent's type is used, else text/csv.
        activity.onNewIntent(view(external("data.", "x"), null));
        activity.onNewIntent(view(external("report.tsv", "x"), "text/tab-separated-values"));
        // A content URI takes its name and type from the provider.
        File own = write(new File(activity.getFilesDir(), "out"), "beans.csv", "x".getBytes());
        Uri content = FileProvider.getUriForFile(activity, "com.selbetra.espresso_formula.fileprovider", own);
        activity.onNewIntent(view(own, null).setData(content));
        List<Map<String, Object>> imports = pending(activity);
        assertTrue(((String) imports.get(0).get("path")).endsWith(".csv"));
        assertEquals("text/csv", imports.get(0).get("mediaType"));
        assertTrue(((String) imports.get(1).get("path")).endsWith(".tsv"));
        assertEquals("text/tab-separated-values", imports.get(1).get("mediaType"));
        assertEquals("beans.csv", imports.get(2).get("displayName"));
        assertEquals("text/comma-separated-values", imports.get(2).get("mediaType"));
    }

    @Test
    public void aMalformedQueueFileGivesAnErrorReply() throws Exception {
        File queue = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "import_queue"), "queue.json", "{oops".getBytes());
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(call(activity, "getPendingImports", null).get("error"));
        // A failed load is tried again on the next read.
        assertTrue(queue.delete());
        assertEquals(List.of(), pending(activity));
    }

    static HashMap<String, Object> share(File file, String mimeType) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("path", file.getPath());
        arguments.put("displayName", file.getName());
        arguments.put("mimeType", mimeType);
        return arguments;
    }

    /** The chooser's stream opens to the file's bytes; only an image gets the gallery entry. */
    @Test
    public void shareFileOffersTheFileAndItsSaveEntries() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        File csv = write(new File(activity.getFilesDir(), "out"), "a b.csv", "bean,grams\n".getBytes());
        assertNull(call(activity, "shareFile", share(csv, "text/csv")).get("error"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertEquals("a b.csv", send.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.selbetra.espresso_formula.fileprovider/files/out/a%20b.csv", uri.toString());
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(csv.toPath()), input.readAllBytes());
        }
        Parcelable[] entries = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, entries.length);
        assertEquals("com.selbetra.espresso_formula.action.SAVE_SHARED_FILE", ((Intent) entries[0]).getAction());
        assertEquals(activity.getPackageName(), ((Intent) entries[0]).getPackage());

        File png = write(activity.getFilesDir(), "shot.png", new byte[]{1, 2});
        call(activity, "shareFile", share(png, "image/png"));
        entries = shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, entries.length);
        assertEquals("com.selbetra.espresso_formula.action.SAVE_SHARED_IMAGE", ((Intent) entries[1]).getAction());
        assertNull(((Intent) entries[1]).getStringExtra("com.selbetra.espresso_formula.extra.MIME_TYPE"));
    }

    @Test
    public void shareFileRepliesAnErrorForAMissingFileOrOneOutsideEveryRoot() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        String missing = (String) call(activity, "shareFile", share(new File(activity.getFilesDir(), "gone.csv"), "text/csv")).get("error");
        assertTrue(missing, missing.contains("File does not exist"));
        String outside = (String) call(activity, "shareFile", share(write(activity.getCacheDir(), "c.csv", new byte[1]), "text/csv")).get("error");
        assertTrue(outside, outside.contains("Failed to find configured root"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
