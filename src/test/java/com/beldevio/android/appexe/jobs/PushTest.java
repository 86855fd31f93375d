/*
 * Runs the push path of the app against a server started fresh for each test from the push
 * definition folder. Each test hands an intent straight to MyFirebaseMessagingService through
 * Robolectric's service controller instead of waiting for real delivery. It then checks what the
 * service left behind: a notification in the shadow NotificationManager, a row in the server's
 * comm_pns table, or the label text written by the actions a notification tap runs. The server is
 * started before each test body launches the app and is stopped after every test.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.service.MyFirebaseMessagingService;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 36, push: a new token is registered with the server; a message handed to the messaging service shows a
 * notification; tapping it runs the config's pnEvents actions.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/services/push")
public class PushTest {
    private CommServer server;

    @Before
    public void startServer() throws Exception {
        // Started in @Before so that the app launched inside each test finds a server to reach.
        server = AppScreen.startServer("src/test/resources/definitions/services/push");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void messageShowsNotificationAndTapRunsNotificationActions() throws Exception {
        // The activity is launched first because the notification tap later is delivered to this
        // same activity's onNewIntent.
        AppExeMain activity = AppScreen.launch();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "sender");
        message.putExtra("title", "Payroll");
        message.putExtra("body", "Your slip is ready");
        // The RECEIVE intent with its extras is handled as an incoming data message, and the test
        // expects the title and body extras to become the notification's title and text.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the fixed id 1410 under which the service posts; if nothing was posted
        // under that id this is null and the next line fails with NullPointerException.
        Notification notification = shadowOf(manager).getNotification(1410);
        assertEquals("Payroll", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your slip is ready", notification.extras.getString(Notification.EXTRA_TEXT));

        // The content PendingIntent's saved intent is what a tap would send; the NotificationCheck
        // flag, read with false as default, must be set for the app to treat it as a notification
        // tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("NotificationCheck", false));
        // Delivered as a new intent to the running activity rather than as a fresh start; settle
        // lets the pnEvents actions finish before lblMsg is read.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tap);
        AppScreen.settle();
        MobLabelView label = activity.findViewById(PageUtils.getViewId("lblMsg"));
        assertEquals("Opened", label.textView.getText().toString());
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServerForThisDeviceAndProject() throws Exception {
        AppExeMain activity = AppScreen.launch();
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-77");
        Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 1);
        // The project id stored in CommSettings, or an empty string when it is missing, is the
        // value the registered row must carry.
        String project = activity.getSharedPreferences("CommSettings", 0).getString("projectid", "");
        // Registration reaches the server asynchronously, so this polls up to 50 times with 100 ms
        // sleeps (about 5 s), settling the main looper each round so reply callbacks run. The loop
        // stops as soon as a row appears, and the assert below then requires exactly one row, so a
        // duplicate registration would fail.
        for (int i = 0; i < 50 && AppScreen.rowCount(server, "SELECT 1 FROM comm_pns WHERE clientid='fcm-77' AND projectid=?", project) == 0; i++) {
            Thread.sleep(100);
            AppScreen.settle();
        }
        assertEquals(1, AppScreen.rowCount(server, "SELECT 1 FROM comm_pns WHERE clientid='fcm-77' AND projectid=?", project));
    }

    @Test
    public void messageWithoutTitleShowsNoNotification() {
        // No activity is launched and the message has no title extra, so the service must post
        // nothing and the manager must hold zero notifications.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("body", "Your slip is ready");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
