/*
 * Resolves a display pattern once in the constructor. Each call then reads data text by trying
 * each data pattern in turn, strictly and only when the whole text fits, and writes the date out
 * in the display pattern. A "date" type accepts only style names; any other type accepts a style
 * name or a pattern whose Y and D are lowered to y and d. An unknown style leaves pattern null, so
 * isEnabled is false and formatter falls back to the data pattern.
 */
package format;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows dates kept as data ("yyyy-MM-dd HH:mm:ss" and its shorter forms) in a UI part's display
 * format: either a named style (longDayTime, longDay, shortDayTime, shortDay, Time) or a custom
 * SimpleDateFormat pattern. Text that is not a date gives "DATEFORMATERROR".
 */
public class DateFormatter {
    public static final String ERROR = "DATEFORMATERROR";
    private static final String DATA_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String[] DATA_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "HH:mm:ss", "HH:mm"};
    private static final String[][] STYLES = {
            {"longDayTime", "dd MMM yyyy HH:mm"}, {"longDay", "dd MMM yyyy"},
            {"shortDayTime", "dd MMM HH:mm"}, {"shortDay", "dd MMM"}, {"Time", "HH:mm"}};

    /** The display pattern, or null when the part has no date format. */
    private final String pattern;
    /** Formats in the display pattern (in the data pattern when there is none). */
    public final SimpleDateFormat formatter;

    /**
     * @param format a style name when type is "date", otherwise ("custom") a pattern; null, ""
     *               and "FormatNotSet" mean no format
     */
    public DateFormatter(String format, String type) {
        if (format == null || format.trim().isEmpty() || format.equals("FormatNotSet")) {
            pattern = null;
        } else if ("date".equalsIgnoreCase(type)) {
            pattern = stylePattern(format);
        } else {
            pattern = customPattern(format);
        }
        // Locale.getDefault() is read here, once, so month names follow the locale current at
        // construction.
        formatter = new SimpleDateFormat(pattern != null ? pattern : DATA_PATTERN, Locale.getDefault());
    }

    private static String stylePattern(String style) {
        for (String[] entry : STYLES) {
            if (entry[0].equalsIgnoreCase(style)) {
                return entry[1];
            }
        }
        return null;
    }

    /** A style name, or a pattern written with upper-case Y and D for year and day. */
    private static String customPattern(String format) {
        String style = stylePattern(format);
        // Replacing every D also turns day-in-year into day-in-month; "DD.MM.YYYY" becomes
        // "dd.MM.yyyy".
        return style != null ? style : format.replace('Y', 'y').replace('D', 'd');
    }

    /** Whether the part has a date format. */
    public boolean isEnabled() {
        return pattern != null;
    }

    /** Now, as data. */
    public static String now() {
        return new SimpleDateFormat(DATA_PATTERN, Locale.getDefault()).format(new Date());
    }

    /** A data date in this formatter's display format. */
    public String format(String text) {
        Date date = parseData(text);
        // Time-only text such as "14:30" parses onto the epoch day, so a format that shows the day
        // prints that day.
        return date == null ? ERROR : formatter.format(date);
    }

    /**
     * A data date in the given display format (style name or pattern).
     *
     * @param dataType the kind of value the text holds (date, time or both); the text itself
     *                 shows which, so it is not needed to read it
     */
    public String convert(String text, String displayFormat, String dataType) {
        Date date = parseData(text);
        if (date == null || displayFormat == null) {
            return ERROR;
        }
        // A new SimpleDateFormat per call, in the default locale; a malformed pattern throws
        // IllegalArgumentException instead of giving ERROR.
        return new SimpleDateFormat(customPattern(displayFormat), Locale.getDefault()).format(date);
    }

    /** Whether the whole text is a date in the pattern. */
    public static boolean isValid(String pattern, String text) {
        return text != null && parse(pattern, text.trim()) != null;
    }

    private static Date parseData(String text) {
        if (text == null) {
            return null;
        }
        // Tried in order and the first fit wins; "14:30" fails the year patterns and "HH:mm:ss"
        // and matches "HH:mm".
        for (String dataPattern : DATA_PATTERNS) {
            Date date = parse(dataPattern, text.trim());
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    private static Date parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Non-lenient, so month 13 or minute 61 is refused rather than rolled into the next unit.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // Requiring the index at the end rejects trailing text that a plain parse would ignore, so
        // "HH:mm" does not accept "14:30:15"; a failed parse leaves the index at 0 and also gives
        // null.
        return position.getIndex() == text.length() ? date : null;
    }
}
