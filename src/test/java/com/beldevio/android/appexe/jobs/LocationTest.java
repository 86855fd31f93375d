/*
 * Tests GPS, region and geofence actions using Robolectric's location shadows. start grants fine,
 * coarse and background location permission and enables location with the network provider on and
 * GPS off, all before the activity launches. Fixes are fed in through simulateLocation and
 * geofence transitions through broadcasts to GeofenceBroadcastReceiver, each followed by
 * AppScreen.settle. Labels and the CommSettings preferences are then checked, and the server is
 * stopped after each test.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.GeofenceBroadcastReceiver;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Jobs 30, 31: GPS and region service write the location settings and run their actions; geofences run enter and exit actions. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(LocationTest.DEFINITION)
public class LocationTest {
    /**
     * Shared by the runner annotation and startServer, so both use the same definition directory.
     */
    static final String DEFINITION = "src/test/resources/definitions/device/location";
    private CommServer server;
    private AppExeMain activity;
    private LocationManager locations;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(DEFINITION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Taken from the same application the app runs in, so shadow settings made here are the
        // ones the app sees.
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        // GPS off, network on: Settings.Secure.isLocationProviderEnabled, which the code reads, says false here
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity = AppScreen.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static Location fix(double lat, double lng) {
        // Labelled with the network provider, the one enabled in start, and stamped with the
        // current time.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void gpsFixIsWrittenToSettingsAndRunsTheSuccessActions() {
        tap("btnGps");
        // The fix must end up as strings under __LAT__ and __LONG__ in CommSettings and run the
        // success action that fills lblGps.
        shadowOf(locations).simulateLocation(fix(35.5, 139.25));
        AppScreen.settle();
        assertEquals("35.5", activity.getSharedPreferences("CommSettings", 0).getString("__LAT__", ""));
        assertEquals("139.25", activity.getSharedPreferences("CommSettings", 0).getString("__LONG__", ""));
        assertEquals("35.5,139.25", label("lblGps"));
        // btnRegion must run the region action, and btnStopGps must then run the action that
        // writes stopped.
        tap("btnRegion");
        assertEquals("moved", label("lblRegion"));
        tap("btnStopGps");
        assertEquals("stopped", label("lblGps"));
    }

    @Test
    public void geofenceRunsEnterAndExitActions() {
        tap("btnFence");
        assertEquals("on", label("lblFenceOn"));
        // One Intent is reused: putExtra replaces the entering flag, so the second broadcast
        // carries false and must run the exit action.
        Intent transition = new Intent(activity, GeofenceBroadcastReceiver.class);
        activity.sendBroadcast(transition.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        AppScreen.settle();
        assertEquals("in", label("lblFence"));
        activity.sendBroadcast(transition.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        AppScreen.settle();
        assertEquals("out", label("lblFence"));
    }
}
