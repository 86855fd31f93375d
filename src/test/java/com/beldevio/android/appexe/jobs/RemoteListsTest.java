/*
 * Verifies list parts that fill from the server's items table, with a server and activity started
 * fresh for each test from the lists definition. Loads arrive on other threads, so every check
 * goes through waitFor or RemoteTablesTest.tapUntil, which sleep and advance the main looper until
 * an adapter count matches. The parts wrap platform widgets, so find() searches their view trees
 * by class and count() reads the adapter size. The last test follows the download intent the app
 * starts and reads the CSV the server returns over TLS.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.texts;
import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 15, remote lists: RemoteTableViewList, RemoteTableView, remote ComboBox / editable ComboBox / TileList filled from
 * the server's table "items" (item01..item30, qty = id mod 10); ChangeRemoteCondition and RemotedownloadRecords.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(RemoteListsTest.DEFINITION)
public class RemoteListsTest {
    /**
     * Package-visible so that the runner annotation and startServer use the same definition
     * folder.
     */
    static final String DEFINITION = "src/test/resources/definitions/server/lists";
    private CommServer server;
    private AppExeMain activity;
    /**
     * The decor view, so findViewById reaches parts anywhere in the window.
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

    /** Lets replies arrive until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms of real time so network threads can reply, then runs 100 ms of
        // looper time so their posted callbacks are delivered. At most 100 rounds gives about 5 s
        // of wall time before giving up.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition that became true in the last round
        // still passes.
        assertTrue("no reply", done.getAsBoolean());
    }

    private static int count(RecyclerView list) {
        // Returns -1 while no adapter is set, so it can never equal an expected count before the
        // first load.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Depth-first search that returns the first view of the type, checking the view itself before
     * its children; it returns null when there is none, and callers then fail with
     * NullPointerException.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void remoteTableViewListAndRemoteTableViewShowTheServersRows() throws Exception {
        // The list part is looked up by the raw id 255, not by name.
        MobRecycleView list = root.findViewById(255);
        // the plain-HTTP generation fetches once, unpaged, and shows the first 25 of the 30 rows
        waitFor(() -> count(list.recyclerView) == 25);
        assertEquals("item01", texts(list.recyclerView.getChildAt(0)).get(0));

        // The whole current page is searched because RemoteTableView shows its row on another page
        // that the tap opens.
        tapUntil(root, "btnTable", () -> texts(PageUtils.getCurrentPage()).contains("item05"));
        // RemoteTableView shows the first row of its where (qty > 4): name and qty
        assertTrue(texts(PageUtils.getCurrentPage()).contains("5"));
    }

    @Test
    public void remoteCombosAndTilesShowTheServersItems() throws Exception {
        Spinner combo = find(root.findViewById(PageUtils.getViewId("cmbItem")), Spinner.class);
        AutoCompleteTextView editable = find(root.findViewById(PageUtils.getViewId("cmbEdit")), AutoCompleteTextView.class);
        MobTileList tiles = root.findViewById(PageUtils.getViewId("tilItems"));
        RecyclerView tileList = find(tiles, RecyclerView.class);
        // The three parts load independently, so the wait covers all of them, and 30 means every
        // row arrived.
        waitFor(() -> combo.getAdapter() != null && combo.getAdapter().getCount() == 30
                && editable.getAdapter() != null && editable.getAdapter().getCount() == 30 && count(tileList) == 30);
        // Index 1 is item02 because rows arrive in id order starting at item01.
        assertEquals("item02", combo.getAdapter().getItem(1).toString());
        assertEquals("item30", editable.getAdapter().getItem(29).toString());
        assertEquals("item01", texts(tileList.getChildAt(0)).get(0));
        // find returns the first ProgressBar inside the tile part, which must be hidden once the
        // tiles are shown.
        assertTrue("loading overlay still shown", !find(tiles, ProgressBar.class).isShown());
    }

    @Test
    public void changeRemoteConditionReloadsTheListWithTheNewWhere() throws Exception {
        MobRecycleView list = root.findViewById(255);
        // Waiting for the first load makes sure that the later drop to 15 comes from the reload,
        // not from a load still in progress.
        waitFor(() -> count(list.recyclerView) == 25);
        // remotewhere "qty > 4": 15 rows, then resetViewData reloads the list
        tapUntil(root, "btnFilter", () -> count(list.recyclerView) == 15);
        assertEquals("item05", texts(list.recyclerView.getChildAt(0)).get(0));
        // on a TileList the new where goes out in the POST form (dataset encrypted): qty > 8 leaves 3 tiles
        RecyclerView tiles = find(root.findViewById(PageUtils.getViewId("tilItems")), RecyclerView.class);
        // qty > 8 keeps only qty 9, that is ids 9, 19 and 29, so three tiles, the first being
        // item09.
        tapUntil(root, "btnTileFilter", () -> count(tiles) == 3);
        assertEquals("item09", texts(tiles.getChildAt(0)).get(0));
    }

    @Test
    public void remotedownloadRecordsOpensTheServersCsvInTheBrowser() throws Exception {
        // A package named com.android.chrome is installed in the shadow package manager so the app
        // finds it, and the started intent must target that package.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        root.findViewById(PageUtils.getViewId("btnDownload")).performClick();
        // No polling is needed here because the browser intent is started by the click itself.
        AppScreen.settle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", browser.getPackage());

        // the browser's download from the stand-in (TLS, its own certificate trusted here)
        AppScreen.trustHttps(server, 8443);
        HttpsURLConnection download = (HttpsURLConnection) new URL(browser.getDataString()).openConnection();
        assertEquals("attachment; filename=\"items.csv\"", download.getHeaderField("Content-Disposition"));
        // The expected body holds the rows whose qty is 8 or 9 under qty = id mod 10: ids 8, 9,
        // 18, 19, 28 and 29.
        assertEquals("id,name\n8,item08\n9,item09\n18,item18\n19,item19\n28,item28\n29,item29\n",
                new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
