// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness.data;

public final class Field {

    /**
     * Fields carry only a name here; Google Fit's Field also records each field's value format,
     * read with getFormat.
     */
    public static final Field FIELD_ACTIVITY = new Field("activity");
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_CALORIES = new Field("calories");
    public static final Field FIELD_DISTANCE = new Field("distance");
    public static final Field FIELD_SPEED = new Field("speed");
    public static final Field FIELD_BPM = new Field("bpm");
    public static final Field FIELD_AVERAGE = new Field("average");
    public static final Field FIELD_MAX = new Field("max");
    public static final Field FIELD_MIN = new Field("min");
    public static final Field FIELD_DURATION = new Field("duration");
    public static final Field FIELD_NUM_SEGMENTS = new Field("num_segments");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
