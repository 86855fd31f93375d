/*
 * Exercises app boot under Robolectric. The first test launches through the shared launch helper.
 * It checks that the first page shows its label and button, and that CommSettings holds the
 * project id, base URL and a device key the server has registered. The other two tests make the
 * device look rooted or set to manual time, then build the main activity directly and settle the
 * looper. They look for the warning dialogs, using timeWarning to pick out the showing
 * time-mismatch dialog. Each test gets its own server, stopped afterwards.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 1, boot: from the launcher, the shipped definition's first page shows its parts and the settings are written;
 * a rooted device or one without automatic time gets its warning.
 */
@RunWith(AppDefinitionRunner.class)
public class BootTest {
    private CommServer server;

    @Before
    public void startServer() throws Exception {
        // The server starts with an empty definition path; this class has no Definition
        // annotation, so boot works from the definition the app ships.
        server = AppScreen.startServer("");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void shippedDefinitionShowsItsFirstPage() throws Exception {
        AppExeMain activity = AppScreen.launch();
        View root = activity.getWindow().getDecorView();
        MobLabelView label = root.findViewById(PageUtils.getViewId("lblHello"));
        MobButton button = root.findViewById(PageUtils.getViewId("btnGo"));
        assertTrue(label.isShown());
        assertTrue(button.isShown());
        assertEquals("Press", button.getText().toString());
        SharedPreferences comm = activity.getSharedPreferences("CommSettings", 0);
        assertEquals("1", comm.getString("projectid", ""));
        assertEquals("http://127.0.0.1", comm.getString("BaseURL", ""));
        // The device key must be non-empty and appear exactly once in comm_devices. So boot must
        // both store it locally and register it with the server.
        assertFalse(comm.getString("ak", "").isEmpty());
        assertEquals(1, server.query("SELECT ak FROM comm_devices WHERE ak=?", comm.getString("ak", "")).size());
        // A normal boot raises no dialog at all, which also shows that neither the root check nor
        // the time check fired.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aDeviceWithTestKeysAndManualTimeGetsTheRootAndTimeWarnings() {
        // Build.TAGS set to test-keys is what makes the device count as rooted here. The static
        // field is set before the activity is built, so the boot check sees it.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0b5e55ed");
        // AUTO_TIME 0 means the clock is set by hand, the condition for the time-mismatch warning.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        // The activity is built only after the settings are changed, so boot reads the altered
        // values.
        AppExeMain activity = Robolectric.buildActivity(AppExeMain.class).setup().get();
        AppScreen.settle();
        // The root warning is an AlertDialog and must be the first dialog shown. The time warning
        // is a custom dialog, found by the text in its txt_msg view.
        assertEquals("The app dosen't support rooted device.", shadowOf(ShadowAlertDialog.getShownDialogs().get(0)).getTitle().toString());
        String timeWarning = activity.getString(R.string.time_mismatch_alert_msg);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.txt_msg) != null
                && timeWarning.equals(((TextView) d.findViewById(R.id.txt_msg)).getText().toString())));
    }

    @Test
    public void theTimeWarningOpensTheDateSettingsAndComesBackUntilAutomaticTimeIsOn() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "71e0ff5e7");
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        AppExeMain activity = Robolectric.buildActivity(AppExeMain.class).setup().get();
        AppScreen.settle();
        // The loop runs two rounds. With manual at 1, the user comes back with automatic time
        // still off, and the warning must return. With manual at 0, both settings are on, and no
        // warning may remain.
        for (int manual = 1; manual >= 0; manual--) {
            android.app.Dialog warning = timeWarning(activity);
            // Pressing yes must close the warning and start the date settings screen for a result.
            warning.findViewById(R.id.btn_yes).performClick();
            AppScreen.settle();
            assertEquals(null, timeWarning(activity));
            android.content.Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_DATE_SETTINGS, settings.getAction());
            // The user leaves the date settings with automatic time still off, then with it on.
            Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1 - manual);
            // AUTO_TIME_ZONE takes the same 1 - manual value as AUTO_TIME, so both settings are
            // off in the first round and both are on in the second.
            Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1 - manual);
            // The result code is RESULT_CANCELED, as when the user backs out of settings. The test
            // expects the app to check again whatever the code.
            shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
            AppScreen.settle();
            assertEquals(manual == 1, timeWarning(activity) != null);
        }
    }

    /**
     * Returns the first dialog that is still showing and whose txt_msg holds the time-mismatch
     * text, or null. The isShowing filter matters because getShownDialogs also lists dialogs
     * already dismissed.
     */
    private static android.app.Dialog timeWarning(AppExeMain activity) {
        String text = activity.getString(R.string.time_mismatch_alert_msg);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.txt_msg) != null
                && text.equals(((TextView) d.findViewById(R.id.txt_msg)).getText().toString())).findFirst().orElse(null);
    }
}
