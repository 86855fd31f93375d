/*
 * Checks CSV export and import of local database tables through button actions of the csv
 * definition. Export is read back from the named file in the public Downloads folder. Import is
 * driven step by step through the permission request, the permission result, the file picker and
 * its result. After each step the test settles the screen. rows() then reads genappdb.db directly,
 * so the import is checked in the table itself and not only on the screen.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

/** Job 14, CSV export and import of the definition's table "notes" (alpha 1, beta 2). */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/localdb/csv")
public class CsvTest {
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/localdb/csv");
        activity = AppScreen.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadRecordsWritesTheChosenRowsToACsvFile() throws Exception {
        tap("btnExport");
        // The file takes the table's name, notes.csv, in the public Downloads directory.
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.csv");
        // Every field, the header included, is double-quoted and each row ends with a bare
        // newline. Only the row with id 2 is written, so the export holds the chosen rows and not
        // the whole table.
        assertEquals("\"id\",\"title\",\"qty\"\n\"2\",\"beta\",\"2\"\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        assertEquals("exported", label("lblDone"));
    }

    @Test
    public void downloadRecordsKeepsRealValuesAndTextHoldingAHash() throws Exception {
        tap("btnExportPrices"); // table prices holds one row: 'tea #2', 4.25
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "prices.csv");
        // The real value 4.25 keeps its written form, and a # inside a text value is written as
        // ordinary text within the quotes.
        assertEquals("\"id\",\"item\",\"cost\"\n\"1\",\"tea #2\",\"4.25\"\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        assertEquals("exported", label("lblDone"));
    }

    @Test
    public void uploadRecordsReadsThePickedCsvIntoTheTable() throws Exception {
        File picked = new File(activity.getCacheDir(), "more.csv");
        // The id column is left empty in both data rows, so the table gives the imported rows
        // their own ids.
        Files.write(picked.toPath(), "id,title,qty\n,delta,4\n,echo,5\n".getBytes(StandardCharsets.UTF_8));
        tap("btnImport");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The import asks for READ_MEDIA_IMAGES as the first permission of its request.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric only records the request, so the grant and the result callback are delivered
        // by hand before the picker can open.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppScreen.settle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for result with request code 1001; the same intent and code carry
        // the answer back below.
        assertEquals(1001, picker.requestCode);
        // A RESULT_OK answer whose data is a file Uri for the cached CSV stands for the user
        // picking that file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppScreen.settle();
        // The two existing rows and the two imported ones are listed in title order: alpha 1, beta
        // 2, delta 4, echo 5.
        assertEquals("alpha 1,beta 2,delta 4,echo 5", rows());
        assertEquals("imported", label("lblDone"));
    }

    /**
     * Joins each row of notes as "title qty" with commas between rows, sorted by title. The
     * database is opened read-only and both it and the cursor are closed by try-with-resources.
     */
    private String rows() {
        StringBuilder out = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("genappdb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT title, qty FROM notes ORDER BY title", null)) {
            while (c.moveToNext()) out.append(out.length() > 0 ? "," : "").append(c.getString(0)).append(' ').append(c.getInt(1));
        }
        return out.toString();
    }
}
