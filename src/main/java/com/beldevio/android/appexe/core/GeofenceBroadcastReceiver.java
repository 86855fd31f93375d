/*
 * Receives geofence broadcasts and passes enter and exit transitions to the GeoFenceManager
 * singleton's action runners.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class GeofenceBroadcastReceiver extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event that reports an error runs no actions.
        if (geofencingEvent.hasError()) {
            GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
        } else {
            // Only enter and exit transitions run actions; any other transition just prints a
            // message.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                System.out.println("GeofenceBroadcastReceiver.onReceive");
                GeoFenceManager.getInstance().runEnterActions();
            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                GeoFenceManager.getInstance().runExitActions();
            } else {
                System.out.println("GeofenceBroadcastReceiver.onReceive");
            }
        }

    }
}
