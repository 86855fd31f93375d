/*
 * Covers device-facing actions: speech input into a field, the app locale, a gadget part and
 * analytics logs, enterprise sign-in and sign-out, the device id, and strokes and damage marks
 * drawn over an image. Each test launches the activity itself, so a test can seed the CommSettings
 * preferences first, as aSavedLocaleTranslatesTheFirstPage does. Helpers look parts up by name,
 * read lblOut and open CommSettings, where the actions leave their results. The drawing tests send
 * raw touch events to the surface found over Image_0. They then read the stored rows back through
 * DbManager.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import model.JsonObject;
import model.StringValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 37-43: speech into a field, app locale, gadget and logs, enterprise sign-in, device id, drawing on an image. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/services/device")
public class DeviceServicesTest {
    /**
     * The server is per test; activity is assigned inside each test because launching is part of
     * what some tests set up.
     */
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void startServer() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/services/device");
        // RECORD_AUDIO is granted on the application in setup, before any test launches the
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The generic return lets a caller choose the view type, as in this.<MobEditText>part(...). A
     * wrong choice fails with a ClassCastException at the call site, not here.
     */
    private <T extends View> T part(String name) {
        return activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
    }

    private String out() {
        // Reads the text of lblOut's inner textView; most actions report their branch there.
        return this.<MobLabelView>part("lblOut").textView.getText().toString();
    }

    private SharedPreferences comm() {
        // Mode 0 is MODE_PRIVATE. The tests show the locale, the sign-in token, its expiry and the
        // device ids all kept in this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CommSettings", 0);
    }

    /** Lets the sign-in worker threads finish and their results reach the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 50 rounds of 100 ms, about five seconds. It returns quietly on timeout, so
        // each caller asserts the state afterwards.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            AppScreen.settle();
        }
    }

    @Test
    public void speechRecognitionPutsTheBestMatchIntoTheField() {
        activity = AppScreen.launch();
        tap("btnSpeak");
        Bundle results = new Bundle();
        ArrayList<String> matches = new ArrayList<>();
        matches.add("hello world");
        matches.add("yellow world");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, matches);
        // The recognizer gets two matches; the field must take the first one, "hello world".
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        AppScreen.settle();
        assertEquals("hello world", this.<MobEditText>part("txtSpeech").getText().toString());
        assertEquals("Heard", out());
    }

    @Test
    public void setAppLocaleTranslatesLaterTexts() {
        activity = AppScreen.launch();
        // The language code is set on the inner EditText directly rather than typed.
        this.<MobEditText>part("txtLang").editText.setText("de");
        tap("btnLocale");
        assertEquals("Hallo", out());
        // Besides translating the next text, the action keeps the locale in CommSettings under
        // projectlocale.
        assertEquals("de", comm().getString("projectlocale", ""));
    }

    @Test
    public void aSavedLocaleTranslatesTheFirstPage() {
        // commit writes synchronously, so the saved locale is in place before the first page is
        // built.
        comm().edit().putString("projectlocale", "de").commit();
        activity = AppScreen.launch();
        assertEquals("Bereit", out());
    }

    @Test
    public void gadgetShowsItsPageAndTakesActionsByNameAndLogsReachAnalytics() {
        activity = AppScreen.launch();
        View gadget = part("lblGadget");
        // The gadget part starts hidden; btnShow and btnHide toggle what isShown reports.
        assertFalse(gadget.isShown());
        tap("btnShow");
        assertTrue(gadget.isShown());
        tap("btnGadgetSet");
        // lblGadget is looked up again by name and must read "Changed" after btnGadgetSet.
        assertEquals("Changed", this.<MobLabelView>part("lblGadget").textView.getText().toString());
        tap("btnHide");
        assertFalse(gadget.isShown());
        tap("btnLogStart");
        tap("btnLogStop");
        assertEquals("Logged", out());
        // The check searches Robolectric's captured log for tag FirebaseAnalytics for a message
        // holding both module_visit and home##.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("module_visit") && l.msg.contains("home##")));
    }

    @Test
    public void enterpriseSignInStoresTheTokenKeepsItWhileValidAndSignOutRemovesTheAccount() throws Exception {
        activity = AppScreen.launch();
        // ssoEnable is already "true" right after launch, before any sign-in button is tapped.
        assertEquals("true", comm().getString("ssoEnable", ""));
        tap("btnToken");
        waitFor(() -> out().equals("SignedIn"));
        assertEquals("SignedIn", out());
        String token = comm().getString("__ACCESS_TOKEN__", null);
        // The stored expiry must lie after the current time, so the token counts as still valid
        // for the second tap.
        assertTrue(comm().getLong("__ACCESS_TOKEN_EXPIRES__", 0) > System.currentTimeMillis());
        assertEquals("user@localhost", activity.getSharedPreferences("msal_account", 0).getString("upn", null));
        tap("btnToken");
        // A fixed 300 ms wait replaces waitFor here, because the output does not change when a
        // valid token is kept.
        Thread.sleep(300);
        AppScreen.settle();
        assertEquals(token, comm().getString("__ACCESS_TOKEN__", null));
        tap("btnSignOut");
        waitFor(() -> out().equals("SignedOut"));
        assertEquals("SignedOut", out());
        // Signing out clears the upn that sign-in wrote into the msal_account preferences.
        assertNull(activity.getSharedPreferences("msal_account", 0).getString("upn", null));
    }

    @Test
    public void generateDeviceIdWritesTheAndroidId() {
        activity = AppScreen.launch();
        // did is already written at launch; androidid must get the same value once btnDevice runs.
        assertEquals("5a1e7c0de1d2e3f4", comm().getString("did", ""));
        // androidid is removed first so that the value btnDevice writes can be seen.
        comm().edit().remove("androidid").commit();
        tap("btnDevice");
        assertEquals("Device", out());
        assertEquals("5a1e7c0de1d2e3f4", comm().getString("androidid", ""));
    }

    @Test
    public void mistakesTheActionsCheckRunTheirErrorActions() {
        activity = AppScreen.launch();
        tap("btnSpeakBad");
        // Each bad input runs the action's error list, which reports on lblOut: no target field,
        // an unsupported locale, then a log stop with no log started.
        assertEquals("NoField", out());
        this.<MobEditText>part("txtLang").editText.setText("fr");
        tap("btnLocale");
        assertEquals("NoLocale", out());
        // The rejected "fr" leaves projectlocale unset, so the null default comes back.
        assertNull(comm().getString("projectlocale", null));
        tap("btnLogStop");
        assertEquals("NoLog", out());
    }

    /** The drawing surface MobImageView adds over Image_0 on the drawing and damage pages. */
    private View paper() {
        // The surface is taken as the last child of the image's container.
        MobImageView image = part("Image_0");
        return image.container.getChildAt(image.container.getChildCount() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same moment and metaState is 0; three calls make a
        // down, move, up stroke.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void strokesAndDamageMarksOnTheImageAreSavedToTheirTables() {
        activity = AppScreen.launch();
        tap("btnDraw");
        View paper = paper();
        touch(paper, MotionEvent.ACTION_DOWN, 10, 10);
        touch(paper, MotionEvent.ACTION_MOVE, 40, 30);
        touch(paper, MotionEvent.ACTION_UP, 60, 50);
        // The cursor is closed by try-with-resources; the stroke row is found by formid C1.
        try (Cursor strokes = DbManager.getInstance().query("local_paper_data", new String[]{"pageid", "strokes"}, "formid=?", new String[]{"C1"}, null, null, null)) {
            assertTrue(strokes.moveToFirst());
            assertEquals("page_43929", strokes.getString(0));
            // Strokes are kept as JSON text, and the middle point appears as x 40, y 30 followed
            // by further fields.
            assertTrue(strokes.getString(1).contains("{\"x\":40,\"y\":30,"));
        }

        tap("btnMarks");
        // The surface is fetched again because the marks page brings its own surface over Image_0.
        paper = paper();
        touch(paper, MotionEvent.ACTION_DOWN, 70, 90);
        touch(paper, MotionEvent.ACTION_UP, 70, 90);
        AppScreen.settle();
        try (Cursor marks = DbManager.getInstance().query("local_damage_detail", new String[]{"num", "x0060", "x0070"}, "caseid=?", new String[]{"C1"}, null, null, null)) {
            // A single tap at (70, 90) makes one mark numbered 1. x0060 holds its point as JSON
            // and x0070 holds the marks page's id.
            assertEquals(1, marks.getCount());
            marks.moveToFirst();
            assertEquals(1, marks.getInt(0));
            assertTrue(marks.getString(1).contains("\"x\":70"));
            assertEquals("page_43875", marks.getString(2));
        }
    }

    @Test
    public void savedStrokesAndMarksAreShownWhenTheirPageOpens() {
        activity = AppScreen.launch();
        // The saved stroke and mark rows are inserted before their pages open, so they are loaded
        // when each page is shown.
        JsonObject strokes = new JsonObject();
        strokes.put("formid", new StringValue("C1"));
        strokes.put("pageid", new StringValue("page_43929"));
        strokes.put("strokes", new StringValue("{\"strokes\":[{\"eachPoints\":[{\"x\":10,\"y\":10},{\"x\":40,\"y\":30},{\"x\":60,\"y\":50}]}]}"));
        DbManager.getInstance().insertRecord("local_paper_data", strokes);
        JsonObject mark = new JsonObject();
        mark.put("caseid", new StringValue("C1"));
        mark.put("num", new StringValue("2"));
        // The saved mark is number 2 at (70.0, 90.0) on page_43875.
        mark.put("x0060", new StringValue("{\"x\":70.0,\"y\":90.0,\"pressure\":0.0}"));
        mark.put("x0070", new StringValue("page_43875"));
        DbManager.getInstance().insertRecord("local_damage_detail", mark);

        tap("btnDraw");
        // The private field allStrokes is read by reflection: one stroke of three points must be
        // loaded from the saved JSON.
        List<?> drawn = ReflectionHelpers.getField(paper(), "allStrokes");
        assertEquals(1, drawn.size());
        assertEquals(3, ((List<?>) drawn.get(0)).size());

        tap("btnMarks");
        // Marks show as TextView children of the surface; child 0 is the loaded mark, labelled "2"
        // and placed at x 70.
        TextView label = (TextView) ((ViewGroup) paper()).getChildAt(0);
        assertEquals("2", label.getText().toString());
        assertEquals(70f, label.getX(), 0);
        // a new mark is numbered after the loaded ones
        touch(paper(), MotionEvent.ACTION_DOWN, 150, 60);
        touch(paper(), MotionEvent.ACTION_UP, 150, 60);
        // The new mark is child 1; with the loaded mark numbered 2 it must read "3".
        assertEquals("3", ((TextView) ((ViewGroup) paper()).getChildAt(1)).getText().toString());
    }
}
