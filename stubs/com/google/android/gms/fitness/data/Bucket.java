// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history reads run inside the Google Play services app; its APIs never connect and reads fail.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class Bucket {

    private final List<DataSet> dataSets;

    Bucket(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
