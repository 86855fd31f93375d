// Stand-in for Google Play services location (play-services-location), whose fused provider, settings and geofencing run inside the Google Play services app, which this build does not have.
package com.google.android.gms.location;

/**
 * Empty here; Play services' SettingsClient offers checkLocationSettings.
 */
public class SettingsClient {
}
