/*
 * Builds one calendar event request from a tag JSON and the current page's data, then inserts,
 * updates, deletes or lists events in the device calendar provider through
 * MAMContentResolverManagement. The constructor must run its steps in order: it captures the page
 * data, parses the tag into an EventQuery (field values plus start/end millis), and then picks the
 * target calendar with CalendarSource using the owner email that EventQuery read. insertEvent,
 * updateEvent and deleteEvent act on that prepared state. queryEvents reads its own parameters and
 * copies matching events into the local table appexe_tmp_events, which insertEvent also appends
 * to. Public operations return 1 on success and -1 on failure.
 */
package com.beldevio.android.appexe.core;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import model.JsonObject;
import model.NumberValue;
import model.StringValue;

/**
 * Creates, updates, deletes and queries device calendar events through the calendar content provider.
 * Time values are passed as milliseconds since epoch.
 */
public class CalendarEventManager {

    private final String calendarsUrl = "content://com.android.calendar/calendars";
    private final String eventsUrl = "content://com.android.calendar/events";
    private final String remindersUrl = "content://com.android.calendar/reminders";
    private int calendarId = -1;
    private boolean tmpTableReady = false;
    /**
     * toMillis and fromMillis hold the bounds of the most recent queryEvents call; resolvedToDate
     * and resolvedFromDate hold the texts they were parsed from.
     */
    private long toMillis;
    private long fromMillis;
    private String resolvedToDate;
    private String resolvedFromDate;
    /**
     * Captured once by the constructor, so deleteEvent and updateEvent read the eventid the page
     * held at construction, not at call time.
     */
    private JsonObject pageData = null;
    private EventQuery queryHelper;
    private CalendarSource calendarSource;

    /**
     * EventQuery must be built before CalendarSource, because the calendar lookup needs the
     * ownerEmail that EventQuery resolves.
     */
    public CalendarEventManager(JsonObject calenderEventTag) {
        pageData = PageUtils.getCurrentPage().getPageData();
        queryHelper = new EventQuery(calenderEventTag, pageData);
        calendarSource = new CalendarSource(queryHelper.ownerEmail);
    }

    /**
     * Reads the tag's event fields, resolves page placeholders, and packs the result into
     * ContentValues ready for a provider insert or update.
     */
    class EventQuery {
        /**
         * Set only by the constructor, when the page field named by matchField equals matchValue
         * ignoring case.
         */
        private boolean matched = false;
        private String ownerEmail;

        private String fromDate;
        private String toDate;

        public EventTimeRange range;
        public ContentValues values;

        private String title;
        private String description;
        private String place;
        private String hasAlarm;

        private String filterFromDate;
        private String filterToDate;
        private String matchField;
        private String matchValue;


