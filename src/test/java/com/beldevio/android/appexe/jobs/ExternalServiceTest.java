/*
 * Checks OAuth sign-in for service Ext as it happens after launch. Both tests first wait for the
 * sign-in dialog to appear on its own. The test then either completes the sign-in through the
 * dialog's WebView or presses the dialog's back button. waitFor polls with real sleeps while
 * idling the main looper, because the app and the server answer on other threads. On success the
 * test checks the rows on screen, the stored access token and the server's comm_extauth record.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 18, OAuth for an external data service: the RemoteTableView of service "Ext" (auth_type custom) has no code or
 * token yet, so its select waits while the app asks the server to authenticate, opens the provider's sign-in page and
 * takes the code from the redirect; the queued select is then re-sent with the code and the server's rows and access
 * token come back.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(ExternalServiceTest.DEFINITION)
public class ExternalServiceTest {
    /**
     * One constant feeds both the runner annotation and startServer, so the app definition and the
     * server's definition stay the same folder.
     */
    static final String DEFINITION = "src/test/resources/definitions/server/oauth";
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(DEFINITION);
        activity = AppScreen.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 rounds, each sleeping 50 ms and advancing the main looper by 100 ms.
        // Unlike a silent wait, it asserts at the end, so a timeout fails the test here.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean shows(View view, String text) {
        // Searches depth first for a TextView whose whole text equals the given one.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Plays the device's browser on the sign-in page: the provider redirects to the app's callback, which fails to load. */
    private static void signIn(Dialog dialog) throws Exception {
        WebView page = dialog.findViewById(R.id.sys_wb);
        // The sign-in URL is the one last loaded into the dialog's sys_wb WebView; it is fetched
        // over a real HTTP connection.
        HttpURLConnection provider = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // The redirect is not followed, so the provider's Location header, the app's callback with
        // the code, can be read.
        provider.setInstanceFollowRedirects(false);
        String callback = provider.getHeaderField("Location");
        // The callback is reported as the failing URL of an unsupported-scheme error, as a WebView
        // does when it cannot load the app's scheme.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported scheme", callback);
    }

    @Test
    public void theSignInCodeLetsTheQueuedSelectThroughAndBringsAnAccessToken() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        signIn(ShadowDialog.getLatestDialog());
        View root = activity.getWindow().getDecorView();
        waitFor(() -> shows(root, "north"));
        // The access token is stored under the service name Ext; an empty string would mean none
        // came back.
        String token = activity.getSharedPreferences("ext_service_accesstoken", 0).getString("Ext", "");
        // On the server, a comm_extauth row for Ext must hold this token with code NULL, so the
        // code is no longer kept once it has been used.
        assertEquals(1, AppScreen.rowCount(server, "SELECT 1 FROM comm_extauth WHERE servicename='Ext' AND access_token=? AND code IS NULL", token));
    }

    @Test
    public void backOnTheSignInPageDropsTheQueuedSelect() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // sys_btn is the dialog's back button; pressing it must close the dialog.
        dialog.findViewById(R.id.sys_btn).performClick();
        AppScreen.settle();
        assertFalse(dialog.isShowing());
        // The default is true, so this passes only if false was stored for Ext, which drops the
        // queued request.
        assertFalse(activity.getSharedPreferences("ext_service_request", 0).getBoolean("Ext", true));
        assertFalse(shows(activity.getWindow().getDecorView(), "north"));
        // The "notused" default coming back shows that no token was ever stored.
        assertEquals("notused", activity.getSharedPreferences("ext_service_accesstoken", 0).getString("Ext", "notused"));
    }
}
