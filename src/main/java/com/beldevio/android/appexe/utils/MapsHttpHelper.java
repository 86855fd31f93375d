/*
 * Builds a Google Directions URL from two coordinates plus the key and host kept in the
 * "CommSettings" preferences, and fetches a URL's body as a UTF-8 string, the kind of reply
 * DirectionsParser reads.
 */
package com.beldevio.android.appexe.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldevio.android.appexe.core.AppMgr;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The Google Directions request a map draws a route from. */
public class MapsHttpHelper {

    /** A driving-directions request, with the app's map key and map host from the "CommSettings" preferences. */
    public static String buildDirectionsUrl(LatLng origin, LatLng dest) {
        SharedPreferences settings = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        // A missing key leaves "key=" empty in the URL rather than failing here.
        String key = settings.getString("googleAppKey", "");
        // Coordinates go in as Java's double text with no URL encoding, so origin 52.5, 13.4 gives
        // "origin=52.5,13.4"; a stored host is used exactly as written.
        return settings.getString("googleMapsURL", "https://maps.googleapis.com") + "/maps/api/directions/json?origin=" + origin.latitude + ","
                + origin.longitude + "&destination=" + dest.latitude + "," + dest.longitude
                + "&mode=driving&key=" + key;
    }

    /** The body of a GET of the URL. */
    public static String downloadUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws IOException for an error status (400 and up), so only success
        // bodies are returned.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect();
        }
    }
}
