package io.flutter.embedding.engine;

import android.util.Log;

/** Stands in for the Flutter engine's native bridge: its log, here Android's log under "flutter". */
public final class FlutterJNI {
    public static void a(String entry) {
        Log.i("flutter", entry);
    }
}