        /**
         * Fields are read in a fixed order: fromDate, toDate, title, description, place,
         * ownerEmail. If a present key has an empty value, the constructor returns at once, so
         * that field and all later ones are never read, and range and values stay null.
         */
        EventQuery(JsonObject calenderEventTag, JsonObject pageData) {

            // read fromdate
            if (calenderEventTag.containsKey("fromDate")) {
                String t = PageUtils.getFormValue(calenderEventTag, "fromDate");
                // An empty or null value here ends construction early, leaving range null, which
                // insertEvent and updateEvent report as -1.
                if (t == null || !(t.length() > 0))
                    return;
                // Placeholder text is resolved against the page data only while a page is current,
                // otherwise the raw text is kept as the date.
                if (PageUtils.containsDatePlaceholder(t) && PageUtils.getCurrentPage() != null) {
                    fromDate = PageUtils.resolveValue(pageData, t, null);
                } else {
                    fromDate = t;
                }
            }

            // read todate
            if (calenderEventTag.containsKey("toDate")) {
                String t = PageUtils.getFormValue(calenderEventTag, "toDate");

                if (t == null || !(t.length() > 0))
                    return;

                if (PageUtils.containsDatePlaceholder(t) && PageUtils.getCurrentPage() != null) {
                    toDate = PageUtils.resolveValue(pageData, t, null);
                } else {
                    toDate = t;
                }

            }

            // read title
            if (calenderEventTag.containsKey("title")) {
                String t = PageUtils.getFormValue(calenderEventTag, "title");

                if (t == null || !(t.length() > 0))
                    return;

                if (PageUtils.containsDatePlaceholder(t) && PageUtils.getCurrentPage() != null) {
                    title = PageUtils.resolveValue(pageData, t, null);
                } else {
                    title = t;
                }

            }

            // read description
            if (calenderEventTag.containsKey("description")) {
                String t = PageUtils.getFormValue(calenderEventTag, "description");

                if (t == null || !(t.length() > 0))
                    return;

                if (PageUtils.containsDatePlaceholder(t) && PageUtils.getCurrentPage() != null) {
                    description = PageUtils.resolveValue(pageData, t, null);
                } else {
                    description = t;
                }

            }

            // read place
            if (calenderEventTag.containsKey("place")) {
                String t = PageUtils.getFormValue(calenderEventTag, "place");

                if (t == null || !(t.length() > 0))
                    return;

                if (PageUtils.containsDatePlaceholder(t) && PageUtils.getCurrentPage() != null) {
                    place = PageUtils.resolveValue(pageData, t, null);
                } else {
                    place = t;
                }

            }

            if (calenderEventTag.containsKey("ownerEmail")) {
                String t = PageUtils.getFormValue(calenderEventTag, "ownerEmail");
                if (t == null || !(t.length() > 0)) {
                    return;
                }
                if (PageUtils.containsDatePlaceholder(t) && PageUtils.getCurrentPage() != null) {
                    ownerEmail = PageUtils.resolveValue(pageData, t, null);
                } else {
                    ownerEmail = t;
                }
            }

            // A date the tag did not supply falls back to the page's own fromdate (and below,
            // todate) field.
            if (fromDate == null || !(fromDate.length() > 0)) {
                fromDate = PageUtils.getFormValue(pageData, "fromdate");
            }

            if (toDate == null || !(toDate.length() > 0)) {
                toDate = PageUtils.getFormValue(pageData, "todate");
            }

            if (calenderEventTag.containsKey("hasAlarm")) {
                // The entry must be a StringValue. Its text is later read with Boolean.valueOf, so
                // only "true" in any letter case enables the alarm, and a missing key means false.
                hasAlarm = ((StringValue) calenderEventTag.get("hasAlarm")).toString();
            }

            filterFromDate = resolveFilterValue("filterFromDate", calenderEventTag, pageData);
            filterToDate = resolveFilterValue("filterToDate", calenderEventTag, pageData);
            matchField = resolveFilterValue("matchField", calenderEventTag, pageData);
            matchValue = resolveFilterValue("matchValue", calenderEventTag, pageData);

            // Example: with matchField "status" and matchValue "OPEN", matched becomes true when
            // the page's status field reads "open". An empty matchValue or page value never
            // matches.
            if (matchField != null && matchValue != null) {
                if (matchValue.length() > 0) {
                    String tmp = PageUtils.getFormValue(pageData, matchField);
                    if (tmp != null && tmp.length() > 0) {
                        if (matchValue.equalsIgnoreCase(tmp)) {
                            matched = true;
                        }
                    }
                }
            }

            // Built even when the dates are missing. Validity is checked later by insertEvent and
            // updateEvent, not here.
            range = new EventTimeRange(fromDate, toDate, calenderEventTag, pageData);

            // A key present in the tag but resolved to nothing writes an empty string, so an
            // update clears that column instead of leaving it unchanged.
            values = new ContentValues();
            if (title != null && title.length() > 0) {
                values.put(Events.TITLE, title);
            } else if (calenderEventTag.containsKey("title")) {
                values.put(Events.TITLE, "");
            }

            if (description != null && description.length() > 0) {
                values.put(Events.DESCRIPTION, description);
            } else if (calenderEventTag.containsKey("description")) {
                values.put(Events.DESCRIPTION, "");
            }

            if (place != null && place.length() > 0) {
                values.put(Events.EVENT_LOCATION, place);
            } else if (calenderEventTag.containsKey("eventLocation")) {
                values.put(Events.EVENT_LOCATION, "");
            }

            // These come from EventTimeRange and are 0 when the range is invalid. Callers check
            // range.isValid() before using these values.
            values.put(Events.DTSTART, range.getStartMillis());
            values.put(Events.DTEND, range.getEndMillis());
            values.put(Events.HAS_ALARM, Boolean.valueOf(hasAlarm));
            // Times are stored with the device's default time zone ID, the same zone parseDate
            // uses to read the texts.
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }

