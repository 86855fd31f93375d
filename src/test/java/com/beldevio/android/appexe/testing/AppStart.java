/*
 * A manual run that shows the app's screens. It starts the CommServer, launches AppExeMain, and
 * replays the steps given in a system property. After the launch and after each step it prints the
 * view tree with part names and saves a PNG. AppScreen holds the helpers the job tests share: the
 * server start and row count, the HTTPS setup, the launch, the looper settle, tapping, typing,
 * reading labels and text, and mapping view ids back to part names. Each tap or type is followed
 * by a settle, so the actions have run before anything is read.
 */
package com.beldevio.android.appexe.testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import commserver.CommServer;

/**
 * The start: the comm server stand-in, then AppExeMain under Robolectric with the app definition folder given by
 * {@code appexe.definition} (the shipped assets when empty). After the start and after each step of
 * {@code appexe.steps} ({@code tap:<part name>} or {@code type:<part name>=<text>}, separated by ';') it prints the
 * screen's view tree and saves a PNG of the screen under target/screens/. Run it with tools/start.sh.
 */
@RunWith(AppDefinitionRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The same property picks the server's seed folder, the part names and, through
        // AppDefinitionRunner, the assets.
        CommServer server = AppScreen.startServer(System.getProperty("appexe.definition", ""));
        try {
            AppExeMain activity = AppScreen.launch();
            Map<Integer, String> names = AppScreen.partNames(System.getProperty("appexe.definition", ""));
            View root = activity.getWindow().getDecorView();
            show(root, names, "start");
            String steps = System.getProperty("appexe.steps", "");
            int n = 0;
            // Steps are split on ';' with blanks skipped: "tap:btnLogin;type:txtUrl=a=b" taps
            // btnLogin and then types "a=b" into txtUrl, because both splits keep everything after
            // the first separator.
            for (String step : steps.split(";")) {
                if (step.isBlank()) continue;
                String[] kv = step.trim().split(":", 2);
                if (kv[0].equals("tap")) {
                    root.findViewById(PageUtils.getViewId(kv[1])).performClick();
                } else if (kv[0].equals("type")) {
                    String[] nt = kv[1].split("=", 2);
                    View part = root.findViewById(PageUtils.getViewId(nt[0]));
                    ((EditText) (part instanceof MobEditText ? ((MobEditText) part).editText : part)).setText(nt[1]);
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
                AppScreen.settle();
                // Shots are numbered step1, step2 and so on, counting only steps that are not
                // blank.
                show(root, names, "step" + (++n));
            }
        } finally {
            server.stop();
        }
    }

    private static void show(View root, Map<Integer, String> names, String label) throws IOException {
        System.out.println("== " + label);
        print(root, names, "");
        // Measured at its current size so that it can be drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The label is the file name, so each run overwrites the previous shots.
        File png = new File("target/screens/" + label + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getPath());
    }

    private static void print(View view, Map<Integer, String> names, String indent) {
        Rect r = new Rect();
        // The bounds are the on-screen visible rectangle; a view that is not visible gets an empty
        // rectangle.
        view.getGlobalVisibleRect(r);
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only views whose id comes from a part name in the definition get a name.
        if (names.containsKey(view.getId())) line.append(" name=").append(names.get(view.getId()));
        if (view instanceof TextView) line.append(" text=\"").append(((TextView) view).getText()).append('"');
        line.append(" bounds=").append(r.toShortString()).append(view.isShown() ? " shown" : " hidden");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses depth-first, indenting each level by two spaces.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), names, indent + "  ");
        }
    }

    /** What the start and the job tests share: the server, letting the app settle, and the parts' names. */
    public static final class AppScreen {
        private AppScreen() {
        }

        /** Starts the comm server stand-in on the plain-HTTP protocol's port, seeded from server.sql in the folder. */
        public static CommServer startServer(String definition) throws Exception {
            // Without a folder the seed comes from stubs/commserver. When server.sql is missing,
            // the server gets null instead of a seed.
            File seed = new File(definition.isEmpty() ? "stubs/commserver" : definition, "server.sql");
            CommServer server = new CommServer(8080, seed.exists() ? new String(java.nio.file.Files.readAllBytes(seed.toPath())) : null);
            server.start();
            return server;
        }

        /** The number of rows a query on the stand-in's own tables gives, for a test that checks what a request did. */
        public static int rowCount(CommServer server, String sql, Object... args) {
            try {
                // Any query failure becomes an AssertionError, so the test fails instead of
                // erroring on a checked exception.
                return server.query(sql, args).size();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Starts the stand-in's TLS listener on the port and lets this device trust its own certificate: the JVM's
         * default trust store (OkHttp) and HttpsURLConnection's default socket factory. Returns that TLS context.
         */
        public static javax.net.ssl.SSLContext trustHttps(CommServer server, int port) throws Exception {
            String keys = "stubs/commserver/commserver.p12";
            // The PKCS12 file serves as the listener's key store and also as the JVM's trust store
            // below; both use the same password.
            server.startHttps(port, keys, "commserver");
            // These properties are JVM-wide and remain set for every later test in the same JVM.
            System.setProperty("javax.net.ssl.trustStore", keys);
            System.setProperty("javax.net.ssl.trustStorePassword", "commserver");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(new File(keys).toPath())) {
                trusted.load(in, "commserver".toCharArray());
            }
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is sent; the null random source selects
            // the default.
            tls.init(null, tmf.getTrustManagers(), null);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            return tls;
        }

        /**
         * Starts the app as an ordinary phone would: the device has its ANDROID_ID and automatic date, time and time
         * zone on (the build runs the app with a phone's command path, which has no su), then the launcher starts.
         */
        public static AppExeMain launch() {
            android.content.ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
            // A fixed ANDROID_ID, so every launch sees the same device id.
            Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "5a1e7c0de1d2e3f4");
            Settings.Global.putInt(settings, Settings.Global.AUTO_TIME, 1);
            Settings.Global.putInt(settings, Settings.Global.AUTO_TIME_ZONE, 1);
            // setup runs the activity through create, start and resume.
            AppExeMain activity = Robolectric.buildActivity(AppExeMain.class).setup().get();
            settle();
            return activity;
        }

        /** Runs the main looper's due work, including the start's delayed page load, and lets replies arrive. */
        public static void settle() {
            // Ten rounds of 500 ms advance the main looper's clock by 5 s, so work delayed by up
            // to 5 s runs. Work that other threads post between rounds runs in a later round.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        }

        /** Taps the part of the current page by its name, then lets the actions run. */
        public static void tap(String part) {
            // Looks the part up in the app's current activity instance rather than in a particular
            // activity held by the test.
            AppExeMain.getInstance().findViewById(PageUtils.getViewId(part)).performClick();
            settle();
        }

        /** Types the text into the TextField part of the current page, then lets its actions run. */
        public static void type(String part, String text) {
            ((MobEditText) AppExeMain.getInstance().findViewById(PageUtils.getViewId(part))).editText.setText(text);
            settle();
        }

        /** The text a Label part of the current page shows. */
        public static String label(String part) {
            // The cast throws when the part is not a MobLabelView.
            return ((com.beldevio.android.appexe.UIParts.MobLabelView) AppExeMain.getInstance().findViewById(PageUtils.getViewId(part))).textView.getText().toString();
        }

        /** The texts of the shown TextViews under a view, in order. */
        public static java.util.List<String> texts(View view) {
            java.util.List<String> out = new java.util.ArrayList<>();
            // Only shown TextViews are collected, in depth-first pre-order; hidden ones and their
            // subtrees add nothing.
            if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
            return out;
        }

        /** Maps each view id the runtime gives a part (PageUtils.getViewId of its name) back to the name. */
        public static Map<Integer, String> partNames(String definition) throws IOException {
            Map<Integer, String> names = new HashMap<>();
            // Without a folder the shipped definition in src/main/assets is read.
            File dir = new File(definition.isEmpty() ? "src/main/assets" : definition);
            // listFiles returns null for a missing or unreadable folder; that case yields an empty
            // map.
            File[] files = dir.listFiles((d, n) -> n.endsWith(".plist"));
            if (files == null) return names;
            for (File f : files) {
                // Captures the string that follows each name key:
                // <key>name</key><string>btnPlay</string> maps getViewId("btnPlay") to btnPlay. A
                // name that appears twice simply maps to the same id again.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<key>name</key>\\s*<string>([^<]*)</string>")
                        .matcher(new String(java.nio.file.Files.readAllBytes(f.toPath())));
                while (m.find()) names.put(PageUtils.getViewId(m.group(1)), m.group(1));
            }
            return names;
        }
    }
}
