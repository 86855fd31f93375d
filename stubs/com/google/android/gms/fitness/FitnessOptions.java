// Stand-in for Google Fit (play-services-fitness), which no registry serves here and whose history lives in the Google Play services app; here HistoryClient keeps the history itself: insertData records data points and readData answers from them, each point in the time bucket its start falls in (empty buckets left out).
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.fitness.data.DataType;

public final class FitnessOptions implements GoogleSignInOptionsExtension {

    public static final class Builder {
        public Builder addDataType(DataType dataType) {
            // The type is dropped, so built options carry no data types, unlike the real builder.
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions();
        }
    }

    private FitnessOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }
}
