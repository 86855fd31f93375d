/*
 * Keeps one process-wide handle on the SQLite file genappdb.db in the app's data directory. It
 * also holds the JSON table schemas, view schemas, flags, settings and auth types that callers
 * inject through the setters. init must run first: it opens the existing file read-write, and most
 * methods use that handle directly. Table schemas drive column typing: getColumnMap turns them
 * into a name-to-type map, which insertRecord uses to choose bound arguments and updateRecord uses
 * to build quoted SET text. exportTableToCsv reads the same schemas to pick cursor getters. Write
 * paths call openWritable, which falls back to the SQLiteOpenHelper when the handle has been
 * closed, as clearTable does.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import app.state.PlaceholderResolver;
import triggers.TriggerHandler;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

public final class DbManager {
    /**
     * Created eagerly with the class; the private constructor leaves getInstance as the only way
     * to reach it, and every field stays unset until init and the setters run.
     */
    private static final DbManager instance = new DbManager();
    /**
     * Static switch for logInfo and logError; while it is false, errors caught in this class are
     * dropped without any log output.
     */
    public static boolean debugEnabled = false;
    /**
     * True only when init leaves an open handle; the first branch of clearTable closes the
     * database and sets it back to false.
     */
    public boolean initialized = false;
    /**
     * Holds the cursor most recently returned by query; this class never closes it, so the caller
     * owns it.
     */
    public Cursor lastCursor;
    public DatabaseHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;
    /**
     * These schema and configuration objects stay null until their setters run, and the lookups
     * below then return null, false or a default instead of failing.
     */
    private JsonObject viewSchemas;
    private JsonObject authTypes;
    private JsonObject flags;
    private JsonObject settings;
    private JsonObject tableSchemas;

    private DbManager() {
    }

    private void logInfo(String tag1, String tag2) {
        if (debugEnabled) LogUtil.verbose(tag1, tag2);
    }

    /**
     * Queries every column of the table and reads each row into a String array. It then writes a
     * header of cursor column names, followed by the rows, to <filename>.csv in the public
     * Downloads directory. Column i is typed from the i-th field of the table schema, so the
     * schema's field order must match the table's column order. Returns 1 after writing, and -1
     * when the query yields no rows or the writer fails.
     */
    private int exportTableToCsv(String tableName, String whereClause, String filename) {
        ActionList allFields = findTable(tableName);
        ArrayList<String[]> csv = new ArrayList<>();
        String whereString = whereClause;
        // An empty clause becomes null, so query adds no WHERE and every row is exported;
        // whereClause itself must not be null.
        if (whereString.length() <= 0) whereString = null;
        Cursor c = this.database.query(tableName, null, whereString, null, null, null, null);
        if (c.moveToFirst()) {
            int count = c.getColumnCount();
            do {
                // Row values are collected per column and written out as one row
                String[] row = new String[count];
                for (int i = 0; i < count; i++) {
                    // dbType must equal a ColumnType constant name exactly, since valueOf throws
                    // IllegalArgumentException for any other text, such as a lowercase "integer".
                    ColumnType type = ColumnType.valueOf(((StringValue) ((JsonObject) allFields.get(i)).get("dbType")).toString());
                    switch (type) {
                        case INTEGER:
                        case INT:
                            row[i] = String.valueOf(c.getInt(i));
                            break;

                        case TEXT:
                        // Every other type, REAL and DATE included, is read as text; a SQL NULL
                        // comes back from getString as null, and String.valueOf writes it as the
                        // text "null".
                        default:
                            row[i] = String.valueOf(c.getString(i));
                            break;
                    }
                }
                csv.add(row);
            } while (c.moveToNext());
            File myFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + filename + ".csv");
            try {
                // A failure to create the file is only printed; the FileWriter below still tries
                // to open the path, and an IOException there yields -1.
                myFile.createNewFile();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            try {
                CSVWriter csvWrite = new CSVWriter(new FileWriter(myFile), ',');
                // The header comes from the cursor's column names, not from the schema's
                // fieldnames.
                String[] columnheaders = c.getColumnNames();
                csvWrite.writeNext(columnheaders);
                for (int i2 = 0; i2 < csv.size(); i2++)
                    csvWrite.writeNext(csv.get(i2));
                csvWrite.close();
                if (!c.isClosed()) c.close();
                return 1;
            } catch (IOException e) {
                System.out.println("DBMgr.asynchSaveToCSV");
                return -1;
            }
        } else return -1;
    }

    private void logError(Exception e) {
        if (debugEnabled) {
            LogUtil.logException(e);
        }
    }

    public static DbManager getInstance() {
        return instance;
    }

    /**
     * Public entry point whose result is exactly the 1 or -1 from exportTableToCsv.
     */
    public int exportToCsv(String tableName, String whereClause, String filename, JsonObject dataManager) {
        return exportTableToCsv(tableName, whereClause, filename);
    }

    public void setSettings(JsonObject s) {
        this.settings = s;
    }

    public void setTableSchemas(JsonObject s) {
        this.tableSchemas = s;
    }

    public void setFlags(JsonObject s) {
        this.flags = s;
    }

    public void setAuthTypes(JsonObject authTypes) {
        this.authTypes = authTypes;
    }

    public void setViewSchemas(JsonObject s) {
        this.viewSchemas = s;
    }

    /**
     * Builds a SET list of key='value' pairs for every key in record, resolves placeholders in
     * that text and runs the UPDATE. Only if execSQL succeeds does it return what
     * TriggerHandler.run reports. Values are always written as quoted literals with single quotes
     * doubled, and an empty or missing value becomes the SQL keyword null. For example, {name:
     * "O'Neil", age: ""} gives SET name='O''Neil', age=null.
     */
    public boolean updateRecord(JsonObject dataManager, String tableName, JsonObject record, String where) {
        String key;
        StringBuilder fieldNameValueString = new StringBuilder();
        JsonObject colMap = getInstance().getColumnMap(tableName);
        String[] keys = record.keys();
        for (String str : keys) {
            key = str;
            int start = fieldNameValueString.length();
            fieldNameValueString.append(key + "=");
            String value = PageUtils.getFormValue(record, key);
            if (value == null || value.length() <= 0) {
                value = "";
            }
            try {
                // The numeric and text branches produce the same quoting; a key is kept only if
                // this type lookup and comparison complete without an exception.
                if (PageUtils.getFormValue(colMap, key).equalsIgnoreCase("INTEGER") || PageUtils.getFormValue(colMap, key).equalsIgnoreCase("INT") || PageUtils.getFormValue(colMap, key).equalsIgnoreCase("DOUBLE")) {
                    if (value.length() <= 0) {
                        value = null;
                    }
                    if (value != null && value.contains("'")) {
                        value = value.replace("'", "''");
                    }
                    if (value != null) {
                        fieldNameValueString.append("'" + value + "', ");
                    } else {
                        fieldNameValueString.append(value + ", ");
                    }
                } else {
                    if (value.length() <= 0) {
                        value = null;
                    }
                    if (value != null && value.contains("'")) {
                        value = value.replace("'", "''");
                    }
                    if (value != null) {
                        fieldNameValueString.append("'" + value + "', ");
                    } else {
                        fieldNameValueString.append(value + ", ");
                    }
                }
            } catch (Exception ex) {
                // Any exception for this key truncates the builder back to where the key began, so
                // that field is left out of the SET list while the others stay.
                fieldNameValueString.setLength(start);
            }
        }
        // When no field is usable, no statement runs and false is returned.
        if (fieldNameValueString.length() == 0) {
            return false;
        }
        String sql;
        // Drops the trailing ", " left after the last pair.
        String fieldNamevalues = fieldNameValueString.substring(0, fieldNameValueString.length() - 2);
        key = fieldNamevalues;
        // Date placeholders are resolved first, then any other substitutable placeholders, both
        // across the whole assembled SET text.
        if (PageUtils.containsDatePlaceholder(fieldNamevalues)) {
            key = PageUtils.resolveValue(dataManager, fieldNamevalues, null);
        }
        if (PlaceholderResolver.isSubstitutable(key)) {
            key = PlaceholderResolver.resolve(key, dataManager);
        }
        // With no where clause, the UPDATE applies to every row of the table.
        if (where == null || where.equalsIgnoreCase("")) {
            sql = "UPDATE " + tableName + " SET " + key;
        } else {
            sql = "UPDATE " + tableName + " SET " + key + " WHERE " + where;
        }
        sql = sql + ";";
        logInfo("localdb", "sql command : " + sql);
        try {
            this.database.execSQL(sql);
            // Debug-only readback that logs each matching progress_local row after the update.
            if (debugEnabled && tableName.equalsIgnoreCase("progress_local")) {
                Cursor c = this.database.query(tableName, null, where, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        logInfo("localdb", " temp " + MobListUtils.readCursorRow(c, getInstance().getColumnMap(tableName), "userid").toString());
                    } while (c.moveToNext());
                }
            }

        } catch (SQLException e) {
            logError(e);
            return false;
        }
        // A SQLException returns false above, so triggers run only after a successful update, and
        // their result becomes this method's result.
        return new TriggerHandler().run(dataManager, tableName, record, where);
    }

    /**
     * Sets PageNavigator's lastPageName to "local" before querying, then keeps the cursor in
     * lastCursor and returns it. A SQLiteException is logged and yields null, so callers must
     * check for null.
     */
    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        try {
            PageNavigator.getInstance().lastPageName = "local";
            this.lastCursor = this.database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            return this.lastCursor;
        } catch (SQLiteException e) {
            logError(e);
            return null;
        }
    }

    /**
     * On any exception, including one from a null or closed handle, re-runs init with the
     * AppExeMain instance and retries once; an exception from the retry propagates to the caller.
     */
    public Cursor rawQuery(String statement) {
        Cursor cursor;
        try {
            cursor = this.database.rawQuery(statement, null);
            return cursor;
        } catch (Exception e) {
            init(AppExeMain.getInstance());
            cursor = this.database.rawQuery(statement, null);
            return cursor;
        }
    }

    /**
     * Opens the file read-only (flag 1 is SQLiteDatabase.OPEN_READONLY), closes it at once and
     * returns true only if the open succeeded. context is set only by init, so init must have run
     * first.
     */
    public boolean databaseExists() {
        SQLiteDatabase checkDb = null;
        try {
            checkDb = SQLiteDatabase.openDatabase(this.context.getApplicationInfo().dataDir + "/databases/genappdb.db", null, 1);
            checkDb.close();
        } catch (SQLiteException e) {
        }
        return checkDb != null;
    }

    public synchronized void close() {
        if (this.database != null) {
            this.database.close();
        }
    }

    /**
     * Runs DELETE with the given clause appended after WHERE; an empty clause leaves a bare WHERE,
     * and the statement then fails with -1. Returns 1 whenever execSQL completes, even if no row
     * matched, because execSQL reports no count.
     */
    public int deleteRecords(String tableName, String where) {
        String deleteQuery = "DELETE FROM " + tableName + " WHERE " + where;
        try {
            this.database.execSQL(deleteQuery);
            return 1;
        } catch (SQLException e) {
            logError(e);
            return -1;
        } catch (Exception e2) {
            e2.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes every row and removes the table's sqlite_sequence entry, so an AUTOINCREMENT key
     * starts again from 1.
     */
    public void clearTable(String tableName) {
        String deleteQuery = "DELETE FROM " + tableName;
        String reset = "DELETE FROM sqlite_sequence WHERE name=?";
        Object[] resetArgs = new Object[]{tableName};
        // When already initialized, a failure triggers one re-init and retry, and an exception
        // from the retry propagates. In every case finally closes the handle and clears
        // initialized, so later writes depend on openWritable or another init.
        if (this.initialized) {
            try {
                this.database.execSQL(deleteQuery);
                this.database.execSQL(reset, resetArgs);
            } catch (Exception e2) {
                init(AppMgr.getInstance().getContext());
                this.database.execSQL(deleteQuery);
                this.database.execSQL(reset, resetArgs);
            } finally {
                this.database.close();
                this.initialized = false;
            }
        } else {
            // When not initialized, init opens a fresh handle that stays open afterwards, and any
            // failure is ignored without logging.
            try {
                init(AppMgr.getInstance().getContext());
                this.database.execSQL(deleteQuery);
                this.database.execSQL(reset, resetArgs);
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Queues the statement on AsyncTask's shared thread pool and returns at once. Despite the
     * throws clause, a SQLException is caught and logged on the worker thread, and separate calls
     * may finish in any order.
     */
    public void executeSqlAsync(String sql) throws SQLException {
        new ExecSqlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sql});
    }

    public JsonObject getTableSchemas() {
        return this.tableSchemas;
    }

    /**
     * Maps each schema field's fieldname to its dbType and adds two reserved keys: "primary", with
     * all primary fields joined by commas, and "autoinc", with the last field flagged autoinc. For
     * example, id (INTEGER, primary, autoinc), code (TEXT, primary) and name (TEXT) give {id:
     * INTEGER, code: TEXT, name: TEXT, primary: "id,code", autoinc: "id"}. Returns null for an
     * unknown table; every field needs a "primary" entry, or boolValue is called on null and
     * throws.
     */
    public JsonObject getColumnMap(String tableName) {
        JsonObject result = new JsonObject();
        new ActionList();
        Value[] field = findTable(tableName) == null ? null : findTable(tableName).toArray();
        if (field == null) {
            return null;
        }
        int j = field.length;
        // Composite primary keys are collected as a comma-separated list
        String pk = "";
        for (int i = 0; i < j; i++) {
            JsonObject f = (JsonObject) field[i];
            result.put(((StringValue) f.get("fieldname")).toString(), (StringValue) f.get("dbType"));
            if (((NumberValue) f.get("primary")).boolValue()) {
                if (pk.equalsIgnoreCase("")) {
                    pk = ((StringValue) f.get("fieldname")).toString();
                } else {
                    pk = pk + "," + ((StringValue) f.get("fieldname")).toString();
                }
            }
            if (f.containsKey("autoinc") && ((NumberValue) f.get("autoinc")) != null && ((NumberValue) f.get("autoinc")).boolValue()) {
                result.put("autoinc", (StringValue) f.get("fieldname"));
            }
        }
        result.put("primary", new StringValue(pk));
        if (result.size() > 0) {
            return result;
        }
        return null;
    }

    /**
     * Returns the configured auth type for the source, defaulting to "OAuth2" whenever the lookup
     * gives null.
     */
    public String getAuthType(String sourceName) {
        String result = PageUtils.getFormValue(this.authTypes, sourceName);
        if (result == null) {
            return "OAuth2";
        }
        return result;
    }

    /**
     * Returns the fieldname of the first primary field in the view schema, or null when the view
     * is unknown or has no primary field.
     */
    public String getPrimaryKey(String viewName) {
        Value[] field = findView(viewName) == null ? null : findView(viewName).toArray();
        if (field == null) {
            return null;
        }
        int j = field.length;
        for (int i = 0; i < j; i++) {
            JsonObject f = (JsonObject) field[i];
            if (((NumberValue) f.get("primary")).boolValue()) {
                return ((StringValue) f.get("fieldname")).toString();
            }
        }
        return null;
    }

    /**
     * Builds the same fieldname-to-dbType map as getColumnMap, but from the view schema. Here
     * "primary" holds only the last primary field found, because each later one overwrites it, and
     * the key is absent when no field is flagged. Returns null for an unknown view.
     */
    public JsonObject getFullSchema(String viewName) {
        JsonObject result = new JsonObject();
        ActionList view = findView(viewName);
        if (view == null) {
            return null;
        }

        Value[] field;

        if (view.toArray() != null)
        {
            field = view.toArray();
        } else {
            field = null;
        }
        if (field == null) {
            return null;
        }
        int j = field.length;
        for (int i = 0; i < j; i++) {
            JsonObject f = (JsonObject) field[i];
            result.put(((StringValue) f.get("fieldname")).toString(), (StringValue) f.get("dbType"));
            if (((NumberValue) f.get("primary")).boolValue()) {
                result.put("primary", (StringValue) f.get("fieldname"));
            }
            if (f.containsKey("autoinc") && ((NumberValue) f.get("autoinc")) != null && ((NumberValue) f.get("autoinc")).boolValue()) {
                result.put("autoinc", (StringValue) f.get("fieldname"));
            }
        }
        if (result.size() > 0) {
            return result;
        }
        return null;
    }

    /**
     * Opens the existing file read-write (flag 0 is SQLiteDatabase.OPEN_READWRITE) without
     * creating it, and builds dbHelper for the fallback in openWritable. If opening throws,
     * database keeps its previous value, which is then closed, so initialized ends false.
     */
    public void init(Context c) {
        this.context = c;
        this.dbHelper = new DatabaseHelper(this.context);
        try {
            this.database = SQLiteDatabase.openDatabase(this.context.getApplicationInfo().dataDir + "/databases/genappdb.db", null, 0);
        } catch (Exception e) {
            logError(e);
            if (this.database != null) {
                this.database.close();
            }
        }
        this.initialized = this.database != null && this.database.isOpen();
    }

    public void onSessionStart() {
    }

    public void onSessionEnd() {
    }

    /**
     * Only keys that getColumnMap knows become columns. Numeric columns get a bound argument, with
     * an empty value bound as "0". A value containing datetime('now') or date('now') is pasted
     * into VALUES so SQLite evaluates it, and every other value is bound, empty ones as "". For
     * example, {id: "", name: "A", created: "datetime('now')"} with id INTEGER gives VALUES(?, ?,
     * datetime('now')) with arguments ["0", "A"].
     */
    public boolean insertRecord(String tableName, JsonObject values) {
        StringBuilder columns = new StringBuilder();
        StringBuilder colValues = new StringBuilder();
        ArrayList<Object> bindArgs = new ArrayList<>();
        String[] keys = values.keys();
        JsonObject colMap = getInstance().getColumnMap(tableName);
        for (String str : keys) {
            String key = str;
            String valueString = "";
            String value = PageUtils.getFormValue(values, key);
            if (value == null || value.length() <= 0) {
                value = "";
            }
            if (PageUtils.getFormValue(colMap, key) != null) {
                columns.append(key + ", ");
                if (PageUtils.getFormValue(colMap, key).equalsIgnoreCase("INTEGER") || PageUtils.getFormValue(colMap, key).equalsIgnoreCase("INT") || PageUtils.getFormValue(colMap, key).equalsIgnoreCase("DOUBLE")) {
                    if (value.length() <= 0) {
                        value = "0";
                    }
                    colValues.append("?, ");
                    bindArgs.add(value);
                } else if (value.contains("datetime('now')") || value.contains("date('now')")) {
                    colValues.append(value + ", ");
                } else {
                    if (value.length() > 0) {
                        valueString = value;
                    }
                    colValues.append("?, ");
                    bindArgs.add(valueString);
                }
            }
        }
        // At least one key must match a column; with none, substring(0, -2) throws
        // StringIndexOutOfBoundsException here, outside the try, rather than returning false.
        String sql = "INSERT INTO " + tableName + "(" + columns.substring(0, columns.length() - 2) + ") VALUES(" + colValues.substring(0, colValues.length() - 2) + ");";
        if (debugEnabled) {
            logInfo("localdb", "dbmgr.java insert record sql : " + sql);
        }
        try {
            // Reopens through dbHelper if the handle is null or was closed, for example by
            // clearTable.
            openWritable();
            this.database.execSQL(sql, bindArgs.toArray());
            return true;
        } catch (SQLException e) {
            if (debugEnabled) {
                logError(e);
            }
            return false;
        } catch (Exception e2) {
            if (debugEnabled) {
                logError(e2);
            }
            return false;
        }
    }

    public boolean isOpen() {
        if (this.database == null) {
            return false;
        }
        return this.database.isOpen();
    }

    /**
     * True only when settings holds a non-empty string for the field; a non-string entry fails the
     * StringValue cast.
     */
    public boolean hasDefaultValue(String field) {
        if (this.settings == null) {
            return false;
        }
        if (this.settings.containsKey(field)) {
            String value = ((StringValue) this.settings.get(field)).toString();
            if (value != null && !value.equalsIgnoreCase("")) {
                return true;
            }
        }
        return false;
    }

    public ActionList findTable(String name) {
        if (this.tableSchemas == null) {
            return null;
        }
        if (this.tableSchemas.containsKey(name)) {
            return (ActionList) this.tableSchemas.get(name);
        }
        return null;
    }

    /**
     * Reads a boolean flag keyed by table name; an unset flag or a missing flags object reads as
     * false.
     */
    public boolean isFlagSet(String tableName) {
        if (this.flags == null) {
            return false;
        }
        if (this.flags.containsKey(tableName)) {
            return ((NumberValue) this.flags.get(tableName)).boolValue();
        }
        return false;
    }

    public ActionList findView(String name) {
        if (this.viewSchemas == null) {
            return null;
        }
        if (this.viewSchemas.containsKey(name)) {
            return (ActionList) this.viewSchemas.get(name);
        }
        return null;
    }

    /**
     * exportTableToCsv matches dbType against these constant names through valueOf; label holds
     * the SQL type text and is not read in this class.
     */
    public enum ColumnType {
        INT("INT"),
        INTEGER("INTEGER"),
        CHARACTER("CHARACTER(20)"),
        TEXT("TEXT"),
        REAL("REAL"),
        DOUBLE("DOUBLE"),
        DOUBLEPRECISION("DOUBLE PRECISION"),
        FLOAT("FLOAT"),
        DECIMAL("DECIMAL(10,5)"),
        BOOLEAN("BOOLEAN"),
        DATE("DATE"),
        DATETIME("DATETIME");

        private String label;

        ColumnType(String text) {
            this.label = text;
        }
    }

    /**
     * Runs one SQL statement off the main thread after making sure a writable handle exists; the
     * pre- and post-execute hooks do nothing.
     */
    private class ExecSqlTask extends AsyncTask<String, Void, Void> {
        private ExecSqlTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            openWritable();
            try {
                DbManager.this.database.execSQL(params[0]);
                return null;
            } catch (SQLException e) {
                // Logged through LogUtil.debug whatever the value of debugEnabled; other exception
                // types propagate on the worker thread.
                LogUtil.debug("SQLException", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Replaces a null or closed handle with the helper's writable database and leaves an open
     * handle untouched.
     */
    private void openWritable() {
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.dbHelper.getWritableDatabase();
        }
    }

    /**
     * Opens genappdb.db at version 1 with empty onCreate and onUpgrade, so if the file is missing,
     * the helper creates an empty database with no tables.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "genappdb.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
