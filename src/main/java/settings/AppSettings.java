package settings;

/**
 * Switches of this build of the runtime, read where the behaviour they name branches. Nothing
 * sets them at run time.
 */
public class AppSettings {
    /** Formulas and placeholders go through PageUtils.resolveValue, not the older bracket loop. */
    public static boolean isNewformula = true;
    /** resolveFormula takes the bracket-value path first. */
    public static boolean useBracketResolution = false;
    /** A map's initial position may hold placeholders resolved from page data. */
    public static boolean resolveVariables = true;
    /** An image URL may hold placeholders resolved from page data. */
    public static boolean remoteEnabled = true;
    /** Remote inserts replace variable keys by their page-data names. */
    public static boolean variableMapping = true;
    /** A map shows its scope view. */
    public static boolean scopeViewEnabled = false;
}
