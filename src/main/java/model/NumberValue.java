/*
 * Stores every kind as one double plus a kind code, which decides how toString prints it;
 * instances never change after construction.
 */
package model;

/** A number of one of three kinds (the property-list codes): INTEGER, REAL, BOOLEAN. */
public class NumberValue extends Value {
    public static final int INTEGER = 0;
    public static final int REAL = 1;
    public static final int BOOLEAN = 2;

    private final int type;
    /**
     * A double holds integers exactly only up to 2^53 in magnitude, so a larger long passed in may
     * come back changed.
     */
    private final double value;

    public NumberValue(long value) {
        this.type = INTEGER;
        this.value = value;
    }

    public NumberValue(double value) {
        this.type = REAL;
        this.value = value;
    }

    public NumberValue(boolean value) {
        this.type = BOOLEAN;
        this.value = value ? 1 : 0;
    }

    /** Reads "yes"/"true"/"no"/"false", an integer or a decimal number. */
    public NumberValue(String text) {
        String s = text.trim();
        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
            this.type = BOOLEAN;
            this.value = s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") ? 1 : 0;
        } else if (s.matches("[-+]?\\d+")) {
            this.type = INTEGER;
            // Digits beyond the long range throw NumberFormatException, as does non-numeric text
            // in parseDouble below.
            this.value = Long.parseLong(s);
        } else {
            this.type = REAL;
            this.value = Double.parseDouble(s);
        }
    }

    public int type() {
        return type;
    }

    public boolean boolValue() {
        return value != 0;
    }

    public int intValue() {
        // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) value;
    }

    public double doubleValue() {
        return value;
    }

    public float floatValue() {
        return (float) value;
    }

    @Override
    public String toString() {
        switch (type) {
            case INTEGER:
                // Cast back so that an integer prints as "5", not "5.0".
                return String.valueOf((long) value);
            case BOOLEAN:
                return String.valueOf(boolValue());
            default:
                return String.valueOf(value);
        }
    }
}
