// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history reads run inside the Google Play services app; its APIs never connect and reads fail.
package com.google.android.gms.fitness.data;

public final class Value {

    private final Number value;

    Value(Number value) {
        this.value = value;
    }

    public int asInt() {
        return value.intValue();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
