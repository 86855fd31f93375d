/*
 * A single final int constant, assigned in a static initializer.
 */
package mediapicker;

public final class StyleResIds {
    public static final int styleResA;

    static {
        styleResA = 2131820799;
    }
}
