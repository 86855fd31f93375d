// Stand-in for Google Play services location (play-services-location), whose fused provider, settings and geofencing run inside the Google Play services app, which this build does not have.
// Each geofence becomes one of Android's LocationManager proximity alerts sending the given
// PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeofencingClient {

    private final LocationManager manager;

    GeofencingClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        try {
            for (Geofence geofence : request.getGeofences()) {
                Geofence.CircularGeofence circle = (Geofence.CircularGeofence) geofence;
                // Request ids are not passed on, so a fired alert cannot name its geofence, unlike
                // Play services, which reports the triggering geofences.
                manager.addProximityAlert(circle.latitude, circle.longitude, circle.radius, circle.expiration,
                        pendingIntent);
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        manager.removeProximityAlert(pendingIntent);
        return Tasks.forResult(null);
    }
}
