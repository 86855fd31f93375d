/*
 * Three int constants set once in a static initializer when the class loads.
 */
package mediapicker;

public final class IdResIds {
    public static final int idResA;
    public static final int idResB;
    public static final int idResC;

    static {
        idResA = 2131230961;
        idResB = 2131230977;
        idResC = 2131230978;
    }
}
