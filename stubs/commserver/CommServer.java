/*
 * Stand-in for the app's comm server (its "commapi"), which can't be had here. A small working server on
 * loopback, on the JDK's HTTP server, that does the protocol's work on real tables in an in-memory H2 database
 * seeded from a SQL file: device keys (init/ak), registration, login and sessions (sk), remote selects with
 * where/order/limit, record counts, inserts, updates, deletes, table sync, push registrations and logs, analytics
 * reports (sums of a table's metrics by its dimensions), external data services' sign-in (extsvc: code, then token);
 * multipart uploads: media files and videos (kept with their bytes; deleted by id or video name), and Excel sheets (.xlsx, first row = column names) read into a table.
 * Replies use the protocol's envelope {"ret":"ACK"|"NACK","retdic":{...}}. The same requests can also be served over
 * TLS (startHttps, with the self-signed key in commserver.p12 for 127.0.0.1), which the https-only calls need:
 * updateAK/clearAK (bind the key to a user / retire it), the analytics report download and the app's version file (payroll/version.json, set with setVersionFile).
 *
 * Run: java -cp <classes and h2> commserver.CommServer [port] [seed.sql]
 */
package commserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CommServer {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final String SCHEMA =
            "CREATE TABLE IF NOT EXISTS comm_devices(ak VARCHAR PRIMARY KEY, did VARCHAR, projectid VARCHAR, userid VARCHAR);"
            + "CREATE TABLE IF NOT EXISTS comm_users(userid IDENTITY PRIMARY KEY, useremail VARCHAR UNIQUE, userpassword VARCHAR, rk VARCHAR);"
            + "CREATE TABLE IF NOT EXISTS comm_sessions(sk VARCHAR PRIMARY KEY, ak VARCHAR, userid BIGINT);"
            + "CREATE TABLE IF NOT EXISTS comm_pns(did VARCHAR, projectid VARCHAR, clientid VARCHAR, PRIMARY KEY(did, projectid));"
            + "CREATE TABLE IF NOT EXISTS comm_push(userid VARCHAR, groupid VARCHAR, clientid VARCHAR);"
            + "CREATE TABLE IF NOT EXISTS comm_messages(userid VARCHAR, groupid VARCHAR, messagetext VARCHAR, messagetype VARCHAR);"
            + "CREATE TABLE IF NOT EXISTS comm_logs(ak VARCHAR, message VARCHAR);"
            + "CREATE TABLE IF NOT EXISTS comm_media(ak VARCHAR, filename VARCHAR, size INT, data BLOB);"
            + "CREATE TABLE IF NOT EXISTS comm_extauth(servicename VARCHAR PRIMARY KEY, code VARCHAR, access_token VARCHAR);"
            + MapsApi.SCHEMA + GarminApi.SCHEMA;

    private final Connection db;
    private final HttpServer http;
    private final Gson gson = new Gson();
    /** When set, every sndmsg request is refused with a DOWNTIME_ERROR carrying this message. */
    private volatile String downtimeMessage;
    private volatile JsonObject versionFile;
    private HttpsServer https;

    public CommServer(int port, String seedSql) throws IOException, SQLException {
        db = DriverManager.getConnection("jdbc:h2:mem:comm" + port + "_" + System.nanoTime() + ";DATABASE_TO_LOWER=TRUE");
        try (Statement st = db.createStatement()) {
            st.execute(SCHEMA);
            if (seedSql != null) st.execute(seedSql);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.createContext("/commapi/extsvc/authorize", this::authorize);
        http.createContext("/maps/api/", new MapsApi(db));
        http.createContext("/garmin/", new GarminApi(db));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : null;
        new CommServer(port, seed).start();
        System.out.println("comm server on 127.0.0.1:" + port);
    }

    public void start() {
        http.start();
    }

    /** Serves the same requests over TLS on port, with the key in the PKCS12 file keystore. */
    public void startHttps(int port, String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.createContext("/garmin/", new GarminApi(db));
        https.start();
    }

    public void setVersionFile(String json) {
        versionFile = JsonParser.parseString(json).getAsJsonObject();
    }

    public void stop() {
        if (https != null) https.stop(0);
        http.stop(0);
        try {
            db.close();
        } catch (SQLException ignored) {
        }
    }

    public void setDowntime(String message) {
        downtimeMessage = message;
    }

    /** Runs a query on the server's own tables, for a caller that checks what a request did. */
    public List<Map<String, String>> query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return rows(ps.executeQuery());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) params.putAll(form(body));
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.startsWith("multipart/")) multipart(raw, type.substring(type.indexOf("boundary=") + 9), params, files);
        String ak = ex.getRequestHeaders().getFirst("ak");
        if (ak != null) params.putIfAbsent("ak", ak);
        params.computeIfPresent("dataset", (k, v) -> plain(v, params.get("project_id")));
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/comaction/downloadCSVFile")) {
            downloadCsv(ex, params);
            return;
        }
        JsonObject reply;
        try {
            synchronized (db) {
                reply = files.isEmpty() ? extsvc(path, params, body) : upload(path, params, files);
            }
        } catch (Exception e) {
            reply = nack("msg", String.valueOf(e.getMessage()));
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A request's dataset as JSON text: the POST generations send it encrypted under the project id (AES-256-CBC, key SHA-256 of the id, Base64 of IV + cipher text). */
    private static String plain(String dataset, String projectId) {
        if (dataset.trim().startsWith("{")) return dataset;
        try {
            byte[] message = java.util.Base64.getDecoder().decode(dataset.trim());
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(projectId).getBytes(StandardCharsets.UTF_8)), "AES"), new javax.crypto.spec.IvParameterSpec(message, 0, 16));
            return new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return dataset;
        }
    }

    /** downloadCSVFile, which the app opens in a browser: the selected rows as a CSV file named after the dataset's filename, a line of column names first. */
    private void downloadCsv(HttpExchange ex, Map<String, String> p) throws IOException {
        StringBuilder csv = new StringBuilder();
        int status = 200;
        try {
            JsonObject ds = JsonParser.parseString(p.getOrDefault("dataset", "{}")).getAsJsonObject();
            synchronized (db) {
                if (query("SELECT ak FROM comm_devices WHERE ak=?", p.getOrDefault("ak", "")).isEmpty()) throw new SQLException("AK_Error");
                List<Map<String, String>> rows = select(ds, "*");
                List<String> cols = new ArrayList<>(str(ds, "fields").isEmpty() ? (rows.isEmpty() ? List.of() : rows.get(0).keySet()) : List.of(names(str(ds, "fields")).split(",")));
                csv.append(String.join(",", cols)).append('\n');
                for (Map<String, String> row : rows) {
                    List<String> cells = new ArrayList<>();
                    for (String c : cols) cells.add(row.get(c));
                    csv.append(String.join(",", cells)).append('\n');
                }
            }
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + str(ds, "filename") + ".csv\"");
        } catch (Exception e) {
            status = 400;
            csv = new StringBuilder(String.valueOf(e.getMessage()));
        }
        byte[] out = csv.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/csv");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * External data services, those with a row in comm_extauth (seeded): authenticate answers with the provider's
     * authorize address; its redirect carries a code; a request with that code gets an access token with its rows,
     * and later requests must carry the token. Everything else goes to route.
     */
    private JsonObject extsvc(String path, Map<String, String> p, String body) throws SQLException {
        if (path.endsWith("/extsvc/authenticate")) {
            if (query("SELECT 1 FROM comm_extauth WHERE servicename=?", p.getOrDefault("servicename", "")).isEmpty()) return nack("msg", "unknown service");
            return ack("authorize_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/commapi/extsvc/authorize?servicename="
                    + URLEncoder.encode(p.get("servicename"), StandardCharsets.UTF_8));
        }
        JsonObject dataset = p.containsKey("dataset") ? JsonParser.parseString(p.get("dataset")).getAsJsonObject() : new JsonObject();
        String service = str(dataset, "servicename");
        if (!path.contains("/comaction/llcomm") || query("SELECT 1 FROM comm_extauth WHERE servicename=?", service).isEmpty()) return route(path, p, body);
        String token = str(dataset, "access_token");
        if (!str(dataset, "code").isEmpty()) {
            token = UUID.randomUUID().toString();
            if (update("UPDATE comm_extauth SET code=NULL, access_token=? WHERE servicename=? AND code=?", token, service, str(dataset, "code")) == 0) token = "";
        }
        if (query("SELECT 1 FROM comm_extauth WHERE servicename=? AND access_token=?", service, token).isEmpty()) {
            return nack("code", "AUTH_ERROR", "msg", "sign in to " + service + " first");
        }
        JsonObject reply = route(path, p, body);
        reply.getAsJsonObject("retdic").addProperty("access_token", token);
        reply.getAsJsonObject("retdic").addProperty("servicename", service);
        return reply;
    }

    /** The provider's sign-in page: grants at once and redirects to the app's callback with a new code. */
    private void authorize(HttpExchange ex) throws IOException {
        String code = UUID.randomUUID().toString();
        try {
            synchronized (db) {
                update("UPDATE comm_extauth SET code=? WHERE servicename=?", code, form(ex.getRequestURI().getRawQuery()).getOrDefault("servicename", ""));
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().add("Location", "appexe://extsvc/callback?code=" + code);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private JsonObject route(String path, Map<String, String> p, String body) throws SQLException {
        JsonObject dataset = p.containsKey("dataset") ? JsonParser.parseString(p.get("dataset")).getAsJsonObject() : new JsonObject();
        if (path.endsWith("/comaction/init")) {
            String ak = UUID.randomUUID().toString();
            update("INSERT INTO comm_devices(ak, did, projectid) VALUES(?,?,?)", ak, str(dataset, "did"), str(dataset, "projectid"));
            return ack("ak", ak);
        }
        if (path.endsWith("/version.json")) return versionFile != null ? versionFile : nack("msg", "no version file");
        if (path.endsWith("/comaction/updateAK") || path.endsWith("/comaction/clearAK")) {
            if (query("SELECT ak FROM comm_devices WHERE ak=?", p.getOrDefault("ak", "")).isEmpty()) return nack("code", "AK_Error");
            // updateAK binds the key to the app's user; clearAK retires the key
            if (path.endsWith("/comaction/updateAK")) update("UPDATE comm_devices SET userid=? WHERE ak=?", p.get("user_id"), p.get("ak"));
            else update("DELETE FROM comm_devices WHERE ak=?", p.get("ak"));
            return ack("ak", p.get("ak"));
        }
        if (path.endsWith("/comaction/initPNS")) {
            // the device's push token, under the device and project that initPNS names (it sends no ak)
            update("MERGE INTO comm_pns(did, projectid, clientid) KEY(did, projectid) VALUES(?,?,?)",
                    str(dataset, "did"), str(dataset, "projectid"), str(dataset, "clientid"));
            return ack();
        }
        if (path.endsWith("/commaction/llcommmedia") && p.containsKey("mongoid")) {
            return update("DELETE FROM comm_media WHERE filename=?", p.get("mongoid")) > 0 ? ack("deleted", p.get("mongoid")) : nack("msg", "no such media");
        }
        if (path.endsWith("/comaction/deleteVideoFromAzure")) return deleteVideo(p);
        if (path.endsWith("/comaction/downloadGAreport")) {
            return query("SELECT ak FROM comm_devices WHERE ak=?", p.getOrDefault("ak", "")).isEmpty() ? nack("code", "AK_Error") : ackRows(report(dataset));
        }
        if (!path.endsWith("/comaction/llcomm") && !path.endsWith("/comaction/llcommpost") && !path.endsWith("/comaction/syncDB")) {
            return nack("msg", "unknown request " + path);
        }
        String ak = p.getOrDefault("ak", "");
        if (query("SELECT ak FROM comm_devices WHERE ak=?", ak).isEmpty()) return nack("code", "AK_Error");
        String llcommand = p.getOrDefault("llcommand", "");
        if (llcommand.equalsIgnoreCase("register")) {
            if (!query("SELECT userid FROM comm_users WHERE useremail=?", str(dataset, "useremail")).isEmpty()) {
                return nack("msg", "user already registered");
            }
            String rk = UUID.randomUUID().toString();
            update("INSERT INTO comm_users(useremail, userpassword, rk) VALUES(?,?,?)", str(dataset, "useremail"), str(dataset, "userpassword"), rk);
            return ack("rk", rk, "userid", query("SELECT userid FROM comm_users WHERE rk=?", rk).get(0).get("userid"));
        }
        if (llcommand.equalsIgnoreCase("login")) {
            List<Map<String, String>> user = query("SELECT userid FROM comm_users WHERE useremail=? AND userpassword=?",
                    str(dataset, "useremail"), str(dataset, "userpassword"));
            if (user.isEmpty()) return nack("msg", "wrong user or password");
            String sk = UUID.randomUUID().toString();
            update("INSERT INTO comm_sessions(sk, ak, userid) VALUES(?,?,?)", sk, ak, user.get(0).get("userid"));
            return ack("sk", sk, "userid", user.get(0).get("userid"));
        }
        if (llcommand.isEmpty() && p.containsKey("sk")) {
            return update("DELETE FROM comm_sessions WHERE sk=? AND ak=?", p.get("sk"), ak) > 0 ? ack() : nack("msg", "no session");
        }
        if (downtimeMessage != null) return nack("code", "DOWNTIME_ERROR", "msg", downtimeMessage);
        String command = p.getOrDefault("command", "");
        switch (command.toLowerCase()) {
            case "remoteselect":
            case "retrdbtbl":
                return ackRows(select(dataset, "*"));
            case "numrec":
                return ack("count", select(dataset, "COUNT(*) AS count").get(0).get("count"));
            case "remoteinsert":
                return ack("count", String.valueOf(insert(name(str(dataset, "table")), dataset.getAsJsonObject("rec"))));
            case "remoteupdate":
                return ack("count", String.valueOf(updateRecord(dataset)));
            case "remotedelete":
                return ack("count", String.valueOf(db.createStatement().executeUpdate(
                        "DELETE FROM " + name(str(dataset, "table")) + where(dataset))));
            case "remotesyncdb":
                return sync(JsonParser.parseString(body).getAsJsonObject());
            case "registeruserforpushnotification":
                update("INSERT INTO comm_push VALUES(?,?,?)", str(dataset, "userid"), str(dataset, "groupid"), str(dataset, "clientid"));
                return ack();
            case "unregisterpushnotification":
                update("DELETE FROM comm_push WHERE userid=? AND groupid=? AND clientid=?", str(dataset, "userid"), str(dataset, "groupid"), str(dataset, "clientid"));
                return ack();
            case "sendpushmessage":
                update("INSERT INTO comm_messages VALUES(?,?,?,?)", str(dataset, "userid"), str(dataset, "groupid"), str(dataset, "messagetext"), str(dataset, "messageType"));
                return ack();
            case "sndlog":
                update("INSERT INTO comm_logs VALUES(?,?)", ak, str(dataset, "message"));
                return ack();
            case "getanalyticsreport":
                return ackRows(report(dataset));
            case "chkver":
                return ack();
            default:
                return nack("msg", "unknown command " + command);
        }
    }

    /** An analytics report from the provider's table: its dimensions with their metrics summed over the visit_date days from startdate to enddate. */
    private List<Map<String, String>> report(JsonObject ds) throws SQLException {
        String dimensions = names(str(ds, "dimensions"));
        StringBuilder sums = new StringBuilder();
        for (String m : names(str(ds, "metrics")).split(",")) sums.append(", SUM(").append(m).append(") AS ").append(m);
        return query("SELECT " + dimensions + sums + " FROM " + name(str(ds, "table")) + " WHERE visit_date BETWEEN ? AND ? GROUP BY " + dimensions
                + " ORDER BY " + dimensions, str(ds, "startdate"), str(ds, "enddate"));
    }

    /** The multipart uploads: a media file is recorded; an Excel sheet's rows go into the named table. */
    private JsonObject upload(String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        byte[] file = files.values().iterator().next();
        if (path.endsWith("/commaction/llcommmedia")) {
            if (query("SELECT ak FROM comm_devices WHERE ak=?", p.getOrDefault("ak", "")).isEmpty()) return nack("code", "AK_Error");
            String name = files.keySet().iterator().next();
            update("INSERT INTO comm_media VALUES(?,?,?,?)", p.get("ak"), name, file.length, file);
            return mediaReply(name, ack("filename", name, "size", String.valueOf(file.length)));
        }
        if (path.endsWith("/comaction/uploadVideoToAzure")) return uploadVideo(p, files);
        if (!path.endsWith("/comaction/uploadFileToRemoteDB")) return nack("msg", "unknown request " + path);
        String table = name(p.getOrDefault("tablename", ""));
        List<List<String>> sheet = xlsx(file);
        List<Map<String, String>> rows = new ArrayList<>();
        for (List<String> cells : sheet.subList(1, sheet.size())) {
            JsonObject rec = new JsonObject();
            for (int i = 0; i < cells.size() && i < sheet.get(0).size(); i++) rec.addProperty(sheet.get(0).get(i), cells.get(i));
            insert(table, rec);
            Map<String, String> row = new HashMap<>();
            for (String k : rec.keySet()) row.put(k, str(rec, k));
            rows.add(row);
        }
        return ackRows(rows);
    }

    /** uploadVideoToAzure: the video is kept in comm_media; the reply's retdic names it and gives its address ("url"), second as the app reads it. */
    private JsonObject uploadVideo(Map<String, String> p, Map<String, byte[]> files) throws SQLException {
        if (query("SELECT ak FROM comm_devices WHERE ak=?", p.getOrDefault("ak", "")).isEmpty()) return nack("code", "AK_Error");
        String name = files.keySet().iterator().next();
        update("INSERT INTO comm_media VALUES(?,?,?,?)", p.get("ak"), name, files.get(name).length, files.get(name));
        return ack("filename", name, "url", "http://127.0.0.1:" + http.getAddress().getPort() + "/videos/" + name);
    }

    /** deleteVideoFromAzure: removes the video its "filename" part names. */
    private JsonObject deleteVideo(Map<String, String> p) throws SQLException {
        return update("DELETE FROM comm_media WHERE filename=?", p.getOrDefault("filename", "")) > 0 ? ack("deleted", p.get("filename")) : nack("msg", "no such video");
    }

    /** A media upload's reply: the stored file (id = its name) first, as the app reads the reply's first entry. */
    private static JsonObject mediaReply(String name, JsonObject ack) {
        JsonObject reply = new JsonObject();
        JsonObject file = new JsonObject();
        file.addProperty("id", name);
        reply.add("file", file);
        ack.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
        return reply;
    }

    /** The first sheet of an .xlsx file as rows of cell texts (shared strings, inline strings and numbers). */
    private static List<List<String>> xlsx(byte[] file) throws IOException {
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        List<String> shared = new ArrayList<>();
        Matcher si = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL).matcher(parts.getOrDefault("xl/sharedStrings.xml", ""));
        while (si.find()) shared.add(si.group(1).replaceAll("<[^>]+>", ""));
        List<List<String>> rows = new ArrayList<>();
        Matcher row = Pattern.compile("<row[^>]*>(.*?)</row>", Pattern.DOTALL).matcher(parts.getOrDefault("xl/worksheets/sheet1.xml", ""));
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            Matcher c = Pattern.compile("<c([^>]*)>(.*?)</c>", Pattern.DOTALL).matcher(row.group(1));
            while (c.find()) {
                String text = c.group(2).replaceAll("<[^>]+>", "");
                cells.add(c.group(1).contains("t=\"s\"") ? shared.get(Integer.parseInt(text.trim())) : text);
            }
            rows.add(cells);
        }
        return rows;
    }

    /** Splits a multipart body: text parts into params, file parts (those with a filename) into files. */
    private static void multipart(byte[] raw, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part.substring(0, head));
            if (!m.find()) continue;
            String content = part.substring(head + 4, part.length() - 2);
            if (m.group(3) != null) files.put(m.group(3), content.getBytes(StandardCharsets.ISO_8859_1));
            else params.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private List<Map<String, String>> select(JsonObject ds, String defaultFields) throws SQLException {
        String fields = str(ds, "fields");
        String sql = "SELECT " + (fields.isEmpty() || defaultFields.startsWith("COUNT") ? defaultFields : names(fields))
                + " FROM " + name(str(ds, "table")) + where(ds);
        if (!str(ds, "order").isEmpty() && !defaultFields.startsWith("COUNT")) sql += " ORDER BY " + str(ds, "order");
        if (!str(ds, "limit").isEmpty()) sql += " LIMIT " + Integer.parseInt(str(ds, "limit"));
        if (!str(ds, "offset").isEmpty() && !defaultFields.startsWith("COUNT")) sql += " OFFSET " + Integer.parseInt(str(ds, "offset"));
        try (Statement st = db.createStatement()) {
            return rows(st.executeQuery(sql));
        }
    }

    private int insert(String table, JsonObject rec) throws SQLException {
        List<String> cols = new ArrayList<>(rec.keySet());
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) marks.append(i == 0 ? "?" : ",?");
        return update("INSERT INTO " + table + "(" + names(String.join(",", cols)) + ") VALUES(" + marks + ")", values(rec, cols));
    }

    private int updateRecord(JsonObject ds) throws SQLException {
        JsonObject rec = ds.getAsJsonObject("rec");
        List<String> cols = new ArrayList<>(rec.keySet());
        StringBuilder set = new StringBuilder();
        for (String c : cols) set.append(set.length() == 0 ? "" : ",").append(name(c)).append("=?");
        return update("UPDATE " + name(str(ds, "table")) + " SET " + set + where(ds), values(rec, cols));
    }

    /** Upserts the posted records by their primary keys; replies with status 1 when all were written. */
    private JsonObject sync(JsonObject req) throws SQLException {
        String table = name(str(req, "tablename"));
        List<String> keys = new ArrayList<>();
        for (JsonElement k : req.getAsJsonArray("primarykeys")) keys.add(name(k.getAsString()));
        for (JsonElement r : req.getAsJsonArray("records")) {
            JsonObject rec = r.getAsJsonObject();
            StringBuilder match = new StringBuilder();
            List<Object> args = new ArrayList<>();
            for (String k : keys) {
                match.append(match.length() == 0 ? " WHERE " : " AND ").append(k).append("=?");
                args.add(str(rec, k));
            }
            boolean exists = !keys.isEmpty() && !query("SELECT 1 FROM " + table + match, args.toArray()).isEmpty();
            if (exists) {
                List<String> cols = new ArrayList<>(rec.keySet());
                StringBuilder set = new StringBuilder();
                for (String c : cols) set.append(set.length() == 0 ? "" : ",").append(name(c)).append("=?");
                List<Object> all = new ArrayList<>(List.of(values(rec, cols)));
                all.addAll(args);
                update("UPDATE " + table + " SET " + set + match, all.toArray());
            } else {
                insert(table, rec);
            }
        }
        return ack("status", "1");
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps.executeUpdate();
        }
    }

    private static Object[] values(JsonObject rec, List<String> cols) {
        Object[] out = new Object[cols.size()];
        for (int i = 0; i < out.length; i++) out[i] = str(rec, cols.get(i));
        return out;
    }

    private static String where(JsonObject ds) {
        String w = str(ds, "where");
        return w.isEmpty() || w.equalsIgnoreCase("NOT_USED") ? "" : " WHERE " + w;
    }

    private static String name(String s) {
        if (!NAME.matcher(s).matches()) throw new IllegalArgumentException("bad name " + s);
        return s;
    }

    private static String names(String list) {
        StringBuilder b = new StringBuilder();
        for (String n : list.split(",")) b.append(b.length() == 0 ? "" : ",").append(name(n.trim()));
        return b.toString();
    }

    private static List<Map<String, String>> rows(ResultSet rs) throws SQLException {
        List<Map<String, String>> out = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getString(i));
            out.add(row);
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Parses a query or form body; the client's "project_id%3D<id>" pair arrives as one name holding both. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            int inner = k.indexOf('=');
            if (inner > 0 && v.isEmpty()) {
                v = k.substring(inner + 1);
                k = k.substring(0, inner);
            }
            out.put(k, v);
        }
        return out;
    }

    private JsonObject ackRows(List<Map<String, String>> rows) {
        JsonObject r = ack();
        JsonArray arr = new JsonArray();
        for (Map<String, String> row : rows) arr.add(gson.toJsonTree(row));
        r.getAsJsonObject("retdic").add("rows", arr);
        return r;
    }

    private static JsonObject ack(String... kv) {
        return envelope("ACK", kv);
    }

    private static JsonObject nack(String... kv) {
        return envelope("NACK", kv);
    }

    private static JsonObject envelope(String ret, String... kv) {
        JsonObject r = new JsonObject();
        r.addProperty("ret", ret);
        JsonObject dic = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) dic.addProperty(kv[i], kv[i + 1]);
        r.add("retdic", dic);
        return r;
    }
}
