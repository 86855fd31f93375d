/*
 * Hosts a map view inside a relative layout, configures it from a JSON page definition and offers
 * operations such as placing markers, jumping to coordinates or addresses, drawing a driving route
 * and showing a crosshair overlay with coordinate and elevation labels; most of these return an
 * int status code. The constructor reads config and the page definition, registers event action
 * lists, resolves the starting position into the latitude, longitude and zoom fields, and then
 * asks for the map asynchronously. Once onMapReady stores googleMap, setupMap places the camera at
 * those fields and hooks the camera and load callbacks; map operations use googleMap and so need
 * it to be set. The touch listener and the camera-idle listener share regionPending so that each
 * "region will change" message is followed by one "region did change" message when the finger
 * lifts. Directions download on a thread pool, and the result draws a polyline and runs the
 * caller's success or error actions.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import model.ActionList;
import model.JsonObject;
import model.JsonParser;
import model.NumberValue;
import model.StringValue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.MapSpotController;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.SpotDatabaseManager;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.LocationHelper;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.DirectionsParser;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.MapWrapperLayout;
import com.beldevio.android.appexe.utils.MapsHttpHelper;
import com.beldevio.android.appexe.utils.OnInfoWindowElemTouchListener;

import settings.AppSettings;
import pages.ScreenAdapter;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobMap2 extends MAMRelativeLayout implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

    private MapView mapView;
    private BaseProperties properties;
    private PlaceholderResolver variable;
    private ActionList willStartLoadingAction;
    private ActionList didFailLoadingAction;
    private ActionList failAction;
    private ActionList didFinishLoadingAction;
    private ActionList locationErrorAction;
    private ActionList loadErrorAction;
    private ActionList regionWillChangeAction;
    private ActionList regionDidChangeAction;
    /**
     * Set by the latest addMarker or addMarkerWithIcons call. triggerRightAction and
     * showMarkerDetail read each element as a JsonObject holding an "actions" object, so one list
     * serves every marker on the map.
     */
    public ActionList markerActions;
    private JsonObject pageDef;
    private ScopeView scopeView;
    /**
     * Receives the map and a 59 dp vertical offset in onMapReady, and the marker and popup pair
     * each time the info window adapter builds a popup.
     */
    private MapWrapperLayout mapWrapper;
    /**
     * Null until onMapReady runs. refreshLocation and the touch listener check for null; most
     * other map operations dereference it directly.
     */
    private GoogleMap googleMap;
    /**
     * Created only when the spot database manager reports a local or a remote store ready.
     * Otherwise it stays null, and onMapLoaded skips loading spots.
     */
    private com.beldevio.android.appexe.UIParts.MapSpotDatabase.MapSpotController spotDatabase;
    private String pageName;
    /**
     * Raw or resolved position text. applyPageProperties publishes it as this map's page value,
     * refreshLocation replaces it, and getLocation returns it.
     */
    private String location = "";
    private PageContext pageHost;
    /**
     * Origin and destination geocoded by showRoute. When it holds more than one point, showRoute
     * and clearRoute clear the whole map before reuse.
     */
    private ArrayList<LatLng> pathPoints;
    /**
     * One MarkerOptions shared by addMarker, addMarkerWithIcons, moveToCoordinates and
     * goToAddress. Anything a call sets on it, such as the title from goToAddress, is still set
     * when a later call adds a marker from it.
     */
    private MarkerOptions markerOptions;
    /**
     * Set only by moveToCoordinates. hideCurrentMarker acts on it and ignores markers added by the
     * other methods.
     */
    private Marker currentMarker;
    /**
     * Set when a regionWillChange message is sent, and cleared on finger-up after the matching
     * regionDidChange message. It keeps a drag from sending the will-change message more than
     * once.
     */
    private boolean regionPending;

    /**
     * Seven newlines placed before the scope view's coordinate text, so the number appears several
     * lines down inside its label.
     */
    private String labelPrefix = "\n\n\n\n\n\n\n";
    /**
     * Rebuilt for each route in onPostExecute. After the loop it holds only the last route's
     * points, which is the polyline that gets drawn.
     */
    private ArrayList<LatLng> routePoints = null;
    private PolylineOptions polyline = null;
    /**
     * Actions passed to showRoute. DirectionsTask reads "success" from it after a route is drawn
     * and "error" when nothing was downloaded.
     */
    public JsonObject directionsActions;
    /**
     * True until the map reports it has loaded. The 8-second offline check in the constructor acts
     * only while this is still true.
     */
    private boolean initialLoad = true;
    /**
     * These three values size a fresh ThreadPoolExecutor built on each showRoute call; maxPoolSize
     * is also the capacity of its queue.
     */
    int corePoolSize = 60;
    int maxPoolSize = 80;
    int keepAliveSeconds = 20;
    /**
     * Static, so a "newLocation" action registered by any map instance is shared by all instances
     * and remains set until another registration replaces it.
     */
    private static ActionList newLocationAction;
    /**
     * Camera zoom level used by setupMap, refreshLocation and the addMarker calls. It comes from
     * "zoom" in the page definition or a gadget override, and it is 0 when neither sets it.
     */
    public int zoom;
    private double longitude;
    private double latitude;
    private TextView titleView;
    private TextView subTitleView;
    private ImageButton leftButton;
    private ImageButton rightButton;
    /**
     * Page data values read when the initial position is the literal pair
     * "[latitude],[longitude]".
     */
    private String latText;
    private String lngText;
    private Drawable leftIcon;
    /**
     * Drawable ids and icons chosen by the icon-name switch in the addMarker methods. The info
     * window adapter reads the icon fields each time it draws, so every popup shows the icons from
     * the most recent addMarker call.
     */
    int leftIconResId = R.drawable.info_dark00;
    private Drawable rightIcon;
    int rightIconResId = R.drawable.info_dark00;
    private OnInfoWindowElemTouchListener leftTouchListener;
    private OnInfoWindowElemTouchListener rightTouchListener;
    /**
     * Keyed by the marker id given to addMarker. A repeated id replaces the entry in this map, but
     * the earlier marker stays on the map.
     */
    private Map<String, Marker> markers;
    /**
     * Holds whatever LocationHelper.getAltitude returns whenever the position is geocoded or falls
     * back to the device location. ScopeView shows it in its zoomView label.
     */
    private double defaultZoom;
    private boolean scopeShown;
    /**
     * The order matters here: config state reaches LocationHelper before any position falls back
     * to it, the layout is inflated before the map is requested, and applyPageProperties registers
     * actions and resolves the position before those actions run and before setupVariable runs.
     * The map itself arrives later through onMapReady.
     */
    public MobMap2(Context context, JsonObject pageDef, PageContext pageHost) {
        super(context);
        ActionMgr.getInstance().waitUntilReady(0);
        LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // LocationHelper is started before restoreState and before any fallback reads its
        // latitude, longitude or altitude.
        LocationHelper.getInstance().start(context);
        try {
            // the app config, which the start copied to the files dir as <mainfile>.plist
            mainFile = AppMgr.getInstance().getConfig();
        } catch (Exception e) {
        }
        // GPS settings found under DeviceDefs.GPS in the app config restore LocationHelper's
        // state.
        if (mainFile.containsKey("DeviceDefs")) {
            JsonObject deviceDefs = (JsonObject) mainFile.get("DeviceDefs");
            if (deviceDefs.containsKey("GPS")) {
                JsonObject gpsDef = (JsonObject) deviceDefs.get("GPS");
                LocationHelper.getInstance().restoreState(gpsDef);
            }
        }
        this.properties = new BaseProperties(pageHost);
        pageName = PageUtils.getFormValue(pageDef, "name");
        this.pageDef = pageDef;
        this.pageHost = pageHost;
        pathPoints = new ArrayList<LatLng>();
        markerOptions = new MarkerOptions();
        markers = new HashMap<String, Marker>();
        // The spot controller is created only if a spot store is ready at construction; a store
        // that becomes ready later does not create one.
        if (SpotDatabaseManager.getInstance().isLocalReady() || SpotDatabaseManager.getInstance().isRemoteReady())
            spotDatabase = new MapSpotController(this);
        setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (willStartLoadingAction != null) {
            ActionMgr.getInstance().runActions(willStartLoadingAction, 2);
        }
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The map layout is inflated straight into this view, which is its parent, so
            // mapWrapper and mapView are found in this view's own hierarchy.
            View view = inflater.inflate(R.layout.new_map, this);
            mapWrapper = (MapWrapperLayout) view.findViewById(R.id.activity_map);
            mapView = (MapView) view.findViewById(R.id.mapView);
            // MapView needs onCreate before getMapAsync. onResume is called straight away because
            // nothing in this class forwards activity lifecycle calls to the view.
            mapView.onCreate(new Bundle());
            mapView.onResume();
            mapView.getMapAsync(this);
            mapView.setOnTouchListener(mapTouchListener);
        }
        catch (Exception e) {
            LogUtil.logException(e);
        }
        // Base properties load first, then the general view properties, then the map-specific
        // ones. Hidden state is applied only after all of these.
        MobUIProperty.loadBaseProperties(this.properties, pageDef, 1);
        MobUIProperty.applyViewProperties(this, pageDef, pageHost);
        applyPageProperties(pageDef, pageHost);
        if (willStartLoadingAction != null) {
            ActionMgr.getInstance().runActions(willStartLoadingAction, 1);
        }
        // Because newLocationAction is static, this can run an action registered by an earlier map
        // instance even if this page defines none.
        if (newLocationAction != null) {
            ActionMgr.getInstance().runActions(newLocationAction, 1);
        }
        this.properties.applyHiddenState(this, pageDef);
        setupVariable(pageDef, pageHost);
        registerVariableListener();

        // Eight seconds after construction the map checks whether it is still loading and whether
        // the app reports itself offline. If both hold, it posts the loadError action to the
        // action handler, or shows an alert when no such action exists.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // didFailLoadingAction is overwritten with loadErrorAction here, so only a list
                // registered under "loadError" is sent by this check.
                didFailLoadingAction = loadErrorAction;
                if (initialLoad)
                    if (!AppMgr.getInstance().isOnline()) {
                        if (didFailLoadingAction != null || loadErrorAction != null) {
                            Message msg = Message.obtain();
                            msg.obj = didFailLoadingAction;
                            msg.arg1 = 1;
                            ActionMgr.getInstance().getActionHandler().sendMessage(msg);
                        }
                        else {
                            MobAlertDialog alert = new MobAlertDialog(
                                    AppMgr.getInstance().getContext(), "Map",
                                    "This Application Requires Internet Connection, your device currently not connected to the Internet.");
                            alert.show();
                        }
                    }
            }
        }, 8000);
    }

    /**
     * Returns the first address line of the first geocoder match for the point, using the default
     * locale and asking for a single result. An IOException is printed and yields null. The lookup
     * runs synchronously on the calling thread.
     */
    public static String reverseGeocode(double latitude, double longitude) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(AppExeMain.getInstance(), Locale.getDefault());
        String address = null;
        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1);
            address = addresses.get(0).getAddressLine(0);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return address;
    }

    /**
     * App config from AppMgr.getConfig. Only the constructor reads it, to restore GPS state.
     */
    private JsonObject mainFile;
    /**
     * Blocking GET to the elevation service. The base address comes from the "googleMapsURL"
     * preference in "CommSettings". The arguments arrive as longitude and then latitude, but the
     * query puts latitude first. It returns the first result's elevation as text. A non-200
     * response leaves json empty, so the JSON parse throws. That failure, and any other, returns
     * "0.0".
     */
    private String queryElevation(Double longitude, Double latitude) {

        String json = "";
        HttpURLConnection urlConnection = null;
        try {

            String url = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
                    .getString("googleMapsURL", "http://maps.googleapis.com") + "/maps/api/elevation/json?locations="
                    + latitude + "," + longitude + "&sensor=true";

            URL myUrl = new URL(url);
            urlConnection = (HttpURLConnection) myUrl.openConnection();
            // Both timeouts are 15 seconds, so one call can block for up to about 30 seconds. The
            // camera-idle listener therefore calls it from a background thread.
            urlConnection.setReadTimeout(15000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection
                    .setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = "";

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                json = sb.toString();
            }
            JSONObject jsonObject = new JSONObject(json);

            JSONArray array = (JSONArray) jsonObject.get("results");
            JSONObject place = array.getJSONObject(0);
            // getString also works on a numeric field and gives its text form, for example
            // "1608.637939", which the scope view then rounds.
            json = place.getString("elevation");

        } catch (Exception e) {
            json = "0.0";
        }

        return json;
    }
    /**
     * Resolves a position string into latitude and longitude; the value must not be null. Text
     * such as "48.85,2.35" is parsed directly, giving 48.85 and 2.35, and defaultZoom is left
     * alone. Text with a comma that does not parse, such as "Main St, Springfield", is geocoded as
     * a whole. Text without a comma is geocoded too. A failed geocode runs the location-error
     * action and uses the device position. An empty string uses the device position.
     */
    private void applyInitialPosition(String value) {
        if (value.contains(",")) { // latitude,longitude
            // Only the first two comma-separated parts are read, so a third part, as in
            // "48.85,2.35,9", is ignored.
            String[] latLongArr = value.split(",");
            try {
                latitude = Double.parseDouble(latLongArr[0]);
                longitude = Double.parseDouble(latLongArr[1]);
            } catch (NumberFormatException e) {
                LogUtil.logException(e);
                LatLng latLng = geocodeAddress(value);
                if (latLng != null) {
                    latitude = latLng.latitude;
                    longitude = latLng.longitude;
                }else {
                    handleLocationError();
                    latitude = LocationHelper.getInstance().getLatitude();
                    longitude = LocationHelper.getInstance().getLongitude();
                }
                defaultZoom = LocationHelper.getInstance().getAltitude();
            }
        } else if (!value.equalsIgnoreCase("")) {
            LatLng latLng = geocodeAddress(value);
            if (latLng != null) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
            }else {
                handleLocationError();
                latitude = LocationHelper.getInstance().getLatitude();
                longitude = LocationHelper.getInstance().getLongitude();
            }
            defaultZoom = LocationHelper.getInstance().getAltitude();
        }
        // Empty input is handled apart from the branches above, and always takes the current
        // device position and altitude.
        if(value.equalsIgnoreCase("")) {
            latitude = LocationHelper.getInstance().getLatitude();
            longitude = LocationHelper.getInstance().getLongitude();
            defaultZoom = LocationHelper.getInstance().getAltitude();
        }
    }
    /**
     * Rounds dp to the nearest pixel. For example, 59 dp at density 2.75 gives 59 × 2.75 + 0.5 =
     * 162.75, which truncates to 162.
     */
    private int dpToPx(Context context, float toolbarheight){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (toolbarheight * scale + 0.5f);
    }
    /**
     * When the definition names a value for "initialPosition", the map's name is mapped to it on
     * the page, and a resolver is created whose callback moves the map on each non-empty new
     * value. Empty or null values are ignored.
     */
    private void setupVariable(JsonObject pageDef, PageContext pageHost) {
        String var = PageUtils.getFormValue(pageDef, "initialPosition");
        if (var != null) {
            pageHost.addVariableMapping(pageName, var);
            ValueCallback listener = new ValueCallback() {
                @Override
                public void onValue(String value) {
                    if (value != null && value.length() > 0) {
                        refreshLocation(value);
                    }
                }
            };
            variable = new PlaceholderResolver(var, listener);
        }
    }

    private boolean isVisibleOnScreen()
    {
        // Only INVISIBLE counts as hidden here. A GONE view on a running app still passes, so
        // handleLocationError runs its action at once.
        return !AppMgr.getInstance().paused && getVisibility() != View.INVISIBLE;
    }

    /**
     * Event names are matched without regard to case. "DidFailLoadingMap" fills both
     * didFailLoadingAction and failAction, which is the list onCameraMoveStarted uses when
     * offline. Gadget events for this map's name are read afterwards and override the page's own
     * lists, except for newLocation and failAction, which they never set.
     */
    private void registerActions(JsonObject actions) {

        for (String evType : actions.keys()) {
            if (evType
                    .equalsIgnoreCase("WillStartLoadingMap")) {
                willStartLoadingAction = (ActionList) actions.get(evType);
            } else if (evType
                    .equalsIgnoreCase("DidFailLoadingMap")) {
                didFailLoadingAction = (ActionList) actions.get(evType);
                failAction  = (ActionList) actions.get(evType);
            } else if (evType
                    .equalsIgnoreCase("DidFinishLoadingMap")) {
                didFinishLoadingAction = (ActionList) actions.get(evType);
            } else if (evType
                    .equalsIgnoreCase("LocationError")) {
                locationErrorAction = (ActionList) actions.get(evType);

            } else if (evType
                    .equalsIgnoreCase("loadError")) {
                loadErrorAction = (ActionList) actions.get(evType);

            } else if (evType
                    .equalsIgnoreCase("regionWillChange")) {
                regionWillChangeAction = (ActionList) actions.get(evType);
            }
            else if (evType
                    .equalsIgnoreCase("regionDidChange")) {
                regionDidChangeAction = (ActionList) actions.get(evType);
            }
            else if (evType
                    .equalsIgnoreCase("newLocation")) {
                newLocationAction = (ActionList) actions.get(evType);
            }
        }
        try {
            // Gadget events are keyed as "<objectName>$<eventName>"
            Set<String> keySet = MobGadget.gadgetEvents.keySet();
            for (String ev : keySet) {
                // The "$" is escaped because split takes a regular expression. A key without "$"
                // makes evT[1] throw, and the catch below then ends the gadget pass for every
                // remaining key.
                String[] evT = ev.split("\\$");
                if (pageName.equalsIgnoreCase(evT[0])) {
                    List<ActionList> list = MobGadget.gadgetEvents.get(ev);
                    // When a gadget list holds several action lists for one event, the last one
                    // wins.
                    for (ActionList al : list) {
                        if (evT[1]
                                .equalsIgnoreCase("WillStartLoadingMap")) {
                            willStartLoadingAction = al;
                        } else if (evT[1]
                                .equalsIgnoreCase("DidFailLoadingMap")) {
                            didFailLoadingAction = al;
                        } else if (evT[1]
                                .equalsIgnoreCase("DidFinishLoadingMap")) {
                            didFinishLoadingAction = al;
                        } else if (evT[1]
                                .equalsIgnoreCase("LocationError")) {
                            locationErrorAction = al;
                        } else if (evT[1]
                                .equalsIgnoreCase("loadError")) {
                            loadErrorAction = al;
                        } else if (evT[1]
                                .equalsIgnoreCase("regionWillChange")) {
                            regionWillChangeAction = al;
                        } else if (evT[1]
                                .equalsIgnoreCase("regionDidChange")) {
                            regionDidChangeAction = al;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies zoom, actions, GPS and initialPosition from the page definition, then gadget
     * overrides for this map's name, and finally publishes the resulting location string as this
     * map's page value.
     */
    private void applyPageProperties(JsonObject pageDef, PageContext pageHost) {
        if (pageDef.containsKey("zoom")) {
            this.zoom = ((NumberValue) pageDef.get("zoom")).intValue();
            SharedPreferences prefs = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            // The zoom is also saved as text under "__MAPZOOM__" in "CommSettings". commit writes
            // it synchronously.
            prefs.edit().putString("__MAPZOOM__", this.zoom + "").commit();
        }
        if (pageDef.containsKey("actions")) {
            JsonObject actions = (JsonObject) pageDef.get("actions");
            registerActions(actions);
        }
        if (pageDef.containsKey("GPS")) {
            // A true value starts tracking. A false value leaves any tracking already running
            // untouched.
            boolean gpsEnable = ((NumberValue) pageDef.get("GPS")).boolValue();
            if (gpsEnable) {
                LocationHelper.getInstance().startTracking();
            }
        }
        if (pageDef.containsKey("initialPosition")) {
            String initialPosition = PageUtils.getFormValue(pageDef, "initialPosition");
            this.location = initialPosition;
            // With global variable resolution on, a placeholder is resolved against the page data
            // and used only when the result is non-empty. Otherwise the raw text is applied and
            // may be geocoded.
            if (AppSettings.resolveVariables) {
                if (PageUtils.containsDatePlaceholder(this.location) && pageHost != null) {
                    String resolvedLoc = PageUtils.resolveValue(pageHost.getPageData(), this.location, null);
                    if (resolvedLoc != null && resolvedLoc.length() > 0)
                        this.location = resolvedLoc;
                }
                applyInitialPosition(this.location);
            } else {
                if (!PageUtils.containsDatePlaceholder(initialPosition)) {
                    LogUtil.verbose("rowan","MapView initialposition not variable : "+PageUtils.getFormValue(pageDef, "initialPosition"));
                    this.location = PageUtils.getFormValue(pageDef, "initialPosition");
                    applyInitialPosition(this.location);
                } else {
                    String location_tmp = new String(this.location);
                    LogUtil.verbose("rowan","MapView mInitialPopsition : "+location_tmp);
                    if (pageHost != null) {
                        // If the navigator says the current node should not receive data, the
                        // location becomes empty. The check at the bottom then skips
                        // applyInitialPosition, and an empty page value is published.
                        if (!PageNavigator.getInstance().shouldTransferData(PageNavigator.getInstance().getCurrentNode().getName())) {
                            this.location = "";
                        } else {
                            JsonObject pageData = pageHost.getPageData();
                            // For "[latitude],[longitude]" the tokens become the field names
                            // latitude and longitude. If the page data holds "40.7" and "-74.0",
                            // the coordinates are set directly and the location becomes
                            // "40.7,-74.0", which applyInitialPosition then parses again.
                            // Non-numeric field values throw NumberFormatException here.
                            if (location_tmp.contains("[latitude],[longitude]")) {
                                StringTokenizer strToken = new StringTokenizer(location_tmp, ",");
                                String latToken = strToken.nextToken();
                                String longToken = strToken.nextToken();
                                this.latText = PageUtils.getFormValue(pageData, latToken.replace("[", "").replace("]", ""));
                                this.lngText = PageUtils.getFormValue(pageData, longToken.replace("[", "").replace("]", ""));
                                latitude = Double.parseDouble(this.latText);
                                longitude = Double.parseDouble(this.lngText);
                                location_tmp = this.latText + "," + this.lngText;
                                LogUtil.verbose("lat nd long",">>>>"+location_tmp);
                            } else {
                                // Any other placeholder is used whole as one field name once its
                                // brackets are removed, so "[spot]" reads field "spot". If that
                                // lookup returns null, this.location keeps the unresolved text set
                                // at the top of this block.
                                location_tmp = PageUtils.getFormValue(pageData, location_tmp.replace("[", "").replace("]", ""));
                            }
                            if (location_tmp != null) {
                                this.location = location_tmp;
                            }
                        }
                    } else {
                        if(PageUtils.containsDatePlaceholder(location_tmp))
                        {
                            String resolvedLoc = PageUtils.resolveValue(this.pageHost.getPageData(), location_tmp, null);
                            if (resolvedLoc != null)
                                location_tmp = resolvedLoc;
                        }
                        this.location = location_tmp;
                    }
                    if (location != null && this.location.length() > 0) {
                        applyInitialPosition(this.location);
                    }
                }
            }
        }
        // MobGadget holds three parallel lists, and index i in each describes one override.
        // Entries whose object name matches this map set initialPosition, zoom or GPS, with later
        // entries overriding earlier ones. A zoom that does not parse is ignored.
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String objName = MobGadget.objectNames.get(i);
                if(PageUtils.containsDatePlaceholder(objName))
                {
                    objName = PageUtils.resolveValue(pageHost.getPageData(), objName, null);
                }
                if (this.pageName.equalsIgnoreCase(objName)) {
                    if ("initialPosition".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        this.location = MobGadget.objectValues.get(i);
                        applyInitialPosition(this.location);
                    }
                    if ("zoom".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        try {
                            zoom = Integer.parseInt(MobGadget.objectValues.get(i));
                        } catch (Exception e) {
                        }
                    }
                    if ("GPS".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        if (MobGadget.objectValues.get(i).equalsIgnoreCase("true")) {
                            LocationHelper.getInstance().startTracking();
                        }
                    }
                }
            }
        }
        // Publishing the location here lets page data and other controls read this map's current
        // position string by its name.
        StringValue geo = new StringValue(this.location);
        PageUtils.setPageValue(pageHost, pageName, geo);
    }

    /**
     * The listener returns -1 for null, for non-String input (the cast throws) and for a
     * placeholder that does not resolve. Placeholders are resolved against the page definition,
     * not the page data. A usable value is stored as updated page data, the map moves to it, and
     * the listener returns 1.
     */
    private void registerVariableListener() {
        properties.setValueListener(new BaseProperties.mainValueListener() {

            @Override
            public int resolve(final PageContext pageHost, Object value) {
                if (value == null) {
                    return -1;
                }
                try {
                    value = (String) value;
                } catch (Exception e) {
                    return -1;
                }
                String val = null;
                if (PlaceholderResolver.isSubstitutable((String) value)) {
                    val = PlaceholderResolver.resolve((String) value, pageDef);
                } else {
                    val = (String) value;
                }
                if (val == null) {
                    return -1;
                }
                StringValue strVal = new StringValue(val);
                pageHost.putUpdatedData(pageName, strVal);
                refreshLocation(val);
                return 1;
            }

        });
    }

    /**
     * Fields resolved during construction are already in place when this runs, so setupMap can
     * place the camera right away. The 59 dp offset goes to the wrapper along with the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapWrapper.setMapAndYOffset(googleMap, dpToPx(AppExeMain.getInstance(), 59));
        setupMap();
    }

    /**
     * Works like addMarker, but the marker image is loaded from the asset imageAssetName and
     * scaled to a fixed 60 by 60 pixels. If lat, lng, width or height fails to parse, it returns
     * -1. A NullPointerException, for example before the map is ready, is logged and returns -1.
     * Any other exception, such as a missing image asset, returns 1 and adds no marker.
     */
    public int addMarkerWithIcons(String lat, String lng, String markerTitle, String markerSubTitle, String markedID,String leftIconName, String rightIconName, boolean showMarker, ActionList markerClicked,String imageAssetName, String width, String height) {
        markerActions = markerClicked;
        this.markerKey = markedID;
        NullPointerException e;
        Exception e1;
        try {
            // Four built-in names, matched without case, choose bundled drawables. An empty name
            // keeps the icon from the previous call. Any other name is opened as an asset, and if
            // that fails the previous icon also stays.
            if (leftIconName.equalsIgnoreCase("detaildisclosure")) {
                leftIconResId = R.drawable.detail_disclosure00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            } else if (leftIconName.equalsIgnoreCase("contactadd")) {
                leftIconResId = R.drawable.contact_add_00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            } else if (leftIconName.equalsIgnoreCase("infodark")) {
                leftIconResId = R.drawable.info_dark00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            } else if (leftIconName.equalsIgnoreCase("infolight")) {
                leftIconResId = R.drawable.info_light00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            }else if (leftIconName.equalsIgnoreCase("")) {
            } else {
                // Otherwise the name is an asset file
                try {
                    leftIcon = Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(leftIconName), null);
                }
                catch (Exception e2) {
                }
            }
            if (rightIconName.equalsIgnoreCase("detaildisclosure")) {
                rightIconResId = R.drawable.detail_disclosure00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            } else if (rightIconName.equalsIgnoreCase("contactadd")) {
                rightIconResId = R.drawable.contact_add_00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            } else if (rightIconName.equalsIgnoreCase("infodark")) {
                rightIconResId = R.drawable.info_dark00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            } else if (rightIconName.equalsIgnoreCase("infolight")) {
                rightIconResId = R.drawable.info_light00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            }else if (rightIconName.equalsIgnoreCase("")) {
            } else {
                try {
                    rightIcon = Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(rightIconName), null);
                }
                catch (Exception e2) {
                }
            }
            // Coordinates may be placeholders, which are resolved against the current page's data
            // before parsing.
            if (PlaceholderResolver.isSubstitutable(lat)) {
                lat = PlaceholderResolver.resolve(lat, PageUtils.getCurrentPage().getPageData());
            }
            if (PlaceholderResolver.isSubstitutable(lng)) {
                lng = PlaceholderResolver.resolve(lng, PageUtils.getCurrentPage().getPageData());
            }
            try {
                double latDouble = Double.parseDouble(lat);
                double lngDouble = Double.parseDouble(lng);
                float mImageWidth = Float.parseFloat(width);
                float mImageHeight = Float.parseFloat(height);
                LatLng newLocation = new LatLng(latDouble, lngDouble);
                Drawable markerImage = Drawable.createFromStream(
                        AppExeMain.getInstance().getAssets().open(imageAssetName), null);
                Bitmap mBitmap = ((BitmapDrawable) markerImage).getBitmap();
                mBitmap = Bitmap.createScaledBitmap(mBitmap, 60, 60, false);
                markerOptions.position(newLocation);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newLocation, zoom));
                Marker marker = googleMap.addMarker(markerOptions);
                marker.setTitle(markerTitle);
                marker.setSnippet(markerSubTitle);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(mBitmap));
                // With showMarker true, the shared adapter is installed for the whole map, not
                // just this marker. False does not remove an adapter set by an earlier call.
                if (showMarker)
                    googleMap.setInfoWindowAdapter(infoWindowAdapter);
                markers.put(markedID, marker);
                if (newLocationAction != null) {
                    ActionMgr.getInstance().runActions(newLocationAction, 1);
                }
            } catch (NumberFormatException e5) {
                return -1;
            }
            return 1;
        } catch (NullPointerException e3) {
            e = e3;
        } catch (Exception e4) {
            e1 = e4;
            return 1;
        }
        LogUtil.logException(e);
        LogUtil.verbose("rowan","AddMarker NullPointerException ");
        return -1;
    }
    String markerKey;
    /**
     * Places a marker at lat and lng, animates the camera there at the zoom field and stores the
     * marker under markedID. Icon selection and placeholder resolution match addMarkerWithIcons. A
     * NullPointerException returns -1. Any other exception returns 1, including a lat or lng that
     * fails to parse, since NumberFormatException has no catch of its own here.
     */
    public int addMarker(String lat, String lng, String markerTitle, String markerSubTitle, String markedID,String leftIconName, String rightIconName, boolean showMarker, ActionList markerClicked) {
        markerActions = markerClicked;
        this.markerKey = markedID;
        NullPointerException e;
        Exception e1;
        try {
            if (leftIconName.equalsIgnoreCase("detaildisclosure")) {
                leftIconResId = R.drawable.detail_disclosure00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            } else if (leftIconName.equalsIgnoreCase("contactadd")) {
                leftIconResId = R.drawable.contact_add_00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            } else if (leftIconName.equalsIgnoreCase("infodark")) {
                leftIconResId = R.drawable.info_dark00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            } else if (leftIconName.equalsIgnoreCase("infolight")) {
                leftIconResId = R.drawable.info_light00;
                leftIcon = AppExeMain.getInstance().getResources().getDrawable(leftIconResId);
            }else if (leftIconName.equalsIgnoreCase("")) {
            } else {
                try {
                    leftIcon = Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(leftIconName), null);
                }
                catch (Exception e2) {
                }
            }
            if (rightIconName.equalsIgnoreCase("detaildisclosure")) {
                rightIconResId = R.drawable.detail_disclosure00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            } else if (rightIconName.equalsIgnoreCase("contactadd")) {
                rightIconResId = R.drawable.contact_add_00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            } else if (rightIconName.equalsIgnoreCase("infodark")) {
                rightIconResId = R.drawable.info_dark00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            } else if (rightIconName.equalsIgnoreCase("infolight")) {
                rightIconResId = R.drawable.info_light00;
                rightIcon = AppExeMain.getInstance().getResources().getDrawable(rightIconResId);
            } else if (rightIconName.equalsIgnoreCase("")) {
            } else {
                try {
                    rightIcon = Drawable.createFromStream(AppExeMain.getInstance().getAssets().open(rightIconName), null);
                }
                catch (Exception e2) {
                }
            }
            if (PlaceholderResolver.isSubstitutable(lat)) {
                lat = PlaceholderResolver.resolve(lat, PageUtils.getCurrentPage().getPageData());
            }
            if (PlaceholderResolver.isSubstitutable(lng)) {
                lng = PlaceholderResolver.resolve(lng, PageUtils.getCurrentPage().getPageData());
            }
            double latDouble = Double.parseDouble(lat);
            double lngDouble = Double.parseDouble(lng);
            LatLng newLocation = new LatLng(latDouble, lngDouble);
            markerOptions.position(newLocation);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newLocation, zoom));
            Marker marker = googleMap.addMarker(markerOptions);
            marker.setTitle(markerTitle);
            marker.setSnippet(markerSubTitle);
            if (showMarker)
                googleMap.setInfoWindowAdapter(infoWindowAdapter);
            markers.put(markedID, marker);
            if (newLocationAction != null) {
                ActionMgr.getInstance().runActions(newLocationAction, 1);
            }
            return 1;
        } catch (NullPointerException e3) {
            e = e3;
        } catch (Exception e4) {
            e1 = e4;
            return 1;
        }
        LogUtil.logException(e);
        LogUtil.verbose("rowan","AddMarker NullPointerException ");
        return -1;
    }

    /**
     * Acts only on the marker added by moveToCoordinates. It returns -1 when that method has not
     * run.
     */
    public int hideCurrentMarker() {
        if (currentMarker != null) {
            currentMarker.hideInfoWindow();
            return 1;
        }
        return -1;
    }

    /**
     * Returns -1 when no overlay is showing. Clearing scopeShown stops the camera-idle listener
     * from updating the labels.
     */
    public int removeScopeView() {
        if (scopeView == null) {
            return -1;
        }


        removeView(scopeView);
        scopeShown = false;
        scopeView = null;
        return 1;
    }

    /**
     * Uses a fixed zoom of 14 instead of the zoom field. It records the new marker as
     * currentMarker and runs the newLocation action. Any exception, including a map that is not
     * ready yet, is logged and returns -1.
     */
    public int moveToCoordinates(double lat, double lng) {
        try {
            LatLng newLocation = new LatLng(lat, lng);

            markerOptions.position(newLocation);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newLocation, 14));
            currentMarker = googleMap.addMarker(markerOptions);
            if (newLocationAction != null) {
                ActionMgr.getInstance().runActions(newLocationAction, 1);
            }
            return 1;
        } catch (Exception e) {
            LogUtil.logException(e);
            return -1;
        }
    }

    /**
     * Stores newLocation in this.location and runs applyInitialPosition on it. Once the map is
     * ready, the camera moves to the new position.
     */
    public int refreshLocation(String newLocation) {
        this.location = newLocation;
        applyInitialPosition(this.location);
        // Before onMapReady only the fields change. setupMap later places the camera from them.
        if (googleMap != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        return 1;
    }

    /**
     * The id 0xABCD that ScopeView gives itself marks an overlay already present, so a second call
     * returns -1. The overlay takes its size from this view's current width and height, which are
     * 0 before the first layout.
     */
    public int showScopeView() {
        if (findViewById(0xABCD) != null) {
            return -1;
        }

        scopeShown = true;
        scopeView = new ScopeView(getContext());
        addView(scopeView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return 1;
    }

    /**
     * Removes every marker and polyline from the map. The markers map and pathPoints keep their
     * contents.
     */
    public int clearMap() {
        googleMap.clear();
        return 1;
    }

    /**
     * Only hides the info window; the marker itself stays on the map. It returns -1 for an unknown
     * key.
     */
    public int hideMarker(String markerKey) {
        Marker marker = markers.get(markerKey);
        if (marker != null) {
            marker.hideInfoWindow();
            return 1;
        }
        return -1;
    }

    /**
     * Runs the "RightButtonClicked" list of every element in markerActions, in list order.
     * Elements without an "actions" object are skipped.
     */
    public void triggerRightAction() {
        if (markerActions == null){
            return;
        }
        for (int i=0; i<markerActions.size(); i++){
            JsonObject markerDef = (JsonObject) markerActions.get(i);
            JsonObject actions = ((JsonObject) markerDef.get("actions"));
            ActionList disclosureAction = null;
            if (actions != null) {
                if (actions.containsKey("RightButtonClicked")) {
                    disclosureAction = (ActionList) actions.get("RightButtonClicked");
                }
                if (disclosureAction != null) {
                    ActionMgr.getInstance().runActions(disclosureAction, 2);
                }
            }
        }
    }

    /**
     * Does nothing unless a route with at least two points exists. The clear also removes every
     * marker, not only the route.
     */
    public int clearRoute() {
        if (pathPoints.size() > 1) {
            pathPoints.clear();
            googleMap.clear();
        }
        return 1;
    }

    /**
     * For each element of markerActions, writes markerid, title and subtitle into page data,
     * copies locname from matching spotdetail rows, then runs that element's "LeftButtonClicked"
     * list. From the info window, mKey is the map library's own marker id, not the id passed to
     * addMarker.
     */
    public void showMarkerDetail(String mKey, String title, String subtitle) {
        if (markerActions == null){
            return;
        }
        for (int i=0; i<markerActions.size(); i++){

            JsonObject markerDef = (JsonObject) markerActions.get(i);
            JsonObject actions = ((JsonObject) markerDef.get("actions"));
            JsonObject params = ((JsonObject) markerDef.get("params"));
            ActionList disclosureAction = null;
            // Only the value written to page data is resolved; the database query below uses mKey
            // as given.
            String val=new String(mKey);
            if(PageUtils.containsDatePlaceholder(mKey))
            {
                val = PageUtils.resolveValue(pageHost.getPageData(), mKey, null);
            }

            pageHost.putPageData("markerid", new StringValue(val));
            pageHost.putPageData("title", new StringValue(title));
            pageHost.putPageData("subtitle", new StringValue(subtitle));

            Cursor c;
            try
            {
                // sqlEscapeString wraps the key in single quotes and doubles any quote inside it,
                // so O'Hare becomes 'O''Hare'.
                c = DbManager.getInstance().query("spotdetail", null, ("markerid="+DatabaseUtils.sqlEscapeString(mKey)), null, null, null, null);
            }
            catch(IllegalStateException e)
            {
                // Database not open yet: initialise it and retry once
                try
                {
                    DbManager.getInstance().init(AppMgr.getInstance().getContext());
                    c = DbManager.getInstance().query("spotdetail", null, ("markerid="+DatabaseUtils.sqlEscapeString(mKey)), null, null, null, null);
                }
                catch(Exception e2)
                {
                    LogUtil.debug("localdb", "localDatabaseSelect SELECT * FROM spotdetail WHERE markerid=" + mKey + " ' result CRASHED");
                    LogUtil.logException(e2);
                    c = null;
                }
            }
            if (c != null) {

                // Each row overwrites locname, so with several matching rows the last one is kept.
                if (c.moveToFirst()) {
                    do {

                        int markerIndex = c.getColumnIndex("locname");
                        String markerValue = c.getString(markerIndex);
                        pageHost.putPageData("locname", new StringValue(markerValue));
                    } while (c.moveToNext());
                }
            }

            if (actions != null) {
                if (actions.containsKey("LeftButtonClicked")) {
                    disclosureAction = (ActionList) actions.get("LeftButtonClicked");
                }
                if (disclosureAction != null) {
                    ActionMgr.getInstance().runActions(disclosureAction, 2);
                }
            }
        }
    }

    /**
     * Asks the platform geocoder for up to five matches and returns the first that has both
     * latitude and longitude. It returns null when no geocoder exists, when none matches or on an
     * IOException. The lookup blocks the calling thread.
     */
    public LatLng geocodeAddress(String addressStr) {
        if (Geocoder.isPresent()) {
            Geocoder coder = new Geocoder(AppExeMain.getInstance());
            List<Address> location = null;
            try {
                location = coder.getFromLocationName(addressStr, 5);
                List<LatLng> locations = new ArrayList<LatLng>(location.size());
                for (Address address : location) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        LatLng x = new LatLng(address.getLatitude(), address.getLongitude());
                        locations.add(x);
                    }
                }
                return locations.isEmpty() ? null : locations.get(0);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public BaseProperties getBaseProperties() {
        return this.properties;
    }

    public String getLocation() {
        return this.location;
    }

    public String getName() {
        return this.pageName;
    }

    public PlaceholderResolver getVariable() {
        return this.variable;
    }


    public com.beldevio.android.appexe.UIParts.MapSpotDatabase.MapSpotController getspotDbController() {
        return this.spotDatabase;
    }

    /**
     * True only when an active network exists and is both available and connected. Any exception
     * is logged and gives false.
     */
    public boolean isNetworkAvailable() {
        boolean out = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)AppExeMain.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
                out = true;
        } catch (Exception e) {
            LogUtil.debug("Connectivity Exception", e.getMessage());
        }
        return out;
    }
    /**
     * With the map visible, the location-error action runs at once and this returns true.
     * Otherwise the action is handed to the page through setPageActions and this returns false.
     * With no action registered it returns false.
     */
    public boolean handleLocationError(){
        if (locationErrorAction != null) {
            if(isVisibleOnScreen()){
                ActionMgr.getInstance().runActions(locationErrorAction, 2);
                return true;
            }else{
                pageHost.setPageActions(locationErrorAction);
            }
        }
        return false;
    }
    @Override
    public void onCameraMoveStarted(int reason) {
        if(!isNetworkAvailable())
        {
            if(failAction!=null)
                ActionMgr.getInstance().runActions(failAction, 1);
        }

        if (regionWillChangeAction != null) {
            ActionMgr.getInstance().runActions(regionWillChangeAction, 1);
        }
        if (regionDidChangeAction != null) {
            ActionMgr.getInstance().runActions(regionDidChangeAction, 1);
        }
    }

    /**
     * Places the camera at the position and zoom resolved before the map arrived, and registers
     * the idle and move-start listeners. The load callback clears initialLoad, which disarms the
     * constructor's offline check, then loads map spots and runs the finish action.
     */
    public void setupMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setOnCameraIdleListener(cameraIdleListener);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                initialLoad = false;
                if (spotDatabase != null) {
                    spotDatabase.initMapSpots(mapView);
                }
                if (didFinishLoadingAction != null) {
                    ActionMgr.getInstance().runActions(didFinishLoadingAction, 1);
                }

            }
        });
    }

    /**
     * Geocodes the address, then adds a marker titled with the address at a fixed zoom of 14 and
     * runs newLocation. It returns -1 when geocoding fails or anything throws.
     */
    public int goToAddress(String address) {
        try {
            LatLng addrLocation = geocodeAddress(address);
            if (addrLocation != null) {
                markerOptions.position(addrLocation).title(address);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(addrLocation, 14));
                googleMap.addMarker(markerOptions);
                if (newLocationAction != null) {
                    ActionMgr.getInstance().runActions(newLocationAction, 1);
                }
                return 1;
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Clears the map first when a previous route has two or more points, which also removes every
     * other marker. It then geocodes both ends and returns -1 if either fails or on any exception.
     * Once the request is started, it returns -2.
     */
    public int showRoute(String from, String destination, String mode, boolean showAlternatives, JsonObject theActions) {
        this.directionsActions = theActions;
        try {
            if (!mode.equalsIgnoreCase("car") && !mode.equalsIgnoreCase("public")) {
                mode.equalsIgnoreCase("walk");
            }
            if (pathPoints.size() > 1) {
                pathPoints.clear();
                googleMap.clear();
            }
            // The origin marker is added only after the destination also geocodes. If the
            // destination fails, pathPoints keeps just the origin and no marker is drawn.
            LatLng sLatLng = geocodeAddress(from);
            if (sLatLng != null){
                pathPoints.add(sLatLng);
                MarkerOptions originMarker = new MarkerOptions();
                originMarker.position(sLatLng);
                LatLng dLatLng = geocodeAddress(destination);
                if (dLatLng != null){
                    pathPoints.add(dLatLng);
                    MarkerOptions destinationMarker = new MarkerOptions();
                    destinationMarker.position(dLatLng);
                    originMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
                    destinationMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    googleMap.addMarker(originMarker);
                    googleMap.addMarker(destinationMarker);
                } else {
                    return -1;
                }
            } else {
                return -1;
            }


            if (pathPoints.size() >= 2) {
                LatLng origin = pathPoints.get(0);
                LatLng dest = pathPoints.get(1);

                String url = MapsHttpHelper.buildDirectionsUrl(origin, dest);

                // Each call builds its own executor. shutdown still lets the submitted download
                // finish, after which the pool's threads end.
                LinkedBlockingQueue<Runnable> q = new LinkedBlockingQueue<Runnable>(maxPoolSize);
                ThreadPoolExecutor tpe = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, q);
                // The download runs on the executor. onPostExecute is posted to the main
                // thread, so the route is drawn only after the method returns.
                new DirectionsTask().executeOnExecutor(tpe, url);
                tpe.shutdown();

                // The camera centers on the origin at zoom 11 while the route downloads.
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(origin));
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(11));

            }
            return -2;

        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Downloads the directions JSON off the main thread. It draws the result and runs the caller's
     * success or error actions on the main thread.
     */
    class DirectionsTask extends AsyncTask<String, Void, String> {

        // Downloading data in non-ui thread
        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = null;
            try {
                // Fetching the data from web service
                data = MapsHttpHelper.downloadUrl(url[0]);
            } catch (Exception e) {
                LogUtil.verbose("Background Task", e.toString());
            }
            // Null when the download threw. onPostExecute then finds no result and runs the
            // "error" actions.
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(String result) {
            List<List<HashMap<String, String>>> routes = null;
            try {
                JSONObject json = new JSONObject(result);

                DirectionsParser parser = new DirectionsParser();

                routes = parser.parseRoutes(json);
            } catch (Exception e) {
                LogUtil.logException(e);

            }
            try {
                // Each route is turned into a 12-pixel red polyline built from its parsed "lat"
                // and "lng" values.
                if (result != null && routes.size() > 0) {
                    for (List<HashMap<String, String>> path : routes) {
                        // Fetching all the points in i-th route
                        routePoints = new ArrayList<LatLng>();
                        polyline = new PolylineOptions();
                        for (HashMap<String, String> point : path) {
                            double lat = Double.parseDouble(point.get("lat"));
                            double lng = Double.parseDouble(point.get("lng"));
                            LatLng position = new LatLng(lat, lng);
                            routePoints.add(position);
                        }
                        polyline.addAll(routePoints);
                        polyline.width(12);
                        polyline.color(Color.RED);

                    }

                    // Drawing the last route's polyline on the map
                    googleMap.addPolyline(polyline);
                    ActionList successActions = (ActionList)directionsActions.get("success");
                    // The "success" actions run only after the polyline has been added.
                    new ActionExecutor(successActions).execute();
                }else{
                    ActionList failureActions = (ActionList)directionsActions.get("error");
                    new ActionExecutor(failureActions).execute();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Recenters on the stored latitude and longitude at the given zoom.
     */
    public void setScale(int zoom) {
        // The zoom field is left unchanged, so a later refreshLocation goes back to the stored
        // zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude,longitude), zoom));
    }

    /**
     * Crosshair overlay that fills the map. It shows an image plus four bold black labels placed
     * by fractions of the parent's size; for example, a 1080 × 1920 view puts latView at (288,
     * 384), lngView at (576, 384), zoomView at (576, 320) and rangeView at (288, 320).
     */
    private class ScopeView extends FrameLayout
    {
        int scopeImageId = 0x00FF;
        int latLabelId = 0x000A;
        int lngLabelId = 0x000B;
        int rangeLabelId = 0x000C;
        int zoomLabelId = 0x000D;

        private TextView latView, lngView, zoomView;
        private TextView rangeView;

        public ScopeView(Context context)
        {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            // showScopeView looks up this id to tell whether the overlay already exists.
            setId(0xABCD);

            int w = MobMap2.this.getWidth();
            int h = MobMap2.this.getHeight();

            setLayoutParams(new LinearLayout.LayoutParams(w, h));

            ImageView scopeImageView = new ImageView(AppMgr.getInstance().getContext());
            scopeImageView.setId(scopeImageId);
            scopeImageView.setBackgroundResource(R.drawable.target_scope);
            addView(scopeImageView, new LinearLayout.LayoutParams(w, h));

            latView =  createLabel(latLabelId, ((double)w*(1/3.0)) - ((double)w*0.06666666666666667), (double)h*0.2);
            lngView =  createLabel(lngLabelId, ((double)w*0.6) - ((double)w*0.06666666666666667), (double)h*0.2);
            zoomView =  createLabel(zoomLabelId, ((double)w*0.6) - ((double)w*0.06666666666666667), (double)h*(1/6.0));
            rangeView = createLabel(rangeLabelId,((double)w*(1/3.0)) - ((double)w*0.06666666666666667), (double)h*(1/6.0));

            // At creation zoomView shows defaultZoom and rangeView shows whether GPS is enabled.
            // The camera-idle listener later puts the elevation in zoomView.
            latView.setText(labelPrefix + latitude);
            lngView.setText(labelPrefix + longitude);
            zoomView.setText(defaultZoom+"");
            rangeView.setText(LocationHelper.getInstance().isGpsEnabled() + "");


            addView(latView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(lngView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(zoomView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(rangeView,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Places a label at absolute x and y inside the frame, truncating the coordinates to whole
         * pixels.
         */
        private TextView createLabel(int id, double x, double y)
        {
            TextView view = new MAMTextView(AppMgr.getInstance().getContext());
            view.setId(id);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setTextColor(Color.BLACK);
            view.setX((int)x);
            view.setY((int)y);
            view.setTypeface(Typeface.DEFAULT_BOLD );
            // The filter caps the text at 15 characters. With the seven-newline prefix, latitude
            // 37.4219983 gives 17 characters and displays as 37.42199.
            view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
            return view;
        }

    }

    /**
     * Updates the scope labels only while the scope view is shown. The elevation comes from a
     * network request made on a background thread started here. "#.##" rounds its string to two places, so
     * "1608.637939" becomes 1608.64. A failed lookup shows 0.0.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            try {
                if (scopeShown) {
                    final LatLng center = googleMap.getCameraPosition().target;
                    final DecimalFormat df = new DecimalFormat("#.##");
                    // Capturing the overlay lets the background result post to it even if
                    // removeScopeView sets scopeView to null first.
                    final ScopeView view = scopeView;
                    scopeView.latView.setText(labelPrefix + center.latitude);
                    scopeView.lngView.setText(labelPrefix + center.longitude);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The elevation request blocks, so it runs on its own thread, and the
                            // label is set back on the UI thread through view.post.
                            final String elev = queryElevation(center.longitude, center.latitude);
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.zoomView.setText(Double.valueOf(df.format(Double.parseDouble(elev))
                                        )+"");
                                    } catch (Exception e) {
                                        LogUtil.logException(e);
                                    }
                                }
                            });
                        }
                    }).start();
                    scopeView.rangeView.setText(LocationHelper.getInstance().isGpsEnabled() + "");
                    // A will-change message is sent only when none is pending. The finger-up
                    // branch of the touch listener sends the matching did-change message.
                    if (regionWillChangeAction != null && !regionPending) {
                        regionPending = true;
                        regionPending = true;
                        Message msg = Message.obtain();
                        msg.obj = regionWillChangeAction;
                        msg.arg1 = 2;
                        ActionMgr.getInstance().getActionHandler().sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    };
    /**
     * Builds a new popup on each request, sizing it by screen. The diagonal is found from width
     * and height divided by dpi; 1080 × 1920 at 420 dpi gives about 5.2 inches, which selects the
     * 1080-wide layout of 780 × 250. A 1600 × 2560 screen at 320 dpi gives about 9.4 inches, which
     * is over 6, so it selects 370 × 120.
     */
    GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            ViewGroup popup = (ViewGroup) AppExeMain.getInstance().getLayoutInflater().inflate(R.layout.custominfo, null);
            DisplayMetrics metrics = AppMgr.getInstance().getContext().getResources().getDisplayMetrics();
            int dens = metrics.densityDpi;
            double x = Math.pow((double)ScreenAdapter.getInstance().getScreenWidth()/dens, 2);
            double y = Math.pow((double)ScreenAdapter.getInstance().getScreenHeight()/dens, 2);
            double screenInches = Math.sqrt(x+y);
            Double inches=new Double(screenInches);
            titleView = (TextView) popup.findViewById(R.id.titleTextView);
            subTitleView = (TextView)  popup.findViewById(R.id.subTitletextView);
            titleView.setText(marker.getTitle());
            subTitleView.setText(marker.getSnippet());
            leftButton = ((ImageButton) popup.findViewById(R.id.imageView2));
            leftButton.setBackground(leftIcon);
            rightButton = ((ImageButton) popup.findViewById(R.id.imageView3));
            rightButton.setBackground(rightIcon);
            // Screens of 6 inches or less whose width is neither 1080 nor 720 keep the popup size
            // from the layout file.
            if(inches.intValue()>6)
            {
                RelativeLayout	prelativelayout;
                prelativelayout=(RelativeLayout) popup.findViewById(R.id.prelative);
                RelativeLayout.LayoutParams rL = new RelativeLayout.LayoutParams (370, 120);
                prelativelayout.setLayoutParams(rL);
            }else {
                if (ScreenAdapter.getInstance().getScreenWidth() == 1080) {
                    RelativeLayout prelativelayout;
                    prelativelayout = (RelativeLayout) popup.findViewById(R.id.prelative);
                    RelativeLayout.LayoutParams rL = new RelativeLayout.LayoutParams(780, 250);
                    prelativelayout.setLayoutParams(rL);

                    titleView.setTextSize(16);
                    subTitleView.setTextSize(15);
                } else if (ScreenAdapter.getInstance().getScreenWidth() == 720) {
                    RelativeLayout prelativelayout;
                    prelativelayout = (RelativeLayout) popup.findViewById(R.id.prelative);
                    RelativeLayout.LayoutParams rL = new RelativeLayout.LayoutParams(580, 180);
                    prelativelayout.setLayoutParams(rL);
                    titleView.setTextSize(14);
                    subTitleView.setTextSize(13);
                }
            }

            // The left button opens marker details with the marker's library id, title and
            // snippet. The right button runs each RightButtonClicked list.
            leftTouchListener = new OnInfoWindowElemTouchListener(leftButton) {
                @Override protected void onClickConfirmed(View v, Marker clicked){
                    showMarkerDetail(marker.getId(), marker.getTitle(), marker.getSnippet());
                }
            };

            rightTouchListener = new OnInfoWindowElemTouchListener(leftButton) {
                @Override protected void onClickConfirmed(View v, Marker clicked){
                    triggerRightAction();
                }
            };

            rightButton.setOnTouchListener(rightTouchListener);

            leftButton.setOnTouchListener(leftTouchListener);



            // The wrapper receives the marker and popup on every build, so it always holds the
            // popup currently shown.
            mapWrapper.setMarkerAndInfoView(marker, popup);
            return popup;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here does not matter, because getInfoWindow always supplies the whole
            // window.
            return null;
        }

    };
    /**
     * Drives the region messages from touch events. Each branch re-attaches the camera-idle
     * listener; the touch listener returns true for every event.
     */
    View.OnTouchListener mapTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        googleMap.setOnCameraIdleListener(cameraIdleListener);
                        // Stops parent views from intercepting the gesture while a finger is down,
                        // so a scrolling container does not take over a map drag. Finger-up allows
                        // interception again.
                        mapView.getParent().requestDisallowInterceptTouchEvent(true);

                    } catch (Exception e) {
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (googleMap != null) {
                        googleMap.setOnCameraIdleListener(cameraIdleListener);
                        mapView.getParent().requestDisallowInterceptTouchEvent(false);
                        // Pairs with the will-change message sent on move. Clearing regionPending
                        // afterwards lets the next drag send a new will-change message.
                        if (regionPending) {
                            if (regionDidChangeAction != null) {
                                Message msg = Message.obtain();
                                msg.obj = regionDidChangeAction;
                                msg.arg1 = 2;
                                ActionMgr.getInstance().getActionHandler().sendMessage(msg);
                            }
                            regionPending = false;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (googleMap != null) {
                        googleMap.setOnCameraIdleListener(cameraIdleListener);
                        if (regionWillChangeAction != null && !regionPending) {
                            regionPending = true;
                            Message msg = Message.obtain();
                            msg.obj = regionWillChangeAction;
                            msg.arg1 = 2;
                            ActionMgr.getInstance().getActionHandler().sendMessage(msg);
                        }
                    }
                    break;
            }
            return true;
        }

    };
}
