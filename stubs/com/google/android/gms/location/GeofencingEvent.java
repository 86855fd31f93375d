// Stand-in for Google Play services location (play-services-location), whose fused provider, settings and geofencing run inside the Google Play services app, which this build does not have.
// Read from a LocationManager proximity-alert intent: entering or leaving.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public class GeofencingEvent {

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /**
     * Any intent without the entering extra counts as an error, and dwell is never reported,
     * unlike Play services.
     */
    public boolean hasError() {
        return !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING);
    }

    public int getErrorCode() {
        return hasError() ? GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE : -1;
    }

    public int getGeofenceTransition() {
        if (hasError()) {
            return -1;
        }
        return intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
                ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
    }
}
