package j0;

import android.app.Activity;

import u0.f_2;

/**
 * Stands in for the Flutter engine: the engine's activity, here a plain Activity that holds the
 * engine's messenger. The messenger's peer is the Dart end.
 */
public class d_2 extends Activity {
    public final f_2 messenger = new f_2(new f_2(null));
}
