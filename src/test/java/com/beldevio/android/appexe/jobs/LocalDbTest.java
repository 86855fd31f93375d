/*
 * Tests DbAction buttons against the app's local SQLite database. Each test starts the
 * definition's CommServer, launches the activity and taps or types into parts by name. It then
 * checks labels, or reads the notes table directly through rows. rows opens the activity's
 * genappdb.db read-only in a connection of its own, so it sees what the app has written by then.
 * The server is stopped after each test.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.type;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12, DbAction on the local database: the definition's own table "notes" starts with alpha 1 and beta 2. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/localdb/crud")
public class LocalDbTest {
    private CommServer server;
    /**
     * Kept so that rows can find the database file through getDatabasePath.
     */
    private AppExeMain activity;
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/localdb/crud");
        activity = AppScreen.launch();
        root = activity.getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void selectAndNumRecordsReadRowsIntoThePage() {
        tap("btnSelect");
        // The expected values fix the order the definition's selects return, with beta before
        // alpha.
        assertEquals("beta", label("lblTitle"));
        tap("btnEach");
        assertEquals("beta;alpha;", label("lblEach"));
        tap("btnCount");
        assertEquals("2", label("lblCount"));
    }

    @Test
    public void insertUpdateDeleteAndDeleteAllWriteRows() {
        // Insert adds gamma 3 and update sets alpha to 9; rows sorts by title, so the check does
        // not depend on insert order.
        tap("btnInsert");
        tap("btnUpdate");
        assertEquals("alpha 9,beta 2,gamma 3", rows());
        tap("btnDelete"); // Select alpha, then delete the selected row (its rowid in the page data)
        assertEquals("beta 2,gamma 3", rows());
        tap("btnClear");
        assertEquals("", rows());
        assertEquals("", label("lblError"));
    }

    @Test
    public void changeConditionReloadsTheComboBox() {
        // cmbNotes holds its Spinner as the first child of its first child. The same spinner
        // reference must show the new count after btnCond, so the adapter is read again each time.
        Spinner spinner = (Spinner) ((ViewGroup) ((ViewGroup) root.findViewById(PageUtils.getViewId("cmbNotes"))).getChildAt(0)).getChildAt(0);
        assertEquals(2, spinner.getAdapter().getCount());
        tap("btnCond");
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("beta", spinner.getAdapter().getItem(0).toString());
    }

    @Test
    public void anUnknownTableTakesTheErrorBranch() {
        tap("btnBad");
        // The failed insert must run the error branch and leave the table exactly as it started.
        assertEquals("error insert", label("lblError"));
        assertEquals("alpha 1,beta 2", rows());
    }

    @Test
    public void updateStoresAnAfternoonTimeTypedWithoutSeconds() {
        // A time typed without seconds must be stored and read back as 14:30.
        type("txtDue", "14:30");
        tap("btnDue"); // update notes set due=[txtDue] where title='beta'
        assertEquals("saved", label("lblSaved"));
        assertEquals("", label("lblError"));
        tap("btnDueList"); // Select the rows that have a due time, each appended to the label
        assertEquals("beta 14:30;", label("lblDue"));
    }

    /** The table's rows as the database file holds them. */
    private String rows() {
        StringBuilder out = new StringBuilder();
        // try-with-resources closes the cursor and then the database even when an assertion later
        // fails. Each row becomes "title qty", rows are joined by commas, and an empty table gives
        // the empty string.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("genappdb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT title, qty FROM notes ORDER BY title", null)) {
            while (c.moveToNext()) out.append(out.length() > 0 ? "," : "").append(c.getString(0)).append(' ').append(c.getInt(1));
        }
        return out.toString();
    }
}
