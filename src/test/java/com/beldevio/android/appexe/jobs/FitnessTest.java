/*
 * Tests DbAction imports into the local activitydata table from two sources: readings inserted
 * through the Fitness history client, and a btnGarmin link flow served by the comm server. start
 * trusts the server over https on port 443 and grants ACTIVITY_RECOGNITION before launch. record
 * writes readings, row reads the single imported row, and linkGarminAs plays the browser's part in
 * the link dialog's WebView before waiting for "Imported".
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import commserver.CommServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 34: DbAction SetDeviceDatatoDB imports fitness activities into table activitydata, from Google Fit's history
 * (the Fit stand-in) or from Garmin through the server's Garmin link (the comm server stand-in, which the app reaches
 * over https at its BaseURL's host; the device trusts the stand-in's certificate).
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(FitnessTest.DEFINITION)
public class FitnessTest {
    /**
     * One constant feeds both the runner annotation and startServer, so the server and the app
     * load the same definition.
     */
    static final String DEFINITION = "src/test/resources/definitions/device/fitness";
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(DEFINITION);
        AppScreen.trustHttps(server, 443);
        // Granted before launch so the app has the permission from its first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        activity = AppScreen.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String out() {
        return label("lblOut");
    }

    /** The single row of activitydata: activity, activitydate, speed, activityduration, caloriesburnt, stepswalked, distance. */
    private String[] row() {
        try (Cursor c = DbManager.getInstance().query("activitydata", new String[] {"activity", "activitydate", "speed",
                "activityduration", "caloriesburnt", "stepswalked", "distance"}, null, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String[] row = new String[7];
            for (int i = 0; i < 7; i++) row[i] = c.getString(i);
            return row;
        }
    }

    /** A reading of a Fitbit band, recorded into the Fit history. */
    private void record(DataType type, long from, long to, Field field, Number value) {
        // A raw data source with a fixed app package name and the given data type; the readings
        // below are attributed to it.
        DataSource band = new DataSource.Builder().setAppPackageName("com.fitbit.FitbitMobile").setDataType(type)
                .setType(DataSource.TYPE_RAW).build();
        // from and to are epoch seconds.
        DataPoint.Builder point = DataPoint.builder(band).setTimeInterval(from, to, TimeUnit.SECONDS);
        // Integers are set as int fields (steps 400, activity 7); any other Number is set as a
        // float (distance 250f).
        if (value instanceof Integer) point.setField(field, value.intValue());
        else point.setField(field, value.floatValue());
        Fitness.getHistoryClient(activity, GoogleSignIn.getAccountForExtension(activity, FitnessOptions.builder().build()))
                .insertData(DataSet.builder(band).add(point.build()).build());
    }

    @Test
    public void aWalkInTheFitHistoryIsImportedWithItsStepsDistanceAndSpeed() {
        // Two hours back, so every reading lies in the past.
        long start = System.currentTimeMillis() / 1000 - 7200;
        // A 600-second segment with activity value 7, which the test expects to be imported as
        // "Walking".
        record(DataType.TYPE_ACTIVITY_SEGMENT, start, start + 600, Field.FIELD_ACTIVITY, 7);
        record(DataType.TYPE_STEP_COUNT_DELTA, start, start + 300, Field.FIELD_STEPS, 400);
        record(DataType.TYPE_STEP_COUNT_DELTA, start + 300, start + 600, Field.FIELD_STEPS, 380);
        record(DataType.TYPE_DISTANCE_DELTA, start, start + 300, Field.FIELD_DISTANCE, 250f);
        record(DataType.TYPE_DISTANCE_DELTA, start + 300, start + 600, Field.FIELD_DISTANCE, 240f);
        tap("btnFit");
        assertEquals("Imported", out());
        String[] row = row();
        assertEquals("Walking", row[0]);
        assertEquals(DateFormat.format("yyyy-MM-dd HH:mm:ss", (start + 600) * 1000).toString(), row[1]);
        // The steps add to 400 + 380 = 780 and the distances to 250 + 240 = 490 m. The expected
        // speed is 490 m / 600 s × 3.6 ≈ 2.94 km/h, the duration is 600 s = "10.0" minutes, and
        // the date is the segment's end.
        assertEquals(490 / 600.0 * 3.6, Double.parseDouble(row[2]), 0.001);
        assertEquals("10.0", row[3]);
        assertEquals("780", row[5]);
        assertEquals(490, Double.parseDouble(row[6]), 0);
        // A ride later on, with a distance and no steps, is dated by its own end.
        record(DataType.TYPE_ACTIVITY_SEGMENT, start + 1800, start + 2400, Field.FIELD_ACTIVITY, 1);
        // A 1800 to 2400 ride with value 1 and only a distance reading; it is expected as
        // "Cycling" dated start + 2400.
        record(DataType.TYPE_DISTANCE_DELTA, start + 1800, start + 2400, Field.FIELD_DISTANCE, 3000f);
        tap("btnFit");
        try (Cursor c = DbManager.getInstance().query("activitydata", new String[] {"activitydate"}, "activity=?",
                new String[] {"Cycling"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(DateFormat.format("yyyy-MM-dd HH:mm:ss", (start + 2400) * 1000).toString(), c.getString(0));
        }
    }

    @Test
    public void garminActivitiesSinceTheStartAreImportedOnceTheUserConfirmsTheLink() throws Exception {
        // The user signs in to Garmin Connect as "walker" and confirms; the page sends the browser back to the app.
        linkGarminAs("walker");
        String[] row = row();
        assertEquals("Walking", row[0]);
        assertEquals(DateFormat.format("yyyy-MM-dd HH:mm:ss", 1767261600000L).toString(), row[1]);
        // The expected 4.8 km/h matches 2400 m over 30 minutes, the same distance-over-duration
        // rule as the history import.
        assertEquals(4.8, Double.parseDouble(row[2]), 0);
        assertEquals("30.0", row[3]);
        assertEquals("120", row[4]);
        assertEquals("3000", row[5]);
        assertEquals(2400, Double.parseDouble(row[6]), 0);
    }

    /** Taps the Garmin button, confirms the link as the given Garmin Connect user and waits for the import. */
    private void linkGarminAs(String account) throws Exception {
        // tapUntil is given the condition that a dialog exists, so the link dialog holding the
        // WebView is open before the page is read.
        tapUntil(activity.getWindow().getDecorView(), "btnGarmin", () -> ShadowDialog.getLatestDialog() != null);
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String confirm = shadowOf(page).getLastLoadedUrl();
        // The WebView must have been pointed at the comm server's confirm page carrying an
        // oauth_token.
        assertTrue(confirm, confirm.startsWith("http://127.0.0.1:8080/garmin/oauthConfirm?oauth_token="));
        // The test fetches the confirm URL itself with the account added, without following
        // redirects, so that the redirect target can be read from Location.
        HttpURLConnection browser = (HttpURLConnection) new URL(confirm + "&account=" + account).openConnection();
        browser.setInstanceFollowRedirects(false);
        // The redirect target is handed to the WebView's client as if the page had finished
        // loading there, which is how the app learns the link was confirmed.
        shadowOf(page).getWebViewClient().onPageFinished(page, browser.getHeaderField("Location"));
        // Polls for up to about 5 s (50 × 100 ms), settling the app each time, because the import
        // finishes asynchronously.
        for (int i = 0; i < 50 && !out().equals("Imported"); i++) {
            AppScreen.settle();
            Thread.sleep(100);
        }
        assertEquals("Imported", out());
    }

    @Test
    public void everyGarminActivitySinceTheStartIsImportedNotOnlyTheLastOfItsType() throws Exception {
        // The user "hiker" has two walks since the start.
        linkGarminAs("hiker");
        // Both of hiker's walks must appear as separate rows.
        try (Cursor c = DbManager.getInstance().query("activitydata", new String[] {"activitydate"}, "activity=?",
                new String[] {"Walking"}, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void aGarminTokenTheServerDoesNotKnowImportsNothing() throws Exception {
        // A stored token the comm server has no user for; commit writes it before btnGarmin reads
        // CommSettings.
        activity.getSharedPreferences("CommSettings", 0).edit().putString("garminUserToken", "forgotten").commit();
        tap("btnGarmin");
        // Polls for up to about 3 s for a toast; the import must end with that toast and leave
        // lblOut empty.
        for (int i = 0; i < 30 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            AppScreen.settle();
        }
        assertEquals("NO user found case", ShadowToast.getTextOfLatestToast());
        assertEquals("", out());
    }

    /**
     * Depth-first; returns the first WebView in child order, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
