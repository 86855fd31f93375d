// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness.data;

public final class DataSource {

    public static final int TYPE_RAW = 0;

    public static final class Builder {
        private String appPackageName;
        private DataType dataType;

        public Builder setAppPackageName(String packageName) {
            appPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType type) {
            dataType = type;
            return this;
        }

        /**
         * The type argument is dropped and never stored; in Google Fit the builder records it and
         * the built source reports it through getType.
         */
        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            return new DataSource(appPackageName, dataType);
        }
    }

    private final String appPackageName;
    private final DataType dataType;

    DataSource(String appPackageName, DataType dataType) {
        this.appPackageName = appPackageName;
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getAppPackageName() {
        return appPackageName;
    }
}
