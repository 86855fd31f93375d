// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Has no timestamp accessors, unlike the real DataPoint; only start and end times are kept, in
 * nanoseconds.
 */
public final class DataPoint {

    public static final class Builder {
        private final DataSource source;
        private final Map<Field, Value> values = new HashMap<>();
        private long startNanos;
        private long endNanos;

        private Builder(DataSource source) {
            this.source = source;
        }

        public Builder setField(Field field, int value) {
            values.put(field, new Value(value));
            return this;
        }

        public Builder setField(Field field, float value) {
            values.put(field, new Value(value));
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            startNanos = timeUnit.toNanos(startTime);
            endNanos = timeUnit.toNanos(endTime);
            return this;
        }

        public DataPoint build() {
            return new DataPoint(source.getDataType(), source, values, startNanos, endNanos);
        }
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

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
