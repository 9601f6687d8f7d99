/*
 * Saves a shared image from the app's files directory into the device gallery through
 * GalleryUtils, then finishes. onCreate restores the path and display name from saved state or the
 * launching intent's extras. Below API 29 it first asks for write-storage permission when that is
 * not granted, and otherwise it saves at once. The permission callback either saves or shows a
 * denial toast and finishes, and saveToGallery checks that the path lies inside the files
 * directory and reports the outcome with a toast.
 */
package com.selbetra.espresso_formula;

import gallery.GalleryUtils;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class SaveSharedImageActivity extends android.app.Activity {
    private static final int galleryPermissionRequest = 4102;
    public String filePath;
    /**
     * The default is applied again in onCreate, because this field is overwritten with null when
     * saved state lacks a name.
     */
    public String displayName = "brew-share.png";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state reuses the intent's extra names as its keys, so both sources are read with
        // the same names.
        filePath = savedInstanceState == null ? null : savedInstanceState.getString("com.selbetra.espresso_formula.extra.PATH");
        if (filePath == null) {
            filePath = getIntent().getStringExtra("com.selbetra.espresso_formula.extra.PATH");
        }
        displayName = savedInstanceState == null ? null : savedInstanceState.getString("com.selbetra.espresso_formula.extra.DISPLAY_NAME");
        if (displayName == null) {
            displayName = getIntent().getStringExtra("com.selbetra.espresso_formula.extra.DISPLAY_NAME");
            if (displayName == null) displayName = "brew-share.png";
        }
        // Without a path there is nothing to save, so the activity closes at once.
        if (filePath == null) {
            finish();
            return;
        }
        // Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE; from API 29 on,
        // the save runs without asking.
        if (android.os.Build.VERSION.SDK_INT < 29
                && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    galleryPermissionRequest
            );
            // The save waits for onRequestPermissionsResult.
            return;
        }
        // This also runs after recreation, because this onCreate, unlike the one in
        // SaveSharedFileActivity, has no early return for saved state.
        saveToGallery();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != galleryPermissionRequest) return;
        // An empty grantResults, as when the request is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            saveToGallery();
        } else {
            android.widget.Toast.makeText(
                    this,
                    com.selbetra.espresso_formula.R.string.share_image_permission_denied,
                    android.widget.Toast.LENGTH_LONG
            ).show();
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.selbetra.espresso_formula.extra.PATH", filePath);
        outState.putString("com.selbetra.espresso_formula.extra.DISPLAY_NAME", displayName);
    }

    public final void saveToGallery() {
        String path = filePath;
        if (path == null) {
            finish();
            return;
        }
        // The guard sits here rather than in onCreate, so saves started from the permission
        // callback pass through it too.
        if (!isInsideFilesDir(path)) {
            android.util.Log.e("EspressoFormula", "Cannot save shared image because the source file is outside the app's files directory.");
            finish();
            return;
        }
        Object result;
        try {
            // Any throwable from the save becomes a Result.Failure, so exactly one of the success
            // and failure toasts is shown.
            GalleryUtils.saveImageToGallery(this, path, displayName);
            result = Unit.INSTANCE;
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        if (!(result instanceof Result.Failure)) {
            android.widget.Toast.makeText(
                    this,
                    com.selbetra.espresso_formula.R.string.share_image_saved,
                    android.widget.Toast.LENGTH_SHORT
            ).show();
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            android.util.Log.e("EspressoFormula", "Failed to save shared image to gallery.", error);
            android.widget.Toast.makeText(
                    this,
                    com.selbetra.espresso_formula.R.string.share_image_failed,
                    android.widget.Toast.LENGTH_LONG
            ).show();
        }
        // Reached after both success and failure.
        finish();
    }

    // Only files inside the app's own files directory may be exported.
    private boolean isInsideFilesDir(String path) {
        // Canonical paths resolve .. and symlinks before the prefix test, and the trailing slash
        // rejects siblings such as files2. Unlike resolveSourceFile in SaveSharedFileActivity, an
        // IOException here means rejection rather than a thrown error, and existence is not
        // checked.
        try {
            String filesDirPath = getFilesDir().getCanonicalPath();
            String candidatePath = new File(path).getCanonicalPath();
            return candidatePath.startsWith(filesDirPath + "/");
        } catch (IOException e) {
            return false;
        }
    }
}
