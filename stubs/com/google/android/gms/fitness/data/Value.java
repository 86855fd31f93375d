// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness.data;

public final class Value {

    private final Number value;

    Value(Number value) {
        this.value = value;
    }

    /**
     * Truncates any number here; Google Fit throws when the value is not an int.
     */
    public int asInt() {
        return value.intValue();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
