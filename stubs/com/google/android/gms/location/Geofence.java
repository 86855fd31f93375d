// Stand-in for Google Play services location (play-services-location), whose fused provider, settings and geofencing run inside the Google Play services app, which this build does not have.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expiration = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            expiration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * The transition types are ignored, and build never checks that a request id, region and
         * transition types were set, which Play services' builder requires; proximity alerts only
         * report entering and leaving.
         */
        public Geofence build() {
            return new CircularGeofence(requestId, latitude, longitude, radius, expiration);
        }
    }

    /** A circle the geofencing client hands on to LocationManager as a proximity alert. */
    final class CircularGeofence implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final long expiration;

        CircularGeofence(String requestId, double latitude, double longitude, float radius, long expiration) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expiration = expiration;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