        /**
         * Reads the same text as the HAS_ALARM value, so the reminder logic and the stored flag
         * agree.
         */
        public boolean isAlarmEnabled() {
            return Boolean.valueOf(hasAlarm).booleanValue();
        }

        /**
         * True only when matchField is "eventid" in any letter case.
         */
        public boolean isEventIdMatch() {

            if ("eventid".equalsIgnoreCase(matchField)) {
                return true;
            }

            return false;
        }

        /**
         * Must run before values is used for an insert, since the constructor never sets
         * CALENDAR_ID.
         */
        public void setCalendarId(int id) {
            values.put(Events.CALENDAR_ID, id);
        }
    }

    /**
     * Converts the from/to date texts into epoch millis and records whether both are usable.
     */
    class EventTimeRange {
        private String startText;
        private String endText;

        private long startMillis;
        private long endMillis;

        private boolean valid;

        public EventTimeRange(String fromDate, String toDate, JsonObject calendarTag, JsonObject pageData) {

            startText = fromDate;
            endText = toDate;
            valid = true;

            // Both texts must be non-null and non-empty, otherwise the range is invalid and both
            // millis stay 0.
            if (startText != null && endText != null) {
                if (startText.length() > 0 && endText.length() > 0) {
                    startMillis = parseDate(startText);
                    endMillis = parseDate(endText);
                } else {
                    valid = false;
                    return;
                }
            } else {
                valid = false;
                return;
            }

            // a date that failed to parse yields 0
            if (startMillis == 0 || endMillis == 0) {
                valid = false;
                return;
            }

        }

        public long getEndMillis() {
            return endMillis;
        }

        public long getStartMillis() {
            return startMillis;
        }

        public boolean isValid() {
            return valid;
        }
    }

    // accepts single calendar only
    class CalendarSource {
        /**
         * Stays -1 until a calendar row is read. Together with calendarName it decides validity.
         */
        private int calendarId = -1;
        private String calendarName = null;

        private Uri calendarsUri = null;
        private Uri eventsUri;
        private Uri remindersUri;

        private boolean valid;

