/*
 * Stand-in for the outside handwriting recognition service that CanvasView.RecognitionTask posts strokes to
 * (POST …/iLaboRecognition?filter=<options JSON>&addr_flag=1); no served package recognises handwriting.
 * A small loopback server on a plain socket (the code sends the filter JSON unencoded in the query, which the
 * JDK's HTTP server refuses). It reads the strokes of the body (filter.jsondata.oldStrokes then newStrokes,
 * each a list of {x, y, press} points) and reads one digit per stroke from its shape:
 *   - a stroke at least three times as tall as it is wide (near-vertical line) → "1";
 *   - a stroke whose end comes back within a quarter of its size to its start (closed loop) → "0".
 * It answers {"retDic":{"Result":text,"ResultArray":[text]}}, or HTTP 422 with {"retDic":{"Error":…}} when a
 * stroke fits neither rule.
 *
 * Run: java -cp <classes and gson> recognition.RecognitionServer [port]
 */
package recognition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class RecognitionServer {
    private final ServerSocket socket;
    private final AtomicInteger answered = new AtomicInteger();

    public RecognitionServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        new RecognitionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091).start();
    }

    public void start() {
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (IOException | RuntimeException e) {
                    // closed by stop(), the client went away, or a body that is no recognition request
                }
            }
        }, "recognition");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** How many requests have been answered so far. */
    public int answered() {
        return answered.get();
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        in.readLine(); // request line: POST /…/iLaboRecognition?filter=…&addr_flag=1 HTTP/1.1
        int length = 0;
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        char[] body = new char[length];
        for (int n = 0; n < length; ) n += in.read(body, n, length - n);
        JsonObject strokes = JsonParser.parseString(new String(body)).getAsJsonObject().getAsJsonObject("jsondata");
        StringBuilder text = new StringBuilder();
        String error = null;
        for (String list : new String[]{"oldStrokes", "newStrokes"}) {
            for (JsonElement stroke : strokes.getAsJsonArray(list)) {
                String digit = digit(stroke.getAsJsonArray());
                if (digit == null && error == null) error = "stroke " + (text.length() + 1) + " not recognised";
                text.append(digit == null ? "" : digit);
            }
        }
        JsonObject retDic = new JsonObject();
        if (error == null) {
            JsonArray candidates = new JsonArray();
            candidates.add(text.toString());
            retDic.addProperty("Result", text.toString());
            retDic.add("ResultArray", candidates);
        } else {
            retDic.addProperty("Error", error);
        }
        JsonObject reply = new JsonObject();
        reply.add("retDic", retDic);
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream os = client.getOutputStream();
        os.write(((error == null ? "HTTP/1.1 200 OK" : "HTTP/1.1 422 Unprocessable Entity")
                + "\r\nContent-Type: application/json\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        os.write(out);
        os.flush();
        answered.incrementAndGet();
    }

    /** "1" for a near-vertical line, "0" for a closed loop, null otherwise. */
    private static String digit(JsonArray points) {
        if (points.size() == 0) return null;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (JsonElement p : points) {
            float x = p.getAsJsonObject().get("x").getAsFloat(), y = p.getAsJsonObject().get("y").getAsFloat();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        float w = maxX - minX, h = maxY - minY;
        JsonObject first = points.get(0).getAsJsonObject(), last = points.get(points.size() - 1).getAsJsonObject();
        double gap = Math.hypot(last.get("x").getAsFloat() - first.get("x").getAsFloat(), last.get("y").getAsFloat() - first.get("y").getAsFloat());
        if (h > 0 && w * 3 <= h) return "1";
        if (Math.max(w, h) > 0 && gap * 4 <= Math.max(w, h)) return "0";
        return null;
    }
}
