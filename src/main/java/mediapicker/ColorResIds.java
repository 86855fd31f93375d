/*
 * Holds three final int constants whose values are assigned once in a static block.
 */
package mediapicker;

public final class ColorResIds {
    public static final int colorResA;
    public static final int colorResB;
    public static final int colorResC;

    static {
        colorResA = 2131099968;
        colorResB = 2131099969;
        colorResC = 2131099970;
    }
}
