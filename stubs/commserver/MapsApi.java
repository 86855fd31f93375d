/*
 * Stand-in for the Google Maps web services the map part and its actions call (Geocoding, Directions), served
 * by the comm server stand-in under /maps/api/ for a definition whose googleMapsURL names it. Geocoding looks the address
 * up in the stand-in's table of named places (maps_places); directions draw a straight route from origin to destination
 * (each a "lat,lng" pair or a named place) as Google's encoded polyline, with its length and a driving time at 50 km/h.
 * A request without a key is refused the way Google refuses it (the map's elevation request carries none).
 */
package commserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers every request with HTTP 200 and a JSON body, computing the reply under a lock on the
 * shared connection; a database or parse failure becomes INVALID_REQUEST carrying the exception's
 * message.
 */
class MapsApi implements HttpHandler {
    static final String SCHEMA = "CREATE TABLE IF NOT EXISTS maps_places(name VARCHAR PRIMARY KEY, lat DOUBLE, lng DOUBLE);";
    private static final int SEGMENTS = 10;
    private final Connection db;

    MapsApi(Connection db) {
        this.db = db;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JsonObject reply;
        try {
            synchronized (db) {
                reply = answer(ex.getRequestURI().getPath(), p);
            }
        } catch (SQLException | RuntimeException e) {
            reply = status("INVALID_REQUEST");
            reply.addProperty("error_message", String.valueOf(e.getMessage()));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String path, Map<String, String> p) throws SQLException {
        if (p.getOrDefault("key", "").isEmpty()) {
            JsonObject denied = status("REQUEST_DENIED");
            denied.addProperty("error_message", "You must use an API key to authenticate each request to Google Maps Platform APIs.");
            return denied;
        }
        if (path.endsWith("/geocode/json")) {
            String address = p.getOrDefault("address", "").replace("'", "").trim();
            double[] at = place(address);
            JsonObject reply = status(at == null ? "ZERO_RESULTS" : "OK");
            if (at != null) {
                JsonObject result = new JsonObject();
                // Echoes the request's address with apostrophes stripped, while Google's geocoder
                // returns its own formatted address along with address_components, place_id and
                // types, none of which this stub sends.
                result.addProperty("formatted_address", address);
                JsonObject geometry = new JsonObject();
                geometry.add("location", latLng(at));
                result.add("geometry", geometry);
                reply.getAsJsonArray("results").add(result);
            }
            return reply;
        }
        if (path.endsWith("/directions/json")) {
            double[] from = point(p.getOrDefault("origin", ""));
            double[] to = point(p.getOrDefault("destination", ""));
            if (from == null || to == null) return status("NOT_FOUND");
            StringBuilder line = new StringBuilder();
            long[] last = {0, 0};
            for (int i = 0; i <= SEGMENTS; i++) {
                encode(from[0] + (to[0] - from[0]) * i / SEGMENTS, from[1] + (to[1] - from[1]) * i / SEGMENTS, last, line);
            }
            long meters = Math.round(distance(from, to));
            long seconds = Math.round(meters / (50 / 3.6));
            // Each step here carries only its polyline, whereas Google's Directions steps also
            // carry distance, duration, start and end locations and html_instructions; the
            // distance text also keeps every decimal of the kilometre value instead of Google's
            // rounded figure.
            JsonObject step = new JsonObject();
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", line.toString());
            step.add("polyline", polyline);
            JsonObject leg = new JsonObject();
            leg.add("distance", measure(meters / 1000.0 + " km", meters));
            leg.add("duration", measure(seconds / 60 + " mins", seconds));
            leg.add("start_location", latLng(from));
            leg.add("end_location", latLng(to));
            JsonArray steps = new JsonArray();
            steps.add(step);
            leg.add("steps", steps);
            JsonObject route = new JsonObject();
            JsonArray legs = new JsonArray();
            legs.add(leg);
            route.add("legs", legs);
            route.add("overview_polyline", polyline);
            JsonObject reply = status("OK");
            JsonArray routes = new JsonArray();
            routes.add(route);
            reply.add("routes", routes);
            return reply;
        }
        return status("INVALID_REQUEST");
    }

    /** A named place of the table, matched without case, or null. */
    private double[] place(String name) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT lat, lng FROM maps_places WHERE LOWER(name)=LOWER(?)")) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new double[] {rs.getDouble(1), rs.getDouble(2)} : null;
        }
    }

    /** "lat,lng" as given, else a named place. */
    private double[] point(String text) throws SQLException {
        String[] parts = text.split(",");
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return place(text.trim());
        }
    }

    /** Great-circle distance in metres (haversine, earth radius 6371 km). */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Appends one point of Google's encoded polyline: deltas of lat/lng * 1e5, zig-zag, 5-bit chunks + 63. */
    private static void encode(double lat, double lng, long[] last, StringBuilder out) {
        long[] now = {Math.round(lat * 1e5), Math.round(lng * 1e5)};
        for (int i = 0; i < 2; i++) {
            long v = now[i] - last[i];
            v = v < 0 ? ~(v << 1) : v << 1;
            while (v >= 0x20) {
                out.append((char) ((0x20 | (v & 0x1f)) + 63));
                v >>= 5;
            }
            out.append((char) (v + 63));
            last[i] = now[i];
        }
    }

    private static JsonObject latLng(double[] at) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", at[0]);
        o.addProperty("lng", at[1]);
        return o;
    }

    private static JsonObject measure(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        // Every reply, directions included, gets an empty results array here, though Google's
        // Directions response has no results field.
        o.add("results", new JsonArray());
        o.addProperty("status", status);
        return o;
    }
}
