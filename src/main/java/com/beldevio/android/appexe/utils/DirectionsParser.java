/*
 * Turns a Directions JSON reply into one point list per route. It walks routes, then legs, then
 * steps, and decodes each step's encoded polyline into the same route list, so a route's points
 * run end to end. While walking, every leg writes its distance and duration texts to the
 * "CommSettings" preferences, so after a call the texts of the last leg of the last route are what
 * remain. Any missing key ("routes", "legs", "distance", "steps", "polyline" and so on) throws
 * JSONException and ends the whole parse with no list returned.
 */
package com.beldevio.android.appexe.utils;

import android.content.Context;

import com.beldevio.android.appexe.core.AppMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the routes of a Google Directions reply as lists of points ("lat", "lng"), and keeps the route's distance and
 * duration texts in the app's settings.
 */
public class DirectionsParser {

    /** One list per route: the decoded polyline points of all its legs' steps, in order. */
    public List<List<HashMap<String, String>>> parseRoutes(JSONObject json) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        // An empty "routes" array gives an empty list.
        JSONArray jsonRoutes = json.getJSONArray("routes");
        for (int r = 0; r < jsonRoutes.length(); r++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray legs = jsonRoutes.getJSONObject(r).getJSONArray("legs");
            for (int l = 0; l < legs.length(); l++) {
                JSONObject leg = legs.getJSONObject(l);
                // the leg's figures as the reply words them, read as __ROUTEDISTANCE__ and __ROUTETIME__
                AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit()
                        .putString("distance", leg.getJSONObject("distance").getString("text"))
                        .putString("duration", leg.getJSONObject("duration").getString("text")).commit();
                JSONArray steps = leg.getJSONArray("steps");
                for (int s = 0; s < steps.length(); s++) {
                    // Each step's polyline starts its own running sums from zero, and its points
                    // are appended to the route's shared list.
                    decodePolyline(steps.getJSONObject(s).getJSONObject("polyline").getString("points"), path);
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /** Google's encoded polyline: zig-zag deltas of lat/lng * 1e5 in 5-bit chunks offset by 63. */
    private static void decodePolyline(String encoded, List<HashMap<String, String>> path) {
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character carries 5 data bits plus a continuation bit (0x20); a string
                    // that ends inside a number throws StringIndexOutOfBoundsException.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag: an even result is a positive delta and an odd one is negative. For
                // example, result 3 gives ~1 = -2, and the character 'A' (65 - 63 = 2) gives +1,
                // that is 0.00001 degrees.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Values are deltas from the previous point, so lat and lng are running sums.
            lat += delta[0];
            lng += delta[1];
            HashMap<String, String> point = new HashMap<>();
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            path.add(point);
        }
    }
}
