/*
 * Checks the web definition's actions under Robolectric shadows. Covered are the WebView part's
 * loads, the intents for the dialer, browser, share and email, the network check, DownloadManager
 * queuing, and whether a mail app can be resolved. Most actions finish within AppScreen.tap's
 * settle and are read back from the shadow activity's next started intent or from the lblStatus
 * label. The network check answers in real time, so awaitStatus polls instead of relying on a
 * single settle.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 25 and 26: the WebView part, external apps and links, network check, downloads, sharing, email. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/media/web")
public class WebLinksTest {
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/media/web");
        activity = AppScreen.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Looks the part up in the activity's window by its PageUtils view id; the cast to T is
     * unchecked.
     */
    private <T extends View> T part(String name) {
        return activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
    }

    /** Lets the app's background requests answer (real time) until the status is set. */
    private String awaitStatus() throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, for at most about 5 s. Each round runs whatever the
        // replies posted to the main looper. A status still empty after that is returned as is.
        for (int i = 0; i < 50 && status().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return status();
    }

    private String status() {
        return label("lblStatus");
    }

    @Test
    public void webViewShowsUrlHtmlAndLocalFile() {
        MobWebView web = part("web1");
        // The web part loads its configured URL when the page starts, before any tap.
        assertEquals("http://127.0.0.1:8080/help/index.html", shadowOf(web).getLastLoadedUrl());
        tap("btnHtml");
        // The HTML action goes through loadData, so the markup is found in the shadow's last load
        // data rather than in a URL.
        assertEquals("<!DOCTYPE html><html><body>Hi</body></html>", shadowOf(web).getLastLoadData().data);
        tap("btnLocal");
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anAddressWithHtmlInItsPathOpensAsAUrl() throws Exception {
        MobWebView web = part("web1");
        // The path contains html but this is a URL, and it must be loaded as one rather than as
        // markup.
        String address = "http://127.0.0.1:8080/html/help";
        type("txtUrl", address);
        tapUntil(activity.getWindow().getDecorView(), "btnAddress", () -> address.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(address, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void externalAppsOpenTheDialerAndTheBrowser() {
        // The dial action opens the dialer with the number as a tel: URI, without placing a call.
        tap("btnDial");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456789", dial.getDataString());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        // Installing this package is what lets the browse action open the link in it; the next
        // test shows the outcome without it.
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        type("txtUrl", "https://example.org/report");
        tap("btnBrowse");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.android.chrome", view.getPackage());
        assertEquals("https://example.org/report", view.getDataString());
        assertEquals("opened", status());
        // A web link with "tel" in its text is still a web link.
        type("txtUrl", "https://example.org/hotel-rooms");
        tap("btnBrowse");
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/hotel-rooms", view.getDataString());
    }

    @Test
    public void withoutTheBrowserALinkAsksToInstallIt() {
        type("txtUrl", "https://example.org/report");
        tap("btnBrowse");
        assertEquals("nobrowser", status());
        // With the browser package missing, no activity is started, and a dialog asking to install
        // it is shown instead.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void networkAvailableRunsSuccessOrError() throws Exception {
        tap("btnOnline");
        assertEquals("online", awaitStatus());
        ((MobLabelView) part("lblStatus")).textView.setText("");
        tap("btnOffline");
        assertEquals("offline", awaitStatus());
    }

    @Test
    public void downloadFileEnqueuesTheUrlForDownloads() {
        type("txtUrl", "http://127.0.0.1:8080/files/report.pdf");
        tap("btnDownload");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse("https://127.0.0.1:8080/files/report.pdf"), shadowOf(request).getUri());
        // The download's title is the URL's last path segment.
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
    }

    @Test
    public void shareViaSendsThePartText() {
        type("txtShare", "Shared words");
        tap("btnShare");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text typed into the share field is sent as EXTRA_TEXT.
        assertEquals("Shared words", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messageEditorGetsRecipientsSubjectAndBody() {
        type("txtUrl", "a@example.org");
        type("txtShare", "the figures");
        tap("btnMail");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mailto URI carries only the subject and an empty body. The recipients and the body
        // travel as extras.
        assertEquals("mailto:?subject=Report&body=", mail.getDataString());
        // The typed recipient comes first, followed by the one the definition adds; the cc
        // recipient comes from the definition alone.
        assertArrayEquals(new String[] {"a@example.org", "b@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        // The body is the definition's prefix followed by the typed text: "the figures" becomes
        // "See the figures".
        assertEquals("See the figures", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("mailed", status());
    }

    @Test
    public void canSendEmailOnlyWithAMailApp() throws Exception {
        tap("btnCanMail");
        // No activity answers SENDTO with mailto yet, so the check sets nomail.
        assertEquals("nomail", status());
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The filter must carry the DEFAULT category and the mailto scheme so that an implicit
        // SENDTO mailto intent resolves to the added activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        tap("btnCanMail");
        assertEquals("canmail", status());
    }
}
