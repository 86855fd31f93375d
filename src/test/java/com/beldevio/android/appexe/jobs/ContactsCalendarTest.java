/*
 * Drives the contacts definition against in-memory SQLite content providers that are registered
 * under the contacts and calendar authorities. It taps page buttons, then checks both the provider
 * rows and the app's local genappdb.db tables. SqlProvider turns a content URI path into a table
 * or view name plus an optional key filter, and Contacts and Calendar supply the schemas with
 * their preloaded rows. Each test starts the comm server and registers both providers before
 * launching the activity, so the app's resolver reaches them from its first screen. addContact,
 * rows and localRows seed and read the data.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Jobs 27 and 28: ContactAction and CalendarAction against the device's contacts and calendar providers, whose
 * stand-ins here are small SQLite providers with the columns those providers have.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/media/contacts")
public class ContactsCalendarTest {
    /**
     * The phone item mimetype, used both to tag seeded phone rows and to filter data rows, as the
     * data_phones view does.
     */
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private CommServer server;
    private AppExeMain activity;
    private ContentResolver resolver;

    /** A provider over one SQLite database: a path names a table or view, a further segment the row's key. */
    public abstract static class SqlProvider extends ContentProvider {
        /**
         * In-memory database built in onCreate from schema(), so each provider instance starts
         * with only its schema's preloaded rows.
         */
        private SQLiteDatabase db;

        /**
         * SQL statements run in order at creation; later ones may refer to earlier ones, as the
         * views over data do.
         */
        abstract String[] schema();

        /** The column a trailing path segment matches, for the table the path names. */
        String keyColumn(String table) {
            // Default for every table; a subclass overrides it where a trailing segment is not a
            // row id.
            return "_id";
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Runs every statement, including the INSERTs that preload rows the tests expect, such
            // as group 6 and calendar 3.
            for (String sql : schema()) db.execSQL(sql);
            return true;
        }

        /**
         * Returns {table, selection}. Path segments are joined with "_", so data/phones names the
         * data_phones view. When there are two or more segments and the last is all digits, or the
         * path starts with phone_lookup, the last segment becomes a key instead. For example,
         * data/phones/2 gives table data_phones with "_id = '2'", and phone_lookup/0311112222
         * gives "number = '0311112222'". The key is quoted; SQLite's integer column affinity still
         * lets '2' match _id 2. A caller's selection is parenthesised so its ORs cannot absorb the
         * ANDed key.
         */
        private String[] target(Uri uri, String selection) {
            List<String> segments = uri.getPathSegments();
            String table = String.join("_", segments);
            String last = uri.getLastPathSegment();
            if (segments.size() > 1 && (last.matches("\\d+") || segments.get(0).equals("phone_lookup"))) {
                table = String.join("_", segments.subList(0, segments.size() - 1));
                String key = keyColumn(table) + " = '" + last + "'";
                selection = selection == null ? key : "(" + selection + ") AND " + key;
            }
            return new String[] {table, selection};
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] t = target(uri, selection);
            return db.query(t[0], projection, t[1], args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // "_id" as nullColumnHack lets an empty ContentValues still insert a row, which
            // addContact relies on for its raw contact. The new rowid is appended to the URI; a
            // failed insert returns -1, which ends up in the URI.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(target(uri, null)[0], "_id", values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            String[] t = target(uri, selection);
            return db.update(t[0], values, t[1], args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String[] t = target(uri, selection);
            return db.delete(t[0], t[1], args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    public static class Contacts extends SqlProvider {
        @Override
        String[] schema() {
            return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)",
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, system_id TEXT)",
                "INSERT INTO groups VALUES (6, 'me@example.org', 'com.google', 'Contacts')",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, display_name TEXT, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data7 TEXT, data9 TEXT)",
                "CREATE TRIGGER contact AFTER INSERT ON data BEGIN UPDATE data SET contact_id = raw_contact_id WHERE _id = new._id; END",
                "CREATE VIEW contacts AS SELECT DISTINCT contact_id AS _id, display_name FROM data",
                "CREATE VIEW data_phones AS SELECT * FROM data WHERE mimetype = '" + PHONE + "'",
                "CREATE VIEW data_emails AS SELECT * FROM data WHERE mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                "CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number FROM data_phones",
            };
        }

        @Override
        String keyColumn(String table) {
            // A phone_lookup URI ends in a phone number rather than an id, so the key matches the
            // view's number column (data1 of the phone rows).
            return table.equals("phone_lookup") ? "number" : "_id";
        }
    }

    public static class Calendar extends SqlProvider {
        @Override
        String[] schema() {
            return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, ownerAccount TEXT)",
                "INSERT INTO calendars VALUES (3, 'Work', 'me@example.org')",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER,"
                        + " dtend INTEGER, eventLocation TEXT, hasAlarm INTEGER, eventTimezone TEXT)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)",
            };
        }
    }

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/media/contacts");
        // Providers must be registered before launch so the activity's resolver finds them from
        // the start.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        activity = AppScreen.launch();
        resolver = activity.getContentResolver();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A contact as the contacts app stores one: a raw contact with name, phone and email rows. */
    private void addContact(long id, String given, String family, String phone, String email) {
        // Gets the next raw contact _id. The id argument must equal that _id, because data rows
        // link only by raw_contact_id: with no rows it is 1, and after the app has saved one
        // contact it is 2.
        resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        // Each row is a mimetype followed by data1, data2 and so on. The name row leaves data1
        // null and puts the given name in data2 and the family name in data3. Phone and email put
        // their value in data1. Inserted in this order, one contact's name, phone and email rows
        // get three consecutive data _ids.
        String[][] rows = {
            {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, given, family},
            {PHONE, phone}, {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email}};
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", id);
            // Family name first, e.g. "Lee Ann"; the name and phone-number searches read it back.
            v.put("display_name", family + " " + given);
            v.put("mimetype", row[0]);
            // row[i] goes to column "data" + i, so the null in the name row leaves data1 empty.
            for (int i = 1; i < row.length; i++) v.put("data" + i, row[i]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        }
    }

    /**
     * Reads one column from a provider URI, in cursor order. The column is passed as the
     * projection, so it may be an SQL expression such as a "||" concatenation.
     */
    private List<String> rows(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] {column}, selection, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /**
     * Opens the app's own database read-write (flags 0) and returns the first column of each row
     * of the given SQL.
     */
    private List<String> localRows(String sql) {
        List<String> values = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("genappdb.db").getPath(), null, 0);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void findPersonByNameFillsTheContactTable() {
        addContact(1, "Ann", "Lee", "0311112222", "ann@example.org");
        addContact(2, "Bob", "Ito", "0355556666", "bob@example.org");
        // "Ito Bob" matches only contact 2's display_name, so exactly one row reaches
        // appexe_tmp_contact.
        type("txtKey", "Ito Bob");
        tap("btnFind");
        assertEquals("found", label("lblStatus"));
        assertEquals(List.of("2|Bob|Ito|0355556666|bob@example.org"),
                localRows("SELECT contactid || '|' || firstname || '|' || familyname || '|' || phonenumber || '|' || Email FROM appexe_tmp_contact"));
    }

    @Test
    public void insertAndUpdatePersonWriteTheContactRows() {
        Account account = new Account("me@example.org", "com.google");
        // The account must exist and sync for the contacts authority; the test then expects the
        // saved raw contact to carry this account's name.
        shadowOf(AccountManager.get(activity)).addAccount(account);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        tap("btnInsert");
        assertEquals("inserted", label("lblStatus"));
        assertEquals(List.of("me@example.org"), rows(ContactsContract.RawContacts.CONTENT_URI, "account_name", null));
        assertEquals(List.of("0311112222"), rows(ContactsContract.Data.CONTENT_URI, "data1", "mimetype = '" + PHONE + "'"));
        // the saved person joins the account's contacts group, and a search by number shows each name in its own field
        assertEquals(List.of("1|6"), rows(ContactsContract.Data.CONTENT_URI, "raw_contact_id || '|' || data1",
                "mimetype = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'"));
        // The number is the one the insert just saved, so the phone_lookup path finds raw contact
        // 1.
        type("txtKey", "0311112222");
        tap("btnFind");
        assertEquals("found", label("lblStatus"));
        assertEquals(List.of("Ann|Lee"), localRows("SELECT firstname || '|' || familyname FROM appexe_tmp_contact"));

        // A second raw contact with the same number; after the update, exactly one of the two
        // phone rows holds 0399998888.
        addContact(2, "Ann", "Lee", "0311112222", "ann@example.org");
        tap("btnUpdate");
        assertEquals("updated", label("lblStatus"));
        assertEquals(List.of("0311112222", "0399998888"), rows(ContactsContract.Data.CONTENT_URI, "data1", "mimetype = '" + PHONE + "'"));
    }

    @Test
    public void findPersonByATenDigitNumberFindsTheContact() {
        // No key is typed here; the number the app searches for comes from the definition.
        addContact(1, "Ann", "Lee", "5551234567", "ann@example.org");
        tap("btnFindNum");
        assertEquals("found", label("lblStatus"));
        assertEquals(List.of("1|Ann|5551234567"), localRows("SELECT contactid || '|' || firstname || '|' || phonenumber FROM appexe_tmp_contact"));
    }

    /** Only the names, nickname and address are required: a person saved without a phone number is still stored. */
    @Test
    public void insertPersonWithoutAPhoneNumberStillSavesTheContact() {
        Account account = new Account("kai.mori@example.net", "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        // The only email row expected is the saved person's.
        tap("btnInsertNoPhone");
        assertEquals("saved", label("lblStatus"));
        assertEquals(List.of("kai.mori@example.net"), rows(ContactsContract.RawContacts.CONTENT_URI, "account_name", null));
        assertEquals(List.of("kai@example.net"),
                rows(ContactsContract.Data.CONTENT_URI, "data1", "mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"));
    }

    @Test
    public void callContactDialsTheNumberOnceCallingIsAllowed() {
        // CALL_PHONE is granted first; the test then expects an ACTION_DIAL intent with a tel: URI
        // built from txtKey.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        type("txtKey", "0355556666");
        tap("btnCall");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0355556666", dial.getDataString());
    }

    @Test
    public void selectPersonPutsThePickedContactOnThePage() {
        addContact(1, "Ann", "Lee", "0311112222", "ann@example.org");
        tap("btnSelect");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(PHONE, pick.getType());
        // Data _id 2 is Ann's phone row (name 1, phone 2, email 3), so the picked URI resolves
        // through data_phones with "_id = '2'".
        Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "2");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Settling lets the app handle the activity result before the label is read; the label
        // shows display_name and number.
        AppScreen.settle();
        assertEquals("Lee Ann 0311112222", label("lblName"));
    }

    @Test
    public void removePersonChecksTheContactOfThePage() {
        addContact(1, "Ann", "Lee", "0311112222", "ann@example.org");
        // No raw contact 7 exists, so the first removal reports noperson; contact 1 does exist.
        type("contactid", "7");
        tap("btnRemove");
        assertEquals("noperson", label("lblStatus"));
        type("contactid", "1");
        tap("btnRemove");
        assertEquals("removed", label("lblStatus"));
    }

    @Test
    public void calendarEventsAreInsertedFoundUpdatedAndRemoved() {
        // Dates are typed month first: 05-01-2025 is stored as 2025-05-01. The later search window
        // up to 05-02-2025 00:00 (May 2) only covers the 10:00 event when read this way.
        type("txtFrom", "05-01-2025 10:00");
        type("txtTo", "05-01-2025 11:00");
        tap("btnInsertEv");
        assertEquals("evinserted", label("lblStatus"));
        // calendar_id 3 is the calendar preloaded in Calendar's schema; event 1 gets a 10-minute
        // reminder.
        assertEquals(List.of("Review|Room 4|3"), rows(CalendarContract.Events.CONTENT_URI, "title || '|' || eventLocation || '|' || calendar_id", null));
        assertEquals(List.of("10"), rows(CalendarContract.Reminders.CONTENT_URI, "minutes", "event_id = 1"));
        assertEquals(List.of("1|Review"), localRows("SELECT eventid || '|' || title FROM appexe_tmp_events"));
        assertEquals(List.of("2025-05-01 10:00|2025-05-01 11:00"), localRows("SELECT fromdate || '|' || todate FROM appexe_tmp_events"));

        type("txtFrom", "05-01-2025 00:00");
        type("txtTo", "05-02-2025 00:00");
        tap("btnFindEv");
        assertEquals("events", label("lblStatus"));
        assertEquals(List.of("1|Review|2025-05-01 10:00"), localRows("SELECT eventid || '|' || title || '|' || fromdate FROM appexe_tmp_events"));

        type("eventid", "1");
        tap("btnUpdateEv");
        assertEquals("evupdated", label("lblStatus"));
        assertEquals(List.of("Moved review"), rows(CalendarContract.Events.CONTENT_URI, "title", null));
        // The first removal deletes event 1; the second finds nothing and reports evfail.
        tap("btnRemoveEv");
        assertEquals("evremoved", label("lblStatus"));
        assertEquals(List.of(), rows(CalendarContract.Events.CONTENT_URI, "title", null));
        tap("btnRemoveEv");
        assertEquals("evfail", label("lblStatus"));
    }
}
