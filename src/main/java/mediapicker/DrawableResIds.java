/*
 * Three int constants assigned in a static initializer; being final, they cannot change after
 * class loading.
 */
package mediapicker;

public final class DrawableResIds {
    public static final int drawableResA;
    public static final int drawableResB;
    public static final int drawableResC;

    static {
        drawableResA = 2131165263;
        drawableResB = 2131165380;
        drawableResC = 2131165381;
    }
}
