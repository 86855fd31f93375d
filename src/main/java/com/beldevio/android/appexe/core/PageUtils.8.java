package com.beldevio.android.appexe.core;

import android.graphics.Typeface;
import app.state.PlaceholderResolver;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import data.JsonObject;

/**
 * Each method receives the whole call text, such as NAME('arg',...), and splits out its own
 * arguments. Arguments holding date placeholders are resolved against the current page's data
 * before use.
 */
public class PageUtils {

    public static StringBuffer stringBuffer;

    static String[] dateFormats = new String[]{
            "dd MMM yyyy HH:mm",
            "dd MMM yyyy",
            "dd MMM HH:mm",
            "dd MMM",
            "HH:mm"
    };

    static String[] dateFormatsUS = new String[]{
            "MM/dd/yy hh:mm a",
            "MM/dd/yyyy",
            "MM-dd HH:mm",
            "MM-dd",
            "HH:mm"
    };

    public String replace2(String strVal) {
        String result = "";
        // Splitting on "'," keeps commas inside unquoted segments, but a "'," inside a quoted
        // value still cuts that argument. Only the text after the first "(" of the first part is
        // kept as the source.
        String[] valArray = strVal.split(strVal.contains("',") ? "'," : ",");
        String strVal1 = valArray[0].split("\\(")[1];
        String strVal3 = valArray[2].split("\\)")[0];
        strVal = strVal1;
        String strVal2 = valArray[1];
        if (containsDatePlaceholder(strVal)) {
            strVal = resolveValue(getCurrentPage().getPageData(), strVal, null);
        }
        if (containsDatePlaceholder(strVal2)) {
            strVal2 = resolveValue(getCurrentPage().getPageData(), strVal2, null);
        }
        boolean containsCommas_2 = strVal2.contains("'");
        if (containsCommas_2) {
            strVal2 = strVal2.replace("'", "");
        }
        if (containsDatePlaceholder(strVal3)) {
            strVal3 = resolveValue(getCurrentPage().getPageData(), strVal3, null);
        }
        boolean containsCommas = strVal3.contains("'");
        if (containsCommas) {
            strVal3 = strVal3.replaceAll("'", "");
        }
        boolean containsCommas_1 = strVal.contains("'");
        if (containsCommas_1) {
            strVal = strVal.replaceAll("'", "");
        }
        // strVal2 is used as a regular expression and strVal3 as a replacement pattern. A "." in
        // the search text matches any character, and a "$" or "\" in the replacement is read as a
        // group reference or escape. For example, replace('a-b-c','-','+') gives "a+b+c".
        result = strVal.replaceAll(strVal2.trim(), strVal3.trim()).trim();

        return result;
    }

    public String charCode(String strVal) {
        String result = "";
        String strVal1 = strVal.split("\\(")[1];
        String[] valueArray = strVal1.split("\\)");
        strVal1 = valueArray[0];
        int i = 0;
        Character c;
        if (containsDatePlaceholder(strVal1)) {
            // the resolved value is not used; the code stays 0
            resolveValue(getCurrentPage().getPageData(), strVal1, null);
        } else {
            // The first character after trimming and removing quotes is converted to its UTF-16
            // code, so 'A' gives 65. An empty argument throws here, and nothing in this method
            // catches it.
            c = strVal1.trim().replaceAll("'", "").charAt(0);
            i = new Integer(c);
        }
        result = String.valueOf(i);
        return result;
    }

    public String pad(String strVal) {
        String result = "";
        String[] values = strVal.split(",");
        String strVal1 = values[0].split("\\(")[1];
        String strVal2 = values[1];
        String strVal3 = values[2].split("\\)")[0];
        if (containsDatePlaceholder(strVal1)) {
            strVal1 = resolveValue(getCurrentPage().getPageData(), strVal1, null);
        }
        if (containsDatePlaceholder(strVal2)) {
            strVal2 = resolveValue(getCurrentPage().getPageData(), strVal2, null);
        }
        if (containsDatePlaceholder(strVal3)) {
            strVal3 = resolveValue(getCurrentPage().getPageData(), strVal3, null);
        }
        StringBuffer st = new StringBuffer(strVal1.trim());
        // The pad string is appended whole until the target length is reached or passed, and the
        // result is then cut back to that length. For example, pad('ab',5,'xy') builds "abxyxy"
        // and returns "abxyx". Quotes are not stripped here, so they count toward the length.
        while (st.length() < Integer.parseInt(strVal2.trim())) {
            st.append(strVal3.trim());
        }
        if (st.length() > Integer.parseInt(strVal2.trim())) {
            st = new StringBuffer(st.substring(0, Integer.parseInt(strVal2.trim())));
        }
        result = st.toString();
        return result;
    }

