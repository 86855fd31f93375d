// Stand-in for Google Maps (play-services-maps), whose map drawing needs an API key and the Google Play services app, which this build does not have.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
