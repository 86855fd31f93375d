// Stand-in for Google Play services location (play-services-location), whose fused provider, settings and geofencing run inside the Google Play services app, which this build does not have.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes extends CommonStatusCodes {

    /**
     * This is the only geofence-specific status code defined here.
     */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        return statusCode == GEOFENCE_NOT_AVAILABLE ? "GEOFENCE_NOT_AVAILABLE"
                : CommonStatusCodes.getStatusCodeString(statusCode);
    }
}
