package io.flutter.view;

/** Stands in for the Flutter engine: a locale attribute of accessibility text, with its tag d. */
public final class j_2 extends l_2 {
    public final String d;

    public j_2(int a, int b, String d) {
        super(a, b, Type.LOCALE);
        this.d = d;
    }
}
