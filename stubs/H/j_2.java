package H;

import io.flutter.view.l_2;

/** Stands in for the Flutter engine: maps an attribute type to 0 (spell-out) or 1 (locale). */
public final class j_2 {
    public static int a(l_2.Type type) {
        return type == l_2.Type.SPELLOUT ? 0 : 1;
    }
}
