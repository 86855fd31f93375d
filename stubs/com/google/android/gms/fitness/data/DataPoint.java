// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history reads run inside the Google Play services app; its APIs never connect and reads fail.
package com.google.android.gms.fitness.data;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataType dataType;
    private final DataSource dataSource;
    private final Map<Field, Value> values;
    private final long startNanos;
    private final long endNanos;

    DataPoint(DataType dataType, DataSource dataSource, Map<Field, Value> values, long startNanos, long endNanos) {
        this.dataType = dataType;
        this.dataSource = dataSource;
        this.values = values;
        this.startNanos = startNanos;
        this.endNanos = endNanos;
    }

    public DataType getDataType() {
        return dataType;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Value getValue(Field field) {
        return values.get(field);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }
}
