/*
 * Drives the server-action buttons of the server definition and checks each result in one of three
 * places: the current page's data map, the server's own tables through CommServer.query, or the
 * app's local SQLite file. Every action completes asynchronously, so tapUntil clicks a part and
 * polls the main looper until a condition holds; it is static and package-visible because other
 * test classes reuse it. Server and activity are started fresh for each test, so rows one test
 * changes never reach another.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 15, remote tables: ComAction RemoteSelect/RemoteNumRecords/RemoteInsert/RemoteUpdate/RemoteDelete on the server's table. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(RemoteTablesTest.DEFINITION)
public class RemoteTablesTest {
    /**
     * Package-visible so that ServerJobsTest runs on the same definition and server data.
     */
    static final String DEFINITION = "src/test/resources/definitions/server";
    private CommServer server;
    private AppExeMain activity;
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

    /** Taps a part, then lets replies arrive until the condition holds. */
    static void tapUntil(View root, String part, BooleanSupplier done) throws InterruptedException {
        // An unknown part name gives a null view and a NullPointerException here.
        root.findViewById(PageUtils.getViewId(part)).performClick();
        // Same wait as in RemoteListsTest: up to 100 rounds of a 50 ms sleep plus 100 ms of looper
        // time, about 5 s of wall time.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("no result after tapping " + part, done.getAsBoolean());
        // Settles once more after the condition holds, so the actions that follow in the same list
        // have run before the caller asserts.
        AppScreen.settle();
    }

    private String pageValue(String key) {
        // Reads the current page's data map; a missing key gives null rather than "null".
        Object v = PageUtils.getCurrentPage().getPageData().get(key);
        return v == null ? null : v.toString();
    }

    /**
     * True when the server query returns any row. Checked exceptions are wrapped in AssertionError
     * so this can be called from BooleanSupplier lambdas, which cannot throw them.
     */
    private boolean rows(String sql) {
        try {
            return !server.query(sql).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The local table's rows as the database file holds them, "name qty" in id order. */
    private String localRows() {
        // Opens the database file read-only on its own connection. The aggregate always yields one
        // row, so with localitems empty the result is null and callers' String.valueOf turns it
        // into "null". With three rows it reads "apple 3,pear 5,fig 4".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("genappdb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT group_concat(name || ' ' || qty) FROM (SELECT name, qty FROM localitems ORDER BY id)", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void remoteSelectAndCountFillThePage() throws Exception {
        // The select fills the page's name and qty keys from the matched server row.
        tapUntil(root, "btnSelect", () -> "pear".equals(pageValue("name")));
        assertEquals("5", pageValue("qty"));
        // The count arrives in the page key __NUMREC__ as the string "2".
        tapUntil(root, "btnCount", () -> "2".equals(pageValue("__NUMREC__")));
    }

    @Test
    public void remoteInsertUpdateDeleteChangeServerRows() throws Exception {
        // Insert, update and delete run in this order against the same server, each waiting for
        // its own row change before the next tap.
        tapUntil(root, "btnInsert", () -> rows("SELECT 1 FROM items WHERE id=3 AND name='plum' AND qty=7"));
        tapUntil(root, "btnUpdate", () -> rows("SELECT 1 FROM items WHERE id=1 AND qty=9"));
        tapUntil(root, "btnDelete", () -> !rows("SELECT 1 FROM items WHERE id=2"));
    }

    @Test
    public void downtimeShowsTheServersMessageAndWritesNothing() throws Exception {
        // In downtime the server answers with this message instead of doing the work, and the app
        // shows it in an alert dialog.
        server.setDowntime("back at noon");
        tapUntil(root, "btnInsert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "back at noon".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(!rows("SELECT 1 FROM items WHERE id=3"));
    }

    @Test
    public void detectRecordsActionsRunWithEachRowsOwnValues() throws Exception {
        // Waits until the first copied row is present, then requires all three rows in id order,
        // each with its own qty.
        tapUntil(root, "btnCopyRows", () -> String.valueOf(localRows()).startsWith("apple 3"));
        assertEquals("apple 3,pear 5,fig 4", localRows());
    }

    @Test
    public void remoteSelectWithAnIndexStartsAtThatRow() throws Exception {
        // The index makes the copy start at the second server row, so apple is left out and only
        // pear and fig are copied.
        tapUntil(root, "btnCopyPage2", () -> String.valueOf(localRows()).contains("pear 5"));
        assertEquals("pear 5,fig 4", localRows());
    }
}
