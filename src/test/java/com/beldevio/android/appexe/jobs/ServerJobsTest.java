/*
 * Tests run actions against a live server built from the remote-tables definition: SynchronizeDB
 * between the server's items table and the device's localitems table, error actions for a missing
 * local column and for an unreachable server, upload of a picked Excel sheet, and push
 * registration, sending and unregistration. Each step goes through tapUntil, which taps a part
 * until a check holds. The checks read the device database file, server rows through
 * AppScreen.rowCount, the latest dialog or the page data. The server and activity are created in
 * start and the server is stopped after each test.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 (SynchronizeDB both ways), 19 (Excel upload into a remote table) and 36 (push registration on the server). */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(RemoteTablesTest.DEFINITION)
public class ServerJobsTest {
    private CommServer server;
    /**
     * The launched activity, used to reach its database file, shared preferences, cache directory
     * and result handling.
     */
    private AppExeMain activity;
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(RemoteTablesTest.DEFINITION);
        activity = AppScreen.launch();
        root = activity.getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String localNames() {
        // Opens the app's database file directly, read-only, apart from the app's own connection.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("genappdb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT group_concat(name) FROM (SELECT name FROM localitems ORDER BY id)", null)) {
            // Names are joined in id order, e.g. "apple,pear,fig"; an empty table gives null
            // because group_concat then returns NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void synchronizeDbCopiesRowsBothWays() throws Exception {
        tapUntil(root, "btnSyncDown", () -> "apple,pear,fig".equals(localNames()));
        // Sync up must put the local row fig (id 10, qty 4) into the server's items table exactly
        // once.
        tapUntil(root, "btnSyncUp", () -> AppScreen.rowCount(server, "SELECT 1 FROM items WHERE id=10 AND name='fig' AND qty=4") == 1);
    }

    @Test
    public void syncDownIntoALocalTableWithoutAColumnRunsTheErrorActions() throws Exception {
        // the device's table was made before the definition gave it qty, and already holds both server rows
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("genappdb.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The table is rebuilt without qty but with both server rows, so the sync down into it
            // takes the error actions, which write err-syncdown.
            db.execSQL("DROP TABLE localitems");
            db.execSQL("CREATE TABLE localitems (id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("INSERT INTO localitems VALUES (1, 'apple'), (2, 'pear')");
        }
        tapUntil(root, "btnSyncDown", () -> "err-syncdown".equals(outLabel()));
    }

    /** page_1's lblOut as the actions write it: the navigator's page_1, which the app keeps from its first launch in the process. */
    private static String outLabel() {
        // Pages are looked up by name in the navigator's map, and the result is cast to
        // PageContext to find its label.
        PageContext page = (PageContext) PageNavigator.getInstance().getPageViewsByName().get("page_1");
        return ((MobLabelView) page.findViewById(PageUtils.getViewId("lblOut"))).textView.getText().toString();
    }

    @Test
    public void syncUpToAnUnreachableServerRunsTheErrorActions() throws Exception {
        // the stored comm settings name a 4.x server, whose uploads go through the request queue
        activity.getSharedPreferences("CommSettings", 0).edit().putString("releaseversion", "4.2").commit();
        server.stop();
        tapUntil(root, "btnSyncUpAlert", () -> ShadowDialog.getLatestDialog() != null
                && "localitems not sent".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString()));
    }

    @Test
    public void uploadRecordsSendsThePickedExcelFileIntoTheServersTable() throws Exception {
        // Storage permissions are granted before the click, so the file picker is started for a
        // result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root.findViewById(PageUtils.getViewId("btnUpload")).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File sheet = new File(activity.getCacheDir(), "upload.xlsx");
        // The sheet is copied into the cache directory and its file URI is handed back as the
        // picker's OK result.
        Files.copy(Paths.get(RemoteTablesTest.DEFINITION, "upload.xlsx"), sheet.toPath());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sheet)));
        // lblOut is tapped only to keep the loop going until the page data's name field becomes
        // kiwi.
        tapUntil(root, "lblOut", () -> "kiwi".equals(String.valueOf(PageUtils.getCurrentPage().getPageData().get("name"))));
        // Both sheet rows must reach the server: kiwi (id 20, qty 6) and lime (id 21, qty 8).
        assertEquals(2, AppScreen.rowCount(server, "SELECT 1 FROM items WHERE (id=20 AND name='kiwi' AND qty=6) OR (id=21 AND name='lime' AND qty=8)"));
    }

    @Test
    public void pushRegistrationReachesTheServer() throws Exception {
        // Registration, sending and unregistration run in this order; the last wait ends when no
        // row is left in comm_push.
        tapUntil(root, "btnPushReg", () -> AppScreen.rowCount(server, "SELECT 1 FROM comm_push WHERE userid='7' AND groupid='g1' AND clientid='tok1'") == 1);
        tapUntil(root, "btnPushSend", () -> AppScreen.rowCount(server, "SELECT 1 FROM comm_messages WHERE messagetext='hello' AND messagetype='text'") == 1);
        tapUntil(root, "btnPushUnreg", () -> AppScreen.rowCount(server, "SELECT 1 FROM comm_push") == 0);
    }
}
