// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {

    public static final class Builder {
        private final List<DataPoint> points = new ArrayList<>();

        public Builder add(DataPoint dataPoint) {
            points.add(dataPoint);
            return this;
        }

        public DataSet build() {
            return new DataSet(points);
        }
    }

    public static Builder builder(DataSource dataSource) {
        // The source is dropped, so the set has no getDataSource, which the real DataSet offers.
        return new Builder();
    }

    private final List<DataPoint> dataPoints;

    public DataSet(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }
}
