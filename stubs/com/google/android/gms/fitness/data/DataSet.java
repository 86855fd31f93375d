// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history reads run inside the Google Play services app; its APIs never connect and reads fail.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class DataSet {

    private final List<DataPoint> dataPoints;

    DataSet(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }
}
