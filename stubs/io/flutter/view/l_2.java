package io.flutter.view;

/**
 * Stands in for the Flutter engine: a string attribute of accessibility text, over the characters
 * from a to b, of type c.
 */
public class l_2 {
    public enum Type { SPELLOUT, LOCALE }

    public final int a;
    public final int b;
    public final Type c;

    public l_2(int a, int b, Type c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
