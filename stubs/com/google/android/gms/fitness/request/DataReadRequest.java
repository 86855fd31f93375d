// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    public static final class Builder {
        private final List<DataType> types = new ArrayList<>();
        private long startNanos;
        private long endNanos;
        private long bucketNanos = Long.MAX_VALUE;

        public Builder aggregate(DataType inputDataType) {
            types.add(inputDataType);
            return this;
        }

        public Builder setTimeRange(long startTime, long endTime, TimeUnit timeUnit) {
            startNanos = timeUnit.toNanos(startTime);
            endNanos = timeUnit.toNanos(endTime);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            bucketNanos = timeUnit.toNanos(duration);
            return this;
        }

        /**
         * Builds without any checks here; Google Fit's builder throws when no data type or source
         * was added or the time range was not set.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }

    private final Builder builder;

    private DataReadRequest(Builder builder) {
        this.builder = builder;
    }

    public List<DataType> getAggregatedDataTypes() {
        return builder.types;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(builder.startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(builder.endNanos, TimeUnit.NANOSECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(builder.bucketNanos, TimeUnit.NANOSECONDS);
    }
}
