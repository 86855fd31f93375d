/*
 * Normalises the three settings in the constructor and builds a fresh NumberFormat on each format
 * call, with displayFormat taking precedence over the numberFormat style.
 */
package format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Shows a UI part's numeric text in its number format: a DecimalFormat pattern (numDisplayFormat)
 * or a style (numberFormat: decimal, currency, percent, scientific). An "Integer" data type is
 * rounded to a whole number first. Text that is not a number gives "FormatError".
 */
public class NumberFormatter {
    public static final String ERROR = "FormatError";
    private final String numberFormat;
    private final String numberDataType;
    private final String displayFormat;

    /** null, "" and "FormatNotSet" mean not set. */
    public NumberFormatter(String numberFormat, String numberDataType, String displayFormat) {
        this.numberFormat = isSet(numberFormat) ? numberFormat : null;
        this.numberDataType = isSet(numberDataType) ? numberDataType : null;
        this.displayFormat = isSet(displayFormat) ? displayFormat : null;
    }

    private static boolean isSet(String value) {
        return value != null && !value.trim().isEmpty() && !value.equals("FormatNotSet");
    }

    public boolean isEnabled() {
        return numberFormat != null || displayFormat != null;
    }

    public String format(String text) {
        try {
            // BigDecimal keeps the text's digits exactly; null text or text such as "12a" throws,
            // and the catch below turns that into ERROR.
            BigDecimal number = new BigDecimal(text.trim());
            if ("Integer".equalsIgnoreCase(numberDataType)) {
                // HALF_UP rounds halves away from zero: "2.5" gives 3 and "-2.5" gives -3.
                number = number.setScale(0, RoundingMode.HALF_UP);
            }
            return formatFor().format(number);
        } catch (RuntimeException e) {
            return ERROR;
        }
    }

    private NumberFormat formatFor() {
        if (displayFormat != null) {
            return new DecimalFormat(displayFormat);
        }
        if ("currency".equalsIgnoreCase(numberFormat)) {
            return NumberFormat.getCurrencyInstance();
        }
        if ("percent".equalsIgnoreCase(numberFormat)) {
            return NumberFormat.getPercentInstance();
        }
        if ("scientific".equalsIgnoreCase(numberFormat)) {
            // For example, 1500 shows as "1.5E3".
            return new DecimalFormat("0.###E0");
        }
        // "decimal" and any unknown style fall through to the default locale's plain number
        // format.
        return NumberFormat.getNumberInstance();
    }
}
