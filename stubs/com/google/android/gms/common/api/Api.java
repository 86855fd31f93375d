// Stand-in for Google Play services base (play-services-base), whose client connections run inside the Google Play services app, which this build does not have.
// An API a GoogleApiClient can be built with; one that needs the Play services app fails to connect.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final boolean needsPlayServicesApp;

    public Api(String name, boolean needsPlayServicesApp) {
        // The name is dropped; the real Api keeps it for getName.
        this.needsPlayServicesApp = needsPlayServicesApp;
    }

    boolean needsPlayServicesApp() {
        return needsPlayServicesApp;
    }
}