        /**
         * Queries every calendar and picks the one whose owner account equals ownerEmail, ignoring
         * case. If none matches or no email is given, it picks the first calendar. Any exception
         * during the query marks the source invalid.
         */
        public CalendarSource(String ownerEmail) {
            valid = true;

            ContentResolver contentResolver = AppMgr.getInstance().getContext().getContentResolver();

            calendarsUri = getCalendarsUri();
            // Qualified because CalendarSource declares its own getEventsUri and getRemindersUri,
            // which would otherwise shadow the outer provider URIs.
            eventsUri = CalendarEventManager.this.getEventsUri();
            remindersUri = CalendarEventManager.this.getRemindersUri();
            String[] projection = getProjection();

            Cursor calendarListCursor;

            if (calendarsUri == null || eventsUri == null) {
                valid = false;
                return;
            }
            try {
                // The projection's column order fixes the indexes used below: 0 is _ID, 1 is NAME,
                // 2 is OWNER_ACCOUNT.
                calendarListCursor = MAMContentResolverManagement.query(contentResolver, calendarsUri, projection, null, null, null);

                if (calendarListCursor != null) {
                    if (calendarListCursor.moveToFirst()) {
                        // The loop is bounded by getCount and advances manually, so each row is
                        // examined at most once.
                        for (int i = 0; i < calendarListCursor.getCount(); i++) {
                            String name = calendarListCursor.getString(2);

                            // With no owner email the scan stops at once, and the first-row
                            // fallback below chooses the calendar.
                            if (ownerEmail == null) {
                                break;
                            } else if (name.equalsIgnoreCase(ownerEmail)) {
                                calendarId = calendarListCursor.getInt(0);
                                calendarName = name;
                                break;
                            }
                            calendarListCursor.moveToNext();
                        }
                    }

                    //calendar name/account specified by the user is invalid
                    //pick the first one if there is one
                    if (calendarName == null) {
                        // Rewinds to the first row. Here calendarName takes the NAME column, while
                        // a matched calendar stores its owner account instead.
                        if (calendarListCursor.moveToFirst()) {
                            calendarId = calendarListCursor.getInt(0);
                            calendarName = calendarListCursor.getString(1);
                        }
                    }
                    calendarListCursor.close();
                } else {
                    valid = false;
                }
            } catch(Exception e){
               // A failed query marks the source invalid, but any id already read is kept.
               valid = false;
            }



            // Reached after an empty calendar list or a null cursor. The source stays invalid and
            // every write operation then returns -1.
            if (calendarId < 0 && calendarName == null) {
                valid = false;
                return;
            }
        }

        public int getCalendarId() {
            return calendarId;
        }

        public Uri getEventsUri() {
            return eventsUri;
        }

        public Uri getEventUri(int baseEventId) {
            return ContentUris.withAppendedId(eventsUri, baseEventId);

        }

        public Uri getRemindersUri() {
            return remindersUri;
        }

        public boolean isValid() {
            return valid;
        }
    }


    /**
     * Tries "MM-dd-yyyy HH:mm" first in the default time zone and leniently, then "yyyy-MM-dd
     * HH:mm" when the first result is before 1970. Returns 0 after logging a ParseException.
     */
    private long parseDate(String calendarDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm", AppMgr.getInstance().getLocale());
        simpleDateFormat.getTimeZone();
        try {
            long parseDateTemp = simpleDateFormat.parse(calendarDate).getTime();
            // Example: "2024-05-01 10:30" under the first pattern reads month 2024, day 5, year 1.
            // Lenient rollover lands around year 169, giving negative millis and a retry with the
            // year-first pattern.
            if(parseDateTemp<0)
            {

                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppMgr.getInstance().getLocale());
                simpleDateFormat.getTimeZone();
                return simpleDateFormat.parse(calendarDate).getTime();
            }
            else
                return parseDateTemp;

        } catch (ParseException e) {
            LogUtil.logException(e);
        }

