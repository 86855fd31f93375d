/*
 * Stand-in for the app server's Garmin link (/garmin/*) and for Garmin Connect's OAuth confirm page, served by the comm
 * server stand-in (the app reaches the link over https at its BaseURL, the confirm page through the definition's
 * garminConnectURL). OAuth 1 as the app runs it: requestToken gives a request token and secret; oauthConfirm signs in
 * the Garmin account named by "account" and sends the browser back to oauth_callback with a verifier; accessToken swaps
 * token, secret and verifier for a user token; wellness streams that user's activities (table garmin_activities) as one
 * server-sent event, with duration in minutes and average speed worked out from each activity's time and distance.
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
import java.util.UUID;

/**
 * Answers each request under one lock on the shared connection, after merging query and form body
 * into one parameter map, where a body value wins over a query value of the same name. A request
 * row is made by requestToken, given its verifier and account once by oauthConfirm, and deleted
 * when accessToken turns it into a garmin_users row, so each request token yields at most one user
 * token.
 */
class GarminApi implements HttpHandler {
    static final String SCHEMA =
            "CREATE TABLE IF NOT EXISTS garmin_requests(oauthtoken VARCHAR PRIMARY KEY, oauthsecret VARCHAR, verifier VARCHAR, account VARCHAR);"
            + "CREATE TABLE IF NOT EXISTS garmin_users(usertoken VARCHAR PRIMARY KEY, usersecret VARCHAR, account VARCHAR);"
            + "CREATE TABLE IF NOT EXISTS garmin_activities(account VARCHAR, activitytype VARCHAR, starttimeinseconds BIGINT,"
            + " durationinseconds INT, distanceinmeters DOUBLE, kilocalories INT, steps INT);";
    private final Connection db;

    GarminApi(Connection db) {
        this.db = db;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json";
        String body;
        try {
            synchronized (db) {
                if (path.endsWith("/requestToken")) {
                    String token = UUID.randomUUID().toString();
                    String secret = UUID.randomUUID().toString();
                    update("INSERT INTO garmin_requests(oauthtoken, oauthsecret) VALUES(?,?)", token, secret);
                    body = pair("oauthtoken", token, "oauthsecret", secret);
                } else if (path.endsWith("/oauthConfirm")) {
                    String verifier = UUID.randomUUID().toString();
                    type = "text/plain";
                    // Unlike Garmin Connect's real confirm page, which asks for the account's
                    // credentials before sending the browser back, this stub signs in any
                    // non-empty account name with no password and no consent step.
                    if (p.getOrDefault("account", "").isEmpty()
                            || update("UPDATE garmin_requests SET verifier=?, account=? WHERE oauthtoken=? AND verifier IS NULL",
                                    verifier, p.get("account"), p.getOrDefault("oauth_token", "")) == 0) {
                        code = 400;
                        body = "sign-in refused";
                    } else {
                        code = 302;
                        body = "";
                        ex.getResponseHeaders().add("Location", p.get("oauth_callback") + "?oauth_token=" + p.get("oauth_token")
                                + "&oauth_verifier=" + verifier);
                    }
                } else if (path.endsWith("/accessToken")) {
                    String account = one("SELECT account FROM garmin_requests WHERE oauthtoken=? AND oauthsecret=? AND verifier=?",
                            p.getOrDefault("k", ""), p.getOrDefault("s", ""), p.getOrDefault("v", ""));
                    if (account == null) {
                        code = 401;
                        body = pair("error", "bad token or verifier");
                    } else {
                        String user = UUID.randomUUID().toString();
                        String secret = UUID.randomUUID().toString();
                        update("DELETE FROM garmin_requests WHERE oauthtoken=?", p.get("k"));
                        update("INSERT INTO garmin_users VALUES(?,?,?)", user, secret, account);
                        body = pair("usertoken", user, "usersecret", secret);
                    }
                } else if (path.endsWith("/wellness") && "activities".equals(p.get("type"))) {
                    type = "text/event-stream";
                    body = "data: " + activities(one("SELECT account FROM garmin_users WHERE usertoken=?", p.getOrDefault("id", ""))) + "\n\n";
                } else {
                    code = 404;
                    body = pair("error", "unknown request " + path);
                }
            }
        } catch (SQLException e) {
            code = 500;
            body = pair("error", String.valueOf(e.getMessage()));
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The account's activities as {"activities":[…]}, or the server's "no user found" / "no data found". */
    private String activities(String account) throws SQLException {
        if (account == null) return "no user found";
        JsonArray list = new JsonArray();
        try (PreparedStatement ps = db.prepareStatement("SELECT activitytype, starttimeinseconds, durationinseconds, distanceinmeters,"
                + " kilocalories, steps FROM garmin_activities WHERE account=? ORDER BY starttimeinseconds")) {
            ps.setString(1, account);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                JsonObject a = new JsonObject();
                a.addProperty("activityType", rs.getString(1));
                a.addProperty("startTimeInSeconds", rs.getLong(2));
                a.addProperty("durationInMinutes", rs.getInt(3) / 60.0);
                a.addProperty("avgSpeedInKmpH", Math.round(rs.getDouble(4) / rs.getInt(3) * 3.6 * 100) / 100.0);
                a.addProperty("distanceInMeters", rs.getDouble(4));
                a.addProperty("kiloCalories", rs.getInt(5));
                a.addProperty("stepswalked", rs.getInt(6));
                list.add(a);
            }
        }
        if (list.size() == 0) return "no data found";
        JsonObject all = new JsonObject();
        all.add("activities", list);
        return all.toString();
    }

    private String one(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps.executeUpdate();
        }
    }

    private static String pair(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o.toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