    public String floor(String str) {
        String result = "";
        // The number is taken from between the first and second single quotes. The result is
        // floored and then cast to int, so '3.7' gives 3, '-3.2' gives -4, and values past the int
        // range saturate.
        result = str.split("'")[1];
        result = String.valueOf((int) Math.floor(Double.parseDouble(result)));
        return result;
    }

    public String mod(String strVal) {
        int result = -1;
        String strVal1 = strVal.split("\\(")[1];
        strVal1 = strVal1.split("\\)")[0];
        String[] valueArray = strVal1.split(",");
        String strVal2 = stripQuotes(valueArray[0]);
        String strVal3 = stripQuotes(valueArray[1]);
        result = Integer.parseInt(strVal2) % Integer.parseInt(strVal3);
        // Java's % keeps the dividend's sign, so a positive divisor is added back to get a
        // non-negative result. For example, -7 % 3 = -1, then -1 + 3 = 2.
        if (result < 0) {
            result += Integer.parseInt(valueArray[1]);
        }
        return String.valueOf(result);
    }

    public String chr(String val) {
        String result = "";
        try {
            String strVal1 = val.split("\\(")[1];
            String[] valueArray = strVal1.split("\\)");
            strVal1 = valueArray[0];
            Character c = '\0';
            int i;
            if (containsDatePlaceholder(strVal1)) {
                strVal1 = resolveValue(getCurrentPage().getPageData(), strVal1, null).replaceAll("'", "");
            } else {
                strVal1 = strVal1.trim();
                strVal1 = strVal1.replaceAll("'", "");
                i = Integer.parseInt(strVal1);
                // The cast keeps only the low 16 bits of the code, so 65 gives "A" and 65601 also
                // gives "A".
                c = (char) (i);
            }
            result = Character.toString(c);
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    public String unwrapConcat(String str) {
        // This expects the form @@CONCAT('a','b',...). It drops the prefix, the first "(" and the
        // first quote, then the trailing "')", and removes every "','" between parts. For example,
        // @@CONCAT('ab','cd') gives "abcd".
        String result = str.replaceFirst("@@CONCAT", "");
        result = result.replaceFirst("\\(", "");
        result = result.replaceFirst("\\'", "");
        // An input shorter than two characters after stripping throws here.
        result = result.substring(0, result.length() - 2);
        result = result.replace("','", "");
        return result;
    }


    public String length2(String strVal) {
        String strVal1 = "0";
        int i = -1;
        try {
            String[] values = strVal.split("\\('");
            strVal1 = values[1];
            String[] strVal2 = strVal1.split("'\\)");
            strVal1 = strVal2[0];
            if (containsDatePlaceholder(strVal1)) {
                strVal1 = resolveValue(getCurrentPage().getPageData(), strVal1, null);
            } else {
                // A third part means the argument itself contained "('". The "(" removed by that
                // split is put back before counting.
                if (values.length == 3) {
                    strVal1 = strVal2[0] + "(";
                }
                i = strVal1.trim().replaceAll("'", "").length();
                strVal1 = String.valueOf(i);
            }

        } catch (Exception ex) {
            // Any parsing failure reports a length of "0".
            strVal1 = "0";

        }
        return strVal1;
    }

    public Typeface getTypeface(String fontFamily, int fontStyle) {
        Typeface type;
        try {
            int fontMode = -1;
            // A null family makes the string switch throw, which the catch below turns into the
            // default typeface. An unknown family leaves fontMode at -1 and also falls to the
            // default.
            switch (fontFamily) {
                case "system":
                    fontMode = 0;
                    break;
                case "Arial":
                    fontMode = 1;
                    break;
                case "Courier":
                    fontMode = 2;
                    break;
                case "Courier New":
                    fontMode = 3;
                    break;
                case "Georgia":
                    fontMode = 4;
                    break;
                case "Helvetica":
                    fontMode = 5;
                    break;
                case "Helvetica Neue":
                    fontMode = 6;
                    break;
                case "Palatino":
                    fontMode = 7;
                    break;
                case "Times New Roman":
                    fontMode = 8;
                    break;
                case "Trebuchet MS":
                    fontMode = 9;
                    break;
                case "Verdana":
                    fontMode = 10;
                    break;
            }
            // fontStyle 1 is bold, 2 italic, 3 bold italic, and any other value normal. Each call
            // loads a new Typeface from assets. A missing asset file throws and falls back to the
            // default typeface with the same style.
            switch (fontMode) {
                case 0:
                    if (fontStyle == 1) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD);
                    } else if (fontStyle == 2) {
                        type = Typeface.defaultFromStyle(Typeface.ITALIC);
                    } else if (fontStyle == 3) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                    } else {
                        type = Typeface.defaultFromStyle(Typeface.NORMAL);
                    }
                    break;
                case 1:// Arial
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "arialbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "ariali.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "arialbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "arial.ttf");
                    }
                    break;
                case 2:// Courier
                    // Courier has a single file, so fontStyle is ignored.
                    type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "cr.ttf");
                    break;
                case 3:// Courier New
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "courbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "couri.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "courbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "cour.ttf");
                    }
                    break;
                case 4:// Georgia
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgiab.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgiai.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgiaz.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "georgia.ttf");
                    }
                    break;
                case 5: // Helvetica
                    // Helvetica has a single file, so fontStyle is ignored.
                    type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helvatica.ttf");
                    break;
                case 6: // Helvetica Neue
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneue.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneueIt.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneue.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "helveticaneue.ttf");
                    }

                    break;
                case 7: // Palatino
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "palab.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "palai.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "palabi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "pala.ttf");
                    }

                    break;
                case 8:// Times New Roman
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "timesbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "timesi.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "timesbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "times.ttf");
                    }

                    break;
                case 9: // Trebuchet MS
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebucbd.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebucit.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebucbi.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "trebuc.ttf");
                    }

                    break;
                case 10: // Verdana
                    if (fontStyle == 1) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdanab.ttf");
                    } else if (fontStyle == 2) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdanai.ttf");
                    } else if (fontStyle == 3) {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdanaz.ttf");
                    } else {
                        type = Typeface.createFromAsset(AppExeMain.getInstance().getAssets(), "verdana.ttf");
                    }
                    break;
                default:
                    if (fontStyle == 1) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD);
                    } else if (fontStyle == 2) {
                        type = Typeface.defaultFromStyle(Typeface.ITALIC);
                    } else if (fontStyle == 3) {
                        type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                    } else {
                        type = Typeface.defaultFromStyle(Typeface.NORMAL);
                    }
            }
        } catch (Exception ex) {
            if (fontStyle == 1) {
                type = Typeface.defaultFromStyle(Typeface.BOLD);
            } else if (fontStyle == 2) {
                type = Typeface.defaultFromStyle(Typeface.ITALIC);
            } else if (fontStyle == 3) {
                type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
            } else {
                type = Typeface.defaultFromStyle(Typeface.NORMAL);
            }
        }
        return type;
    }

    public String substring2(String strVal) {
        String result = "";
        String strVal1 = "";
        String strVal2 = "";
        String strVal3 = "";
        String[] valueArray = strVal.split(",");
        String[] strVarArray1 = valueArray[0].split("\\(");
        String[] strVarArray2 = valueArray[2].split("\\)");

        try {
            // PlaceholderResolver substitution runs before the page-data lookup, so a value
            // produced by the first can still be resolved by the second.
            if (PlaceholderResolver.isSubstitutable(strVarArray1[1])) {
                strVarArray1[1] = PlaceholderResolver.resolve(strVarArray1[1], null);
            }
            if (containsDatePlaceholder(strVarArray1[1])) {
                strVal1 = resolveValue(getCurrentPage().getPageData(), strVarArray1[1], null).trim();
            } else {
                strVal1 = strVarArray1[1].trim();

            }
            strVal1 = strVal1.replaceAll("'", "");
            if (containsDatePlaceholder(valueArray[1])) {
                strVal2 = resolveValue(getCurrentPage().getPageData(), valueArray[1], null).trim().replaceAll("'", "");
            } else {
                strVal2 = valueArray[1].trim();
            }
            strVal2 = strVal2.trim().replaceAll("'", "");
            // The second argument is a 0-based start index and the third is a length, not an end
            // index. For example, substring2('hello',1,3) gives "ell".
            int startIdx = Integer.parseInt(strVal2);
            if (containsDatePlaceholder(strVarArray2[0])) {
                strVal3 = resolveValue(getCurrentPage().getPageData(), strVarArray2[0], null).trim().replaceAll("'", "");
            } else {
                strVal3 = strVarArray2[0].trim();
            }
            strVal3 = strVal3.trim().replaceAll("'", "");
            int endIdx = Integer.parseInt(strVal3) + startIdx;
            // An index out of range throws here and is logged, and the result becomes "".
            result = strVal1.substring(startIdx, endIdx);
        } catch (Exception ex) {
            com.beldevio.android.appexe.utils.LogUtil.logException(ex);
            result = "";
        }

        return result;

    }

    public String dateAdd(String str) {
        String result = "";
        String strVal1 = null;
        String strVal2 = "";
        String strVal3 = "";
        // StringTokenizer treats each character of the delimiter string on its own, so both "\"
        // and "(" split here. Only the last token, the text after the final "(", is kept.
        StringTokenizer st = new StringTokenizer(str, "\\(");
        while (st.hasMoreElements()) {
            strVal1 = st.nextToken();
        }
        st = new StringTokenizer(strVal1, "\\)");
        strVal2 = st.nextToken();
        st = new StringTokenizer(strVal2, ",");
        strVal1 = st.nextToken();
        strVal2 = st.nextToken();
        strVal3 = st.nextToken();
        if (strVal2 != null && PlaceholderResolver.isSubstitutable(strVal2)) {
            strVal2 = PlaceholderResolver.resolve(strVal2, null);
        }
        if (strVal2 != null && containsDatePlaceholder(strVal2)) {
            strVal2 = resolveValue(getCurrentPage().getPageData(), strVal2, null);
        }
        if (strVal2 == null && (strVal2.equalsIgnoreCase(""))) {
            return "";
        }
        if (strVal1 != null && !strVal1.equalsIgnoreCase("")) {
            // The unit must be quoted exactly as 'days', 'months' or 'years', ignoring case. Any
            // other unit, or a parse failure, leaves the result as "".
            if (strVal1.equalsIgnoreCase("'days'") || strVal1.equalsIgnoreCase("'months'") || strVal1.equalsIgnoreCase("'years'")) {
                try {
                    SimpleDateFormat sdf = null;
                    // A value with "-", a space and ":" is read with minutes. Anything else is
                    // read as a date only, and extra trailing text is ignored by parse.
                    if (strVal2.contains("-") && strVal2.contains(" ") && strVal2.contains(":")) {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                    } else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    }
                    strVal2 = strVal2.replaceAll("'", "");
                    Date date = sdf.parse(strVal2);
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    if (strVal1.equalsIgnoreCase("'days'")) {
                        strVal3 = strVal3.replaceAll("'", "");
                        int no = Integer.parseInt(strVal3.trim());
                        c.add(Calendar.DATE, no);
                        // The output is always yyyy-MM-dd, so any time part of the input is
                        // dropped.
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        result = sdf.format(c.getTime());
                        com.beldevio.android.appexe.utils.LogUtil.debug("Updated date: ", "" + c.getTime());

                    } else if (strVal1.equalsIgnoreCase("'months'")) {
                        strVal3 = strVal3.replaceAll("'", "");
                        int no = Integer.parseInt(strVal3);
                        // Calendar.add clamps the day of the month. Adding one month to the 31st
                        // of a month that is followed by a 30-day month lands on the 30th.
                        c.add(Calendar.MONTH, no);
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        result = sdf.format(c.getTime());
                        com.beldevio.android.appexe.utils.LogUtil.debug("Updated date: ", "" + c.getTime());
                    } else if (strVal1.equalsIgnoreCase("'years'")) {
                        strVal3 = strVal3.replaceAll("'", "");
                        int no = Integer.parseInt(strVal3);
                        c.add(Calendar.YEAR, no);
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        result = sdf.format(c.getTime());
                        com.beldevio.android.appexe.utils.LogUtil.debug("Updated date: ", "" + c.getTime());
                    }
                } catch (Exception ex) {
                    com.beldevio.android.appexe.utils.LogUtil.debug("dateAddFunc", "error " + ex.getMessage());

                }
            }
        }
        return result;

    }

    /**
     * When data is null, placeholders are resolved against the current page's data instead.
     */
    public long dateDiff(String str, JsonObject data) {
        long result = 0;
        String strVal1 = "";
        String strVal2 = "";
        String strVal3 = "";
        // Arguments are split on ",", so the unit and both dates must not contain commas. The
        // first argument is the unit, the second the start date and the third the end date.
        String[] valueArray = str.split(",");
        String[] strVarArray1 = valueArray[0].split("\\(");
        String[] strVarArray2 = valueArray[2].split("\\)");
        Date oldDate = null;
        Date newDate = null;
        String strVal4 = "";
        try {
            if (containsDatePlaceholder(strVarArray1[1])) {
                strVal1 = resolveValue(data != null ? data : getCurrentPage().getPageData(), strVarArray1[1], null).trim();
            } else {
                strVal1 = strVarArray1[1].trim();
            }
            strVal3 = strVal1.replaceAll("'", "");
            if (containsDatePlaceholder(valueArray[1])) {
                strVal4 = resolveValue(data != null ? data : getCurrentPage().getPageData(), valueArray[1], null).trim();
            } else {
                strVal4 = valueArray[1].trim();
            }
            strVal4 = strVal4.replaceAll("'", "");
            if (containsDatePlaceholder(strVarArray2[0])) {
                strVal2 = resolveValue(data != null ? data : getCurrentPage().getPageData(), strVarArray2[0], null).trim();
            } else {
                strVal2 = strVarArray2[0].trim();
            }
            strVal2 = strVal2.replaceAll("'", "");

            try {
                SimpleDateFormat sdf = null;
                // The date format is chosen from the first date only and then used for both, so
                // the two dates must share one layout.
                int countChar = z5.c_2.j(':').e(strVal4);
                if (strVal4.contains("-") && strVal4.contains(" ") && strVal4.contains(":") && countChar == 1) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

                } else if (strVal4.contains("-") && strVal4.contains(" ") && strVal4.contains(":") && countChar == 2) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                } else if (strVal4.contains("/")) {
                    sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

                } else {
                    sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                }
                oldDate = sdf.parse(strVal4);
                newDate = sdf.parse(strVal2);

            } catch (Exception ex) {
                // unparsed dates stay null and end in the error path below
            }

            long different = newDate.getTime() - oldDate.getTime();

            Calendar c = Calendar.getInstance();
            switch (strVal3) {
                case "weeks":
                    // The unit products fit in an int (a week is 604,800,000 ms). Division
                    // truncates toward zero, so 36 hours gives 1 day and -36 hours gives -1. The
                    // result is negative when the second date is before the first.
                    result = different / (7 * 24 * 60 * 60 * 1000);
                    return result;
                case "days":
                    result = different / (24 * 60 * 60 * 1000);
                    return result;
                case "hours":
                    result = different / (60 * 60 * 1000);
                    return result;
                case "minutes":
                    result = different / (60 * 1000);
                    return result;
                case "seconds":
                    result = different / (1000);
                    return result;
                case "time":
                    return different;
                case "months":
                    result = monthsBetween(oldDate, newDate);
                    return result;
                case "years":
                    // Only the calendar year fields are compared, so the last day of one year to
                    // the first day of the next gives 1.
                    c.setTime(newDate);
                    int year1 = c.get(Calendar.YEAR);
                    c.setTime(oldDate);
                    int year2 = c.get(Calendar.YEAR);
                    result = year1 - year2;
                    return result;
            }
            // A unit not matched above falls through and returns the raw millisecond difference,
            // the same as "time".
            return different;

        } catch (Exception ex) {
            com.beldevio.android.appexe.utils.LogUtil.logException(ex);
            return 0;
        }
    }

}