        // 0 serves as the failure value, which EventTimeRange treats as an invalid date.
        return 0;
    }

    /**
     * Formats in the year-first pattern, which parseDate accepts as its second pattern. Returns
     * the literal text "null" if formatting throws.
     */
    private String formatDate(long millis) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppMgr.getInstance().getLocale());
            simpleDateFormat.setLenient(true);
            simpleDateFormat.getTimeZone();

            return simpleDateFormat.format(millis);
        } catch(Exception e) {

        }

        return "null";
    }

    /**
     * Reads filterFromDate and, optionally, filterToDate from params, lists events lying fully
     * inside that span, and replaces the contents of appexe_tmp_events with them. Returns -1 on
     * missing dates, a null cursor, a failure, or no rows copied.
     */
    public int queryEvents(JsonObject params) {

        String fromDateString = null;
        if (params.containsKey("filterFromDate")) {
            fromDateString = PageUtils.getFormValue(params, "filterFromDate");
        }
        if (fromDateString == null || fromDateString.length() <= 0) {
            return -1;
        }

        // resolvedFromDate is a field. A value with a placeholder is resolved against the current
        // page, and a plain value is used as given.
        if (PageUtils.containsDatePlaceholder(fromDateString) && PageUtils.getCurrentPage() != null) {
            // If the text has a placeholder but no page is current, neither branch runs and the
            // field keeps the value an earlier call left.
            resolvedFromDate = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), fromDateString);
        } else if (!PageUtils.containsDatePlaceholder(fromDateString)) {
            resolvedFromDate = fromDateString;
        }

        if (resolvedFromDate == null || resolvedFromDate.length() <= 0) {
            return -1;
        }

        // without a filterToDate, the filterFromDate value is resolved again for the end of the range
        String toDateString = fromDateString;
        if (params.containsKey("filterToDate")) {
            toDateString = PageUtils.getFormValue(params, "filterToDate");
        }
        if (toDateString == null || toDateString.length() <= 0) {
            return -1;
        }

        if (PageUtils.containsDatePlaceholder(toDateString) && PageUtils.getCurrentPage() != null) {
            resolvedToDate = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), toDateString);
        } else if (!PageUtils.containsDatePlaceholder(toDateString)) {
            resolvedToDate = toDateString;
        }

        if (resolvedToDate == null || resolvedToDate.length() <= 0) {
            return -1;
        }

        // A text that fails both patterns becomes 0 here and still filters the query, because no
        // validity check follows.
        fromMillis = parseDate(resolvedFromDate);
        toMillis = parseDate(resolvedToDate);

        // Matches events that start at or after fromMillis and end at or before toMillis. When
        // both bounds come from the same text, only events starting and ending at that exact
        // instant qualify.
        String selection = Events.DTSTART + " >= " + fromMillis + " AND " + Events.DTEND + " <= " + toMillis;
        Cursor eventListCursor = MAMContentResolverManagement.query(AppMgr.getInstance().getContext().getContentResolver(), calendarSource.getEventsUri(),
                new String[]{Events._ID, Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION,
                        Events.HAS_ALARM}, selection, null, null);

        if (eventListCursor == null) {
            return -1;
        }

        // The local database is opened on demand, because queryEvents may be the first database
        // use.
        if (!DbManager.getInstance().isOpen()) {
            DbManager.getInstance().init(AppMgr.getInstance().getContext());
        }

        String tableName = "appexe_tmp_events";

        // clear table content
        DbManager.getInstance().clearTable(tableName);

        // Column types for MobListUtils.readCursorRow. Every column is read as TEXT except the
        // alarm flag, which is BOOLEAN.
        JsonObject cursorFields = new JsonObject();

        // define eventCursor Fields
        cursorFields.put(Events._ID, new StringValue("TEXT"));
        cursorFields.put(Events.TITLE, new StringValue("TEXT"));
        cursorFields.put(Events.DESCRIPTION, new StringValue("TEXT"));
        cursorFields.put(Events.DTSTART, new StringValue("TEXT"));
        cursorFields.put(Events.DTEND, new StringValue("TEXT"));
        cursorFields.put(Events.EVENT_LOCATION, new StringValue("TEXT"));
        cursorFields.put(Events.HAS_ALARM, new StringValue("BOOLEAN"));

        boolean success = false;

        // An empty cursor skips the copy loop. success stays false, so the cleared table is
        // returned with -1.
        if (eventListCursor.moveToFirst()) {

            try {

                // read the cursor rows and make corresponding JsonObject data and insert it into DB.

                do {
                    JsonObject cursorObj = MobListUtils.readCursorRow(eventListCursor, cursorFields, Events._ID);
                    // Copies the provider's hasAlarm entry under the lowercase key that
                    // buildEventRecord reads. The cast requires that entry to be a NumberValue or
                    // absent.
                    cursorObj.put("hasalarm", (NumberValue) cursorObj.get("hasAlarm"));
                    JsonObject rowData = buildEventRecord(cursorObj);
                    // success is overwritten on every row, so the result reflects only the last
                    // row's insert.
                    success = DbManager.getInstance().insertRecord(tableName, rowData);

                } while (eventListCursor.moveToNext());


            } catch (Exception e) {
                // Any failure while copying empties the table, so a partial result is never left
                // behind.
                DbManager.getInstance().clearTable(tableName);
                LogUtil.logException(e);
                return -1;
            }

        }

        eventListCursor.close();


        // A failed final insert also empties the table, so callers see either a full result or
        // nothing.
        if (!success) {
            DbManager.getInstance().clearTable(tableName);
        }

        return success ? 1 : -1;
    }

    /**
     * Maps one provider row onto the record keys the page uses: id and eventid (both the event
     * _ID), title, description, fromdate, todate, place and hasalarm. Missing text becomes "".
     * Start and end millis are formatted as "yyyy-MM-dd HH:mm".
     */
    private JsonObject buildEventRecord(JsonObject cursorObj) {
        JsonObject rowData = new JsonObject();

        String eventId = PageUtils.getFormValue(cursorObj, Events._ID);

        String title = PageUtils.getFormValue(cursorObj, Events.TITLE);
        String desc = PageUtils.getFormValue(cursorObj, Events.DESCRIPTION);

        String fromDateString = "";
        String toDateString = "";

        if (cursorObj.containsKey(Events.DTSTART)) {
            // DTSTART was read as TEXT, so it is parsed back to a long before formatting.
            fromDateString = formatDate(Long.parseLong(cursorObj.get(Events.DTSTART).toString()));
        }

        if (cursorObj.containsKey(Events.DTEND)) {
            toDateString = formatDate(Long.parseLong(cursorObj.get(Events.DTEND).toString()));
        }

        String eventLocation = PageUtils.getFormValue(cursorObj, Events.EVENT_LOCATION);

        String hasalarm = PageUtils.getFormValue(cursorObj, "hasalarm");


        if (eventId != null && eventId.length() > 0) {
            rowData.put("id", new StringValue(eventId));
        } else {
            rowData.put("id", new StringValue(""));
        }

        if (eventId != null && eventId.length() > 0) {
            rowData.put("eventid", new StringValue(eventId));
        } else {
            rowData.put("eventid", new StringValue(""));
        }
        if (title != null && title.length() > 0) {
            rowData.put("title", new StringValue(title));
        } else {
            rowData.put("title", new StringValue(""));
        }

        if (desc != null && desc.length() > 0) {
            rowData.put("description", new StringValue(desc));
        } else {
            rowData.put("description", new StringValue(""));
        }

        rowData.put("fromdate", new StringValue(fromDateString));
        rowData.put("todate", new StringValue(toDateString));

        if (eventLocation != null && eventLocation.length() > 0) {
            rowData.put("place", new StringValue(eventLocation));
        } else {
            rowData.put("place", new StringValue(""));
        }

        if (eventLocation != null && eventLocation.length() > 0) {
            rowData.put("place", new StringValue(eventLocation));
        } else {
            rowData.put("place", new StringValue(""));
        }

        // hasalarm is added only when present, so a row without it has no such key at all.
        if (hasalarm != null && hasalarm.length() > 0) {
            rowData.put("hasalarm", new NumberValue(hasalarm));
        }
        return rowData;
    }


    /**
     * Column order matters: CalendarSource reads these positions by index.
     */
    @TargetApi(14)
    private String[] getProjection() {
        return new String[]{
                Calendars._ID,                          // 0
                Calendars.NAME,                         // 1
                Calendars.OWNER_ACCOUNT,                // 2
        };
    }

    @TargetApi(14)
    private Uri getEventsUri() {
        return Events.CONTENT_URI;
    }

    @TargetApi(14)
    private Uri getCalendarsUri() {
        return Calendars.CONTENT_URI;
    }

    @TargetApi(14)
    private Uri getRemindersUri() {
        return Reminders.CONTENT_URI;
    }
    /**
     * Builds an alert-method reminder set 10 minutes before the given event.
     */
    @TargetApi(14)
    private ContentValues buildReminderValues(int eventId){
        ContentValues reminderValues = new ContentValues();
        int reminderValue = 10;
        reminderValues.put(Reminders.MINUTES, reminderValue);
        reminderValues.put(Reminders.EVENT_ID , eventId);
        reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);

        return reminderValues;

    }

    /**
     * Returns null when the tag lacks the field or its value is empty. Otherwise it returns the
     * value as given. A value containing a placeholder has every "[" and "]" removed and is looked
     * up as a page field name, so "[eventid]" yields the page's eventid value.
     */
    private String resolveFilterValue(String fieldName, JsonObject calendarEventTag, JsonObject pageData) {
        String value = null;

        if (calendarEventTag.containsKey(fieldName)) {
            value = PageUtils.getFormValue(calendarEventTag, fieldName);
        }
        if (value == null || !(value.length() > 0)) {
            return null;
        }

        if (PageUtils.containsDatePlaceholder(value)) {
            return PageUtils.getFormValue(pageData, value.replace("[", "").replace("]", ""));

        } else {
            return value;
        }
    }

    /**
     * Requires a valid calendar and a valid time range. It inserts the prepared values, appends a
     * matching record to appexe_tmp_events, and, when the alarm is on, adds a 10-minute reminder.
     * Returns 1 once the event exists, even if the reminder step does nothing.
     */
    public int insertEvent() {

        if (!calendarSource.isValid()) {
            return -1;
        }

        if (queryHelper.range == null || !queryHelper.range.isValid()) {
            return -1;
        }

        // Must precede the insert, because values has no CALENDAR_ID until this call.
        queryHelper.setCalendarId(calendarSource.getCalendarId());

        Uri newEvent = null;
        try {
            newEvent = MAMContentResolverManagement.insert(AppMgr.getInstance().getContext().getContentResolver(), calendarSource.getEventsUri(), queryHelper.values);
        } catch(Exception e) {
            LogUtil.logException(e);
            return -1;
        }



        if (newEvent == null) {
            return -1;
        }

        JsonObject eventRecord = new JsonObject();

        // The provider returns the new event's URI, whose last segment is its row id.
        eventRecord.put("eventid", new StringValue(newEvent.getLastPathSegment()));
        eventRecord.put("title", new StringValue(queryHelper.values.getAsString(Events.TITLE)));
        eventRecord.put("description", new StringValue(queryHelper.values.getAsString(Events.DESCRIPTION)));
        eventRecord.put("fromdate", new StringValue(formatDate(queryHelper.values.getAsLong(Events.DTSTART))));
        eventRecord.put("todate", new StringValue(formatDate(queryHelper.values.getAsLong(Events.DTEND))));
        eventRecord.put("place", new StringValue(""+queryHelper.values.getAsString(Events.EVENT_LOCATION)));
        eventRecord.put("hasalarm", new StringValue(queryHelper.values.getAsString(Events.HAS_ALARM)));

        // Keeps the local event list in step with the calendar without running queryEvents again.
        DbManager.getInstance().insertRecord("appexe_tmp_events", eventRecord);

        if(queryHelper.isAlarmEnabled()) {
            // Queries the new event's URI to read back its numeric _ID, which the reminder row
            // must reference.
            Cursor queryCursor = MAMContentResolverManagement.query(AppMgr.getInstance().getContext().getContentResolver(), newEvent, new String[]{ Events._ID },null,null,null);
            if(queryCursor != null){

                // -1227 marks "no row read". A reminder is inserted only when a real id was found.
                int insertedEventId = -1227;
                if(queryCursor.moveToFirst()){
                    insertedEventId=queryCursor.getInt(0);
                }
                if(!queryCursor.isClosed()){
                    queryCursor.close();
                }
                if(insertedEventId!=-1227){
                    ContentValues reminderValues = buildReminderValues(insertedEventId);
                    MAMContentResolverManagement.insert(AppMgr.getInstance().getContext().getContentResolver(),calendarSource.getRemindersUri(),reminderValues);
                }
            }

        }

        return 1;
    }

    /**
     * Deletes the event whose id the page's eventid field held at construction. A missing id, a
     * non-numeric id (caught as an exception) or zero deleted rows gives -1.
     */
    public int deleteEvent() {
        if (!calendarSource
                .isValid()
                ) {
            return -1;
        }
        int affectedRows = 0;
        String aid = PageUtils.getFormValue(pageData, "eventid");
        if (aid == null) {
            return -1;
        }

        try {
            affectedRows = MAMContentResolverManagement.delete(AppMgr.getInstance().getContext().getContentResolver(), calendarSource
                    .getEventUri(Integer.parseInt(aid)), null, null);
        } catch(Exception e) {
            LogUtil.logException(e);
            return -1;
        }


        if (affectedRows <= 0) {
            return -1;
        }

        return 1;
    }

    /**
     * Scans all events for one whose _ID text equals the page's eventid, then updates it with the
     * prepared values. Returns -1 when the calendar or range is invalid, the id is missing, no
     * event matches, or nothing is updated.
     */
    public int updateEvent() {

        if (!calendarSource.isValid()) {
            return -1;
        }

        if (queryHelper.range == null || !queryHelper.range.isValid()) {
            return -1;
        }

        int affectedRows = 0;
        String aid = PageUtils.getFormValue(pageData, "eventid");
        if (aid == null) {
            return -1;
        }

        Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/events");
        Cursor check = MAMContentResolverManagement.query(AppMgr.getInstance().getContext().getContentResolver(),CALENDAR_URI, null, null, null, null);

        if(check.moveToFirst()) {
            do {
                // Compares ids as text, so "007" would not match the provider's "7".
                if (check.getString(check.getColumnIndex(Events._ID)).equals(aid)) {


                    try {
                        calendarId = calendarSource.getCalendarId();
                        affectedRows = MAMContentResolverManagement.update(AppMgr.getInstance().getContext().getContentResolver(), calendarSource
                                .getEventUri(Integer.parseInt(aid)), queryHelper.values, null, null);


                    } catch (Exception e) {
                        LogUtil.logException(e);
                        return -1;
                    }



                    if (affectedRows <= 0) {
                        return -1;
                    }



                    // Updates the existing reminder rows for this event. If none were updated, a
                    // new reminder is inserted, so exactly one insert follows a miss.
                    if (queryHelper.isAlarmEnabled()) {
                        int id = Integer.parseInt(aid);
                        Uri updateUri = calendarSource.getRemindersUri();
                        ContentValues values_alarm = buildReminderValues(id);
                        int updateValue = MAMContentResolverManagement.update(AppMgr.getInstance().getContext().getContentResolver(), updateUri, values_alarm, Reminders.EVENT_ID + " = ?", new String[]{String.valueOf(id)});
                        LogUtil.verbose("LALALA", "Return value 2 is "+updateValue);
                        if (updateValue <= 0) {
                            MAMContentResolverManagement.insert(AppMgr.getInstance().getContext().getContentResolver(), calendarSource.getRemindersUri(), values_alarm);
                        }
                    }



                    return 1;

                }
            } while (check.moveToNext());
        }
        LogUtil.verbose("","");
        queryHelper.isEventIdMatch();

        // Reached only when no event id matched during the scan.
        return -1;
    }



}
