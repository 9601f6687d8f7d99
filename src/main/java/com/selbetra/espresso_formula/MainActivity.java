/*
 * Hosts the app's screen: it builds a file-backed import queue and a controller that starts from
 * the launching intent, answers getPendingImports, removePendingImport and shareFile calls through
 * onAppCall, and feeds later intents into the same queue. When a new intent is added to the queue,
 * the controller is told through changed() and a "pendingChanged" message goes out on eventBus.
 * Sharing opens a system chooser whose extra entries carry the save actions and the extra names
 * that the two save activities read. Each resume, focus gain and configuration change posts a
 * UiTask with a configuration to the decor view.
 */
package com.selbetra.espresso_formula;

import shell.ProcessHelper;

import app.csvimport.ImportController;
import app.csvimport.ImportQueue;
import app.csvimport.LoadedState;
import app.csvimport.RefreshFailure;

import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.storage.Descriptor;
import app.storage.UiTask;

import j0.d_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import u0.h_2;

public final class MainActivity extends d_2 {
    public static final int defaultFlags = 0;
    /**
     * These two actions and three extra names form the contract with the save activities:
     * SaveSharedFileActivity reads all three extras, while SaveSharedImageActivity reads only the
     * path and the display name.
     */
    private static final String saveSharedFileAction = "com.selbetra.espresso_formula.action.SAVE_SHARED_FILE";
    private static final String saveSharedImageAction = "com.selbetra.espresso_formula.action.SAVE_SHARED_IMAGE";
    private static final String shareExtraPath = "com.selbetra.espresso_formula.extra.PATH";
    private static final String shareExtraDisplayName = "com.selbetra.espresso_formula.extra.DISPLAY_NAME";
    private static final String shareExtraMimeType = "com.selbetra.espresso_formula.extra.MIME_TYPE";
    public h_2 eventBus;
    public ImportQueue deepLinkHandler;
    public ImportController importController;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and every failure inside it is caught and logged, so it
        // never stops creation.
        optOutOfZuiMagicWindowBestEffort();
        super.onCreate(savedInstanceState);
        // The queue layout under the files directory is import_queue/queue.json plus a separate
        // imports directory, all handed to ImportQueue through its four fields.
        File queueDir = new File(getFilesDir(), "import_queue");
        ImportQueue queue = new ImportQueue();
        queue.first = this;
        queue.second = queueDir;
        queue.third = new File(getFilesDir(), "imports");
        queue.fourth = new File(queueDir, "queue.json");
        deepLinkHandler = queue;
        // The launching intent goes to the controller at start, and intents that arrive later come
        // in through onNewIntent instead.
        importController = new ImportController(queue, Collections.singletonList(getIntent()));
        importController.start();
        // Comes after the queue and controller are set, because onAppCall uses both as soon as
        // calls reach it.
        eventBus = new h_2(messenger, "com.selbetra.espresso_formula/app");
        eventBus.b(this::onAppCall);
        updateWindowConfiguration(this);
    }

    /** Answers the Dart side's calls on the app channel. */
    private Object onAppCall(String method, Object arguments) throws Exception {
        switch (method) {
            case "getPendingImports": {
                // read() yields either a RefreshFailure, which is rethrown with its cause so the
                // caller sees the error, or a LoadedState whose descriptors are flattened into one
                // five-key map each.
                Object state = importController.read();
                if (state instanceof RefreshFailure) {
                    throw new IllegalStateException("Cannot read the import queue.", ((RefreshFailure) state).getError());
                }
                ArrayList<HashMap<String, Object>> imports = new ArrayList<>();
                for (Descriptor descriptor : ((LoadedState) state).getEntries()) {
                    HashMap<String, Object> entry = new HashMap<>();
                    entry.put("requestId", descriptor.getRequestId());
                    entry.put("displayName", descriptor.getDisplayName());
                    entry.put("mediaType", descriptor.getMediaType());
                    entry.put("byteLength", descriptor.getByteLength());
                    entry.put("path", descriptor.getPath());
                    imports.add(entry);
                }
                return imports;
            }
            case "removePendingImport":
                // The argument is cast to a request id string, and changed() then tells the
                // controller that the queue was altered.
                deepLinkHandler.removeEntry((String) arguments);
                importController.changed();
                return null;
            case "shareFile": {
                // The arguments arrive as a map keyed path, displayName and mimeType.
                Map<?, ?> share = (Map<?, ?>) arguments;
                shareFile((String) share.get("path"), (String) share.get("displayName"), (String) share.get("mimeType"));
                return null;
            }
            default:
                // An unknown method raises an exception instead of returning null, so the caller
                // can tell it apart from void methods such as removePendingImport.
                throw new UnsupportedOperationException("Unknown method " + method);
        }
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        updateWindowConfiguration(this);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posts the configuration passed in, not the one from resources as
        // updateWindowConfiguration does, and the task runs later from the view's UI message
        // queue.
        getWindow().getDecorView().post(new UiTask(0, this, newConfig));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers a refresh; losing focus changes nothing.
        if (hasFocus) updateWindowConfiguration(this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        ImportQueue handler = this.deepLinkHandler;
        // The controller and listeners are told only when enqueueIntent returns true; a rejected
        // intent, or a null handler, changes nothing.
        if (handler != null && handler.enqueueIntent(intent)) {
            importController.changed();
            h_2 sink = this.eventBus;
            if (sink != null) sink.a("pendingChanged", null, null);
        }
    }

    public final void shareFile(String path, String displayName, String mimeType) {
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist: ".concat(path));
        }
        // Throws IllegalArgumentException when the file lies under no configured root.
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_TITLE, displayName);
        send.putExtra(Intent.EXTRA_SUBJECT, displayName);
        // The URI is repeated as ClipData because FLAG_GRANT_READ_URI_PERMISSION grants access to
        // the intent's data and ClipData URIs, not to URIs held only in extras.
        send.setClipData(ClipData.newUri(getContentResolver(), displayName, uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent saveIntent = new Intent(saveSharedFileAction);
        // setPackage limits each save intent to this app.
        saveIntent.setPackage(getPackageName());
        saveIntent.putExtra(shareExtraPath, file.getPath());
        saveIntent.putExtra(shareExtraDisplayName, displayName);
        saveIntent.putExtra(shareExtraMimeType, mimeType);
        ArrayList<Intent> initialIntents = new ArrayList<>(Arrays.asList(new Intent[]{saveIntent}));
        // Image types add a second save entry, so image/png gives two extra chooser entries and
        // text/csv gives one.
        if (mimeType.startsWith("image/")) {
            Intent saveImageIntent = new Intent(saveSharedImageAction);
            saveImageIntent.setPackage(getPackageName());
            saveImageIntent.putExtra(shareExtraPath, file.getPath());
            saveImageIntent.putExtra(shareExtraDisplayName, displayName);
            initialIntents.add(saveImageIntent);
        }
        Intent chooser = Intent.createChooser(send, displayName);
        // EXTRA_INITIAL_INTENTS lists the save entries ahead of the apps that accept ACTION_SEND.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[0]));
        startActivity(chooser);
    }

    // On ZUI devices, asks the magic window service to leave this app alone; failures are only logged.
    private void optOutOfZuiMagicWindowBestEffort() {
        try {
            // If this class is absent, the device is taken to be something other than ZUI and the
            // command is never run.
            Class.forName("zui.app.MagicWindowManager");
        } catch (ClassNotFoundException ignored) {
            return;
        }
        try {
            // Error output is merged into standard output, so the logged output also holds any
            // error text from the command.
            Process process = new ProcessBuilder(
                    "/system/bin/service",
                    "call",
                    "magicwindow",
                    "11",
                    "s16",
                    getPackageName()
            ).redirectErrorStream(true).start();
            // When ProcessHelper.waitFor returns false, the process is destroyed and its output is
            // never read.
            if (!ProcessHelper.waitFor(process)) {
                process.destroy();
                Log.w("EspressoFormula", "Timed out opting out of ZUI Magic Window");
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192);
            String output;
            try {
                // The output is read only after the process has ended; closeFinally closes the
                // reader and keeps the original exception as the primary one.
                output = TextStreamsKt.readText(reader);
            } catch (Throwable t) {
                CloseableKt.closeFinally(reader, t);
                throw t;
            }
            reader.close();
            // A nonzero exit code is logged together with the merged output, and a zero exit code
            // logs nothing.
            if (process.exitValue() != 0) {
                Log.w("EspressoFormula", "ZUI Magic Window opt-out failed: ".concat(output));
            }
        } catch (Throwable error) {
            Log.w("EspressoFormula", "Unable to opt out of ZUI Magic Window", error);
        }
    }

    /**
     * Reads the configuration from resources when called and posts it, so the UiTask runs after
     * the current callback has returned.
     */
    public static void updateWindowConfiguration(MainActivity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        activity.getWindow().getDecorView().post(new UiTask(0, activity, configuration));
    }
}
