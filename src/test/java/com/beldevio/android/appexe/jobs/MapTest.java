/*
 * Drives a map page by tapping its buttons, then checks two things: the labels the page's actions
 * write, and the GoogleMap inside the MobMap2 part. The map is read by reflection from the part's
 * googleMap field. Before each test the server starts on the map definition, fine and coarse
 * location are granted, and the app is launched; after each test the server is stopped.
 * PlacesGeocoder replaces the platform geocoder so address lookups give fixed coordinates. Some
 * tests also steer the map actions through the CommSettings shared preferences.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;

import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import commserver.CommServer;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Job 29: the GoogleMap part and its actions; what the code adds is read back from the Maps stand-in. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(MapTest.DEFINITION)
@Config(shadows = MapTest.PlacesGeocoder.class)
public class MapTest {
    /**
     * Shared by the runner annotation and by startServer, so both read the same definition folder.
     */
    static final String DEFINITION = "src/test/resources/definitions/device/map";
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(DEFINITION);
        // Granted before launch, so the app holds both location permissions from its first page
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = AppScreen.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The device's geocoder, answering from a small table of places (Robolectric's gives one list for every name). */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Always true, so any Geocoder.isPresent check in the app passes.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Only names starting with Tokyo get an address. "Tokyo Station" gets 35.68123,
            // 139.76712, any other Tokyo name gets 35.65858, 139.74543, and every other name gets
            // an empty list; maxResults is ignored.
            Address address = new Address(Locale.ROOT);
            address.setLatitude(name.equals("Tokyo Station") ? 35.68123 : 35.65858);
            address.setLongitude(name.equals("Tokyo Station") ? 139.76712 : 139.74543);
            return name.startsWith("Tokyo") ? List.of(address) : List.of();
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Reverse lookups find nothing, whatever the coordinates.
            return List.of();
        }
    }

    @Test
    public void markerIsAddedToTheMapAndRemoved() {
        MobMap2 part = activity.findViewById(PageUtils.getViewId("map1"));
        // The map is a field of the part, not reachable from the screen, so it is read by name;
        // renaming googleMap in MobMap2 breaks these tests.
        GoogleMap map = ReflectionHelpers.getField(part, "googleMap");
        tap("btnMarker");
        assertEquals("added", label("lblMap"));
        assertEquals(1, map.getMarkers().size());
        // A delta of 0 means the latitude must match the definition's value exactly.
        assertEquals(35.5, map.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals("Office", map.getMarkers().get(0).getTitle());
        // Opened first so that the assertFalse after btnRemove shows the remove action closed this
        // marker's window.
        map.getMarkers().get(0).showInfoWindow(); // the user taps the marker
        tap("btnRemove");
        assertEquals("removed", label("lblMap"));
        assertFalse(map.getMarkers().get(0).isInfoWindowShown());
    }

    @Test
    public void currentPositionMovesTheCameraAndAMarkerNeedsAnId() {
        MobMap2 part = activity.findViewById(PageUtils.getViewId("map1"));
        GoogleMap map = ReflectionHelpers.getField(part, "googleMap");
        // The camera asserts below expect exactly these two values, so btnHere takes the current
        // position from these CommSettings keys.
        activity.getSharedPreferences("CommSettings", 0).edit().putString("__LAT__", "34.25").putString("__LONG__", "135.5").commit();
        tap("btnHere");
        assertEquals(34.25, map.getCameraPosition().target.latitude, 0);
        assertEquals(135.5, map.getCameraPosition().target.longitude, 0);
        tap("btnNoId");
        assertEquals("noid", label("lblMap"));
    }

    @Test
    public void anAddressIsGeocodedAndARouteIsDrawnByTheMapsService() throws InterruptedException {
        MobMap2 part = activity.findViewById(PageUtils.getViewId("map1"));
        GoogleMap map = ReflectionHelpers.getField(part, "googleMap");
        tap("btnAddress");
        assertEquals("found", label("lblMap"));
        // The geocoded marker is the newest, so it is read from the end of the list. Its
        // coordinates are the ones PlacesGeocoder gives a Tokyo name other than Tokyo Station.
        Marker tower = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(35.65858, tower.getPosition().latitude, 1e-9);
        assertEquals(139.74543, tower.getPosition().longitude, 1e-9);
        // The route is downloaded off the main thread; its actions run when it arrives.
        tapUntil(activity.getWindow().getDecorView(), "btnRoute", () -> !label("lblMap").equals("found"));
        // The distance and time in this label come from the route reply, after the route's actions
        // ran.
        assertEquals("routed 3.191 km 3 mins", label("lblMap"));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Eleven points: the first starts at Tokyo Station's latitude from the geocoder, and the
        // last ends at the other address's longitude.
        assertEquals(11, route.size());
        assertEquals(35.68123, route.get(0).latitude, 1e-9);
        assertEquals(139.74543, route.get(10).longitude, 1e-9);
    }

    @Test
    public void withoutAMapKeyTheServiceRefusesAndTheErrorActionsRun() {
        // The key is emptied before the tap; the asserts below expect the refusal code in
        // __ERR_CODE__ and the error label notfound.
        activity.getSharedPreferences("CommSettings", 0).edit().putString("googleAppKey", "").commit();
        tap("btnAddress");
        assertEquals("notfound", label("lblMap"));
        assertEquals("REQUEST_DENIED", activity.getSharedPreferences("CommSettings", 0).getString("__ERR_CODE__", ""));
    }
}
