/*
 * On its worker thread, opens the current database and attaches the previous one as "previous".
 * For each user table in the previous schema, it copies the columns common to both versions with
 * INSERT OR REPLACE, then detaches. A runtime failure is logged and ends the copy. The database is
 * still closed, and the flag is cleared whether or not the files existed.
 */
package com.beldevio.android.appexe.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldevio.android.appexe.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * After an update replaced the app's database, copies the rows of the backed-up previous
 * database (previousdatabase/genappdb.db, see AppMgr.migrateDatabase) into the new one: for each
 * table both have, the columns both have. Then clears "is_previous_db_synch".
 */
public class DBPreviousToNewIntentService extends IntentService {

    public DBPreviousToNewIntentService() {
        super("DBPreviousToNewIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File previous = new File(getApplicationInfo().dataDir + "/previousdatabase/genappdb.db");
        File current = getDatabasePath("genappdb.db");
        if (previous.exists() && current.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(current.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                // The path is a bound argument, so its characters need no quoting in the SQL.
                db.execSQL("ATTACH DATABASE ? AS previous", new Object[] {previous.getPath()});
                // Internal tables are skipped, such as sqlite_sequence and android_metadata.
                for (String table : names(db, "SELECT name FROM previous.sqlite_master WHERE type = 'table'"
                        + " AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'")) {
                    List<String> columns = columns(db, "main", table);
                    // Both lists hold quoted names, so the intersection compares like with like; a
                    // table missing from main yields an empty list and is skipped.
                    columns.retainAll(columns(db, "previous", table));
                    if (!columns.isEmpty()) {
                        String list = String.join(", ", columns);
                        // INSERT OR REPLACE lets previous rows overwrite rows in the new database
                        // that have the same primary or unique key.
                        db.execSQL("INSERT OR REPLACE INTO main." + quote(table) + " (" + list + ") SELECT "
                                + list + " FROM previous." + quote(table));
                    }
                }
                db.execSQL("DETACH DATABASE previous");
            } catch (RuntimeException e) {
                LogUtil.logException(e);
            } finally {
                db.close();
            }
        }
        getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("is_previous_db_synch", false).commit();
    }

    private static List<String> names(SQLiteDatabase db, String sql) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /** The table's quoted column names in that schema; none when it has no such table. */
    private static List<String> columns(SQLiteDatabase db, String schema, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA " + schema + ".table_info(" + quote(table) + ")", null)) {
            int name = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(quote(cursor.getString(name)));
            }
        }
        return columns;
    }

    private static String quote(String identifier) {
        // Doubling inner quotes keeps odd names valid: my"t becomes "my""t".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
