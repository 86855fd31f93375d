// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history reads run inside the Google Play services app; its APIs never connect and reads fail.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    public static final class Builder {
        public Builder aggregate(DataType inputDataType) {
            return this;
        }

        public Builder setTimeRange(long startTime, long endTime, TimeUnit timeUnit) {
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest();
        }
    }

    private DataReadRequest() {
    }
}
