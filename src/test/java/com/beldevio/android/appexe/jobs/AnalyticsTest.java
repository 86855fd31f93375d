/*
 * Runs the analytics report actions against a CommServer serving a definition set up in builder
 * mode. One test waits until a report row lands in page data. Another checks that the download
 * action starts an intent for the browser package and that the address it carries serves the
 * report rows. The last turns builder mode off and expects the error path, with no page data
 * written.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 39 (server part), LogsAnalyticsAction: the app runs in builder mode (config projectbuilder + availableScreens),
 * the mode the code offers the reports in. GetAnalyticsReport posts the report request to llcommpost and puts the rows
 * into the page; GenerateAnalyticsReport opens the report's download address in Chrome.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(AnalyticsTest.DEFINITION)
public class AnalyticsTest {
    static final String DEFINITION = "src/test/resources/definitions/server/analytics";
    private CommServer server;
    private AppExeMain activity;
    /**
     * The window's decor view, searched for the page's buttons by view id.
     */
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(DEFINITION);
        activity = AppScreen.launch();
        root = activity.getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads the page data of whichever page is current, as text, or null when the key is absent.
     */
    private String pageValue(String key) {
        Object v = PageUtils.getCurrentPage().getPageData().get(key);
        return v == null ? null : v.toString();
    }

    @Test
    public void getAnalyticsReportPutsTheReportRowsIntoThePage() throws Exception {
        // Waits until views reads 5, then checks the page column of the same report row.
        tapUntil(root, "btnReport", () -> "5".equals(pageValue("views")));
        assertEquals("shop", pageValue("page"));
    }

    @Test
    public void generateAnalyticsReportOpensTheReportDownloadInChrome() throws Exception {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        // The intent is expected to name this package, so the test installs a package under that
        // name first.
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        // Set up before the click so the HTTPS download later in this test can be fetched from the
        // server on that port.
        AppScreen.trustHttps(server, 8443);
        root.findViewById(PageUtils.getViewId("btnDownload")).performClick();
        // Robolectric records the started intent instead of launching it, so its package and data
        // can be read here.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", browser.getPackage());
        // Chrome fetches the address; it trusts the stand-in's certificate
        HttpsURLConnection download = (HttpsURLConnection) new URL(browser.getDataString()).openConnection();
        try (InputStream in = download.getInputStream()) {
            // The response nests the rows under retdic.rows; both rows are joined into one string
            // so a single assertion checks their order and values.
            JSONArray rows = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("retdic").getJSONArray("rows");
            assertEquals("home 12, shop 5", rows.getJSONObject(0).getString("page") + " " + rows.getJSONObject(0).getString("views")
                    + ", " + rows.getJSONObject(1).getString("page") + " " + rows.getJSONObject(1).getString("views"));
        }
    }

    /** The reports are offered only in builder mode: outside it the action fails at once and asks the server nothing. */
    @Test
    public void outsideBuilderModeTheReportRunsTheErrorActions() throws Exception {
        // Switched off after launch, just before the tap, so only the report action sees the
        // change.
        AppMgr.getInstance().builderMode = 0;
        tapUntil(root, "btnReport", () -> "no-report".equals(label("lblOut")));
        // views staying unset shows that no report rows reached the page.
        assertNull(pageValue("views"));
    }
}
