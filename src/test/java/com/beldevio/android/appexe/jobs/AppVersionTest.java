/*
 * Checks the start-up version check. Each test starts the server for the shared remote-tables
 * definition and makes the device accept its HTTPS certificate on port 8443. It then serves a
 * version JSON and launches the app. Production version 1.1 must raise a dialog that shows the
 * JSON's message and cannot be cancelled. Version 1.0 must leave no dialog at all. The server is
 * stopped after every test, so each test starts with a new one.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 41, the version check at start-up: the definition's BaseURL names this machine's TLS port, so the app reads
 * https://127.0.0.1:8443/payroll/version.json from the stand-in; the device trusts the stand-in's certificate.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(RemoteTablesTest.DEFINITION)
public class AppVersionTest {
    private CommServer server;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(RemoteTablesTest.DEFINITION);
        // Trust is set before any test launches the app, because launch is when the app requests
        // the version file over HTTPS.
        AppScreen.trustHttps(server, 8443);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialog() throws Exception {
        // The version file is set before launch, because the app reads it during start-up. Here
        // 1.1 is the value that must bring up the update dialog.
        server.setVersionFile("{\"production\":\"1.1\",\"productionurl\":\"https://127.0.0.1:8443/app.apk\",\"productionmessage\":\"Please update\"}");
        AppScreen.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please update", ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
        // The dialog must not be cancelable, so the user cannot dismiss the update prompt with
        // back or a touch outside it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void theSameVersionShowsNoDialog() throws Exception {
        // This JSON matches the newer-version test except that production is 1.0. Only the version
        // number decides whether a dialog appears.
        server.setVersionFile("{\"production\":\"1.0\",\"productionurl\":\"https://127.0.0.1:8443/app.apk\",\"productionmessage\":\"Please update\"}");
        AppScreen.launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
