/*
 * Exports a file from the app's files directory to a place the user picks in the system document
 * creator. onCreate restores the path, display name and MIME type, preferring saved instance state
 * over the launching intent's extras, and only on a fresh start launches ACTION_CREATE_DOCUMENT.
 * onActivityResult copies the source bytes into the chosen document and then finishes.
 * resolveSourceFile guards both steps, finishing the activity when the path is missing or lies
 * outside the files directory, and onSaveInstanceState keeps the three values across recreation.
 */
package com.selbetra.espresso_formula;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

public final class SaveSharedFileActivity extends Activity {
    /**
     * This request code is matched in onActivityResult, which ignores results that carry any other
     * code.
     */
    private static final int createFileRequest = 2408;
    public String filePath;
    public String displayName;
    public String mimeType;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state uses short keys while the intent uses the long extra names set by
        // MainActivity.shareFile, and each value falls back to the intent when saved state lacks
        // it.
        filePath = savedInstanceState == null ? null : savedInstanceState.getString("path");
        if (filePath == null) {
            filePath = getIntent().getStringExtra("com.selbetra.espresso_formula.extra.PATH");
        }
        displayName = savedInstanceState == null ? null : savedInstanceState.getString("displayName");
        if (displayName == null) {
            displayName = getIntent().getStringExtra("com.selbetra.espresso_formula.extra.DISPLAY_NAME");
        }
        mimeType = savedInstanceState == null ? null : savedInstanceState.getString("mimeType");
        if (mimeType == null) {
            mimeType = getIntent().getStringExtra("com.selbetra.espresso_formula.extra.MIME_TYPE");
        }
        // After recreation the document picker has already been launched, so it is not started a
        // second time, and its result still arrives in onActivityResult.
        if (savedInstanceState != null) return;
        File sourceFile = resolveSourceFile();
        // A null here means resolveSourceFile has already logged the problem and called finish.
        if (sourceFile == null) return;
        Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createIntent.addCategory(Intent.CATEGORY_OPENABLE);
        String type = mimeType;
        // When the extras lack them, the type defaults to octet-stream and the title to the source
        // file's own name.
        if (type == null) type = "application/octet-stream";
        createIntent.setType(type);
        String title = displayName;
        if (title == null) title = sourceFile.getName();
        createIntent.putExtra(Intent.EXTRA_TITLE, title);
        createIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        createIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(createIntent, createFileRequest);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != createFileRequest) return;
        // A cancelled picker or a missing URI skips the copy but still reaches finish.
        Uri outputUri = data == null ? null : data.getData();
        if (resultCode == RESULT_OK && outputUri != null) {
            // The source is resolved again at copy time, and a null return has already logged and
            // finished.
            File sourceFile = resolveSourceFile();
            if (sourceFile != null) {
                Object result;
                try {
                    // Mode "wt" opens the document for writing and truncates it, so a chosen
                    // existing document holds no trailing old bytes.
                    OutputStream outputStream = getContentResolver().openOutputStream(outputUri, "wt");
                    if (outputStream == null) {
                        throw new IllegalStateException("Cannot open destination file.");
                    }
                    long copied;
                    try {
                        FileInputStream inputStream = new FileInputStream(sourceFile);
                        try {
                            // Copies through an 8192-byte buffer and returns the byte count; the
                            // nested closeFinally blocks close the input and then the output even
                            // when the copy throws.
                            copied = ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(inputStream, t);
                            throw t;
                        }
                        inputStream.close();
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(outputStream, t);
                        throw t;
                    }
                    outputStream.close();
                    result = copied;
                } catch (Throwable t) {
                    // result holds either the Long byte count or a Result.Failure wrapping the
                    // throwable, so no copy error propagates past this point.
                    result = ResultKt.createFailure(t);
                }
                // A failure is only logged: the user gets no message and the activity still
                // finishes.
                Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (error != null) {
                    Log.e("EspressoFormula", "Failed to save shared file.", error);
                }
            }
        }
        // Reached for every result with this request code, whether it succeeded, was cancelled or
        // failed.
        finish();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", filePath);
        outState.putString("displayName", displayName);
        outState.putString("mimeType", mimeType);
    }

    // Only files inside the app's own files directory may be exported.
    public final File resolveSourceFile() {
        // Both paths are canonicalised, resolving .. segments and symlinks, before the prefix
        // test. For example, with the files directory at /d/files, the path /d/files/../other/x
        // becomes /d/other/x and is rejected. The trailing slash rejects a sibling such as
        // /d/files2 and the files directory itself.
        try {
            File file = filePath == null ? null : new File(filePath);
            String filesDirPath = getFilesDir().getCanonicalPath();
            String candidatePath = file == null ? null : file.getCanonicalPath();
            if (file != null && candidatePath != null && candidatePath.startsWith(filesDirPath + "/") && file.exists()) {
                return file;
            }
            // A null, outside or missing path all end here: the problem is logged, the activity
            // finishes and null is returned so the caller stops.
            Log.e("EspressoFormula", "Cannot save shared file because the source file is missing.");
            finish();
            return null;
        } catch (IOException e) {
            // An IOException from canonicalisation escapes unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception passes
        // undeclared; the method never returns normally, and its return type only lets callers
        // write throw.
        throw (T) thrown;
    }
}
