/*
 * Registers circular geofences around spots loaded from SpotDatabaseManager and runs configured
 * action lists in response, through a lazily created singleton. start stores the configs and
 * returns early if background location permission is missing. Otherwise it sets the radius, asks
 * for the spots and registers the fences with a cached broadcast PendingIntent to
 * GeofenceBroadcastReceiver, running the "success" or "error" actions from the task callbacks.
 * runEnterActions and runExitActions read their lists from the shared static config, and stop
 * removes the fences and clears both configs.
 */
package com.beldevio.android.appexe.core;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.SpotDatabaseManager;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.SpotDetailsCallback;

import java.util.ArrayList;

import data.DataMap;
import model.ActionList;
import model.JsonObject;

public class GeoFenceManager {

    /**
     * Created lazily in getInstance together with the geofencing client, which is bound to the
     * AppExeMain context.
     */
    private static GeoFenceManager instance;
    private static GeofencingClient geofencingClient;
    /**
     * Set by start from its actions argument and cleared by stop; every action lookup reads
     * config.get("actions").get(name), so config must hold an "actions" object.
     */
    public static JsonObject config;
    public static JsonObject pendingConfig;
    /**
     * Circle radius in metres, applied to every geofence built afterwards.
     */
    private float radius;
    private ArrayList<Geofence> geofences;
    private PendingIntent pendingIntent;

    private GeoFenceManager() {
    }

    /**
     * Replaces the list with one geofence per spot key, whose request id is the spot's id, with
     * latitude and longitude parsed from their strings and no expiry. Transition type 3 combines
     * GEOFENCE_TRANSITION_ENTER (1) and GEOFENCE_TRANSITION_EXIT (2). Null data leaves an empty
     * list.
     */
    private void buildGeofences(DataMap data) {
        this.geofences = new ArrayList<>();
        if (data != null) {
            for (String str : data.keys()) {
                JsonObject spot = new DataMap((JsonObject) data.get(str));
                this.geofences.add(new Geofence.Builder().setRequestId(spot.get("id").toString()).setCircularRegion(Double.parseDouble(spot.get("latitude").toString()), Double.parseDouble(spot.get("longitude").toString()), this.radius).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(3).build());
            }
        }
    }

    /**
     * Requests spot details with an empty query; geofences is filled only when onSuccess runs, and
     * a failure leaves it unchanged.
     */
    private void loadSpots() {
        String query = "";
        SpotDetailsCallback callback = new SpotDetailsCallback() {
            @Override
            public void onSuccess(DataMap data) {
                System.out.println("GeoFenceManager.OnSuccess");
                buildGeofences(data);
            }

            @Override
            public void onFailure() {
            }
        };
        SpotDatabaseManager.getInstance().loadSpotDetails(query, callback);
    }

    public static GeoFenceManager getInstance() {
        if (instance == null) {
            instance = new GeoFenceManager();
            geofencingClient = LocationServices.getGeofencingClient(AppExeMain.getInstance());
        }
        return instance;
    }

    /**
     * Builds the broadcast intent once, with request code 0 and FLAG_UPDATE_CURRENT, and caches
     * it; stop relies on this cached intent.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(AppExeMain.getInstance(), GeofenceBroadcastReceiver.class);
        pendingIntent = MAMPendingIntent.getBroadcast(AppExeMain.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * INITIAL_TRIGGER_ENTER makes a fence fire at once if the device is already inside it; the
     * request uses whatever geofences holds when this runs.
     */
    private GeofencingRequest buildRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(this.geofences);
        return builder.build();
    }

    /**
     * Starts from 100 m and maps "Best" to 50 and "100m", "200m" and "300m" to their metres; any
     * other text, such as "250m", keeps 100, and fields must not be null.
     */
    private void setRadius(JsonObject fields) {
        this.radius = 100.0f;
        System.out.println("GeoFenceManager.setRadius");
        String radiusstr = fields.get("radius") != null ? fields.get("radius").toString() : null;
        if (radiusstr != null) {
            if (radiusstr.equalsIgnoreCase("Best")) {
                this.radius = 50.0f;
            } else if (radiusstr.equalsIgnoreCase("100m")) {
                this.radius = 100.0f;
            } else if (radiusstr.equalsIgnoreCase("200m")) {
                this.radius = 200.0f;
            } else if (radiusstr.equalsIgnoreCase("300m")) {
                this.radius = 300.0f;
            }
        }
    }

    /**
     * Runs the EnterFencing list; a null config or a missing actions object throws inside the try,
     * is printed, and nothing runs.
     */
    public void runEnterActions() {
        ActionList actions = null;
        try {
            actions = (ActionList) ((JsonObject) config.get("actions")).get("EnterFencing");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (actions != null) {
            new ActionExecutor(actions).execute();
        }
    }

    /**
     * Same lookup as runEnterActions, but for the ExitFencing list.
     */
    public void runExitActions() {
        ActionList actions = null;
        try {
            actions = (ActionList) ((JsonObject) config.get("actions")).get("ExitFencing");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (actions != null) {
            new ActionExecutor(actions).execute();
        }
    }

    /**
     * Both configs are stored first, so they remain set even when the permission check below
     * returns early.
     */
    public void start(JsonObject fields, JsonObject actions) {
        pendingConfig = fields;
        config = actions;
        // Any result other than 0 (PERMISSION_GRANTED) calls requestPermissionsFor(8) and returns
        // without registering anything.
        if (ContextCompat.checkSelfPermission(AppExeMain.getInstance(), "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
            AppExeMain.getInstance().requestPermissionsFor(8);
            return;
        }
        setRadius(pendingConfig);
        loadSpots();
        // Listeners are bound to the AppExeMain activity, so the Tasks API drops them if that
        // activity stops first; each one runs the matching "success" or "error" action list.
        geofencingClient.addGeofences(buildRequest(), getPendingIntent()).addOnSuccessListener(AppExeMain.getInstance(), new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                System.out.println("GeoFencingActivity.onSuccess");
                ActionList actions = null;
                try {
                    actions = (ActionList) ((JsonObject) config.get("actions")).get("success");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (actions != null) {
                    new ActionExecutor(actions).execute();
                }
            }
        }).addOnFailureListener(AppExeMain.getInstance(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                System.out.println("GeoFencingActivity.onFailure " + e);
                ActionList actions = null;
                try {
                    actions = (ActionList) ((JsonObject) config.get("actions")).get("error");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (actions != null) {
                    new ActionExecutor(actions).execute();
                }
            }
        });
    }

    /**
     * Returns 1 once removal has been requested and the configs cleared, without waiting for the
     * removal result; it returns -1 if no intent was ever built or the call throws. pendingIntent
     * is kept, so later calls still return 1.
     */
    public int stop() {
        if (pendingIntent != null) {
            try {
                geofencingClient.removeGeofences(pendingIntent);
                pendingConfig = null;
                config = null;
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }
}
