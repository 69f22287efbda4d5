/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which the test
 * host does not have: the calendars, events, reminders and attendees tables in an in-memory
 * SQLite database, with the columns of CalendarContract that the app's calendar DAO uses.
 *
 * - content://com.android.calendar/calendars[/<id>]: _id, name, calendar_displayName,
 *   calendar_color, account_name, account_type, ownerAccount, calendar_access_level, visible,
 *   calendar_timezone, sync_events. As on a phone, calendars are written only by their account's
 *   sync adapter: inserts, updates and deletes need the query parameters caller_is_syncadapter=true,
 *   account_name and account_type (an insert takes its account from them). Deleting a calendar
 *   deletes its events.
 * - content://com.android.calendar/events[/<id>]: _id, calendar_id, title, eventLocation,
 *   description, dtstart, dtend, duration, allDay, eventTimezone, rrule, accessLevel,
 *   availability, hasAttendeeData, deleted. An insert needs calendar_id (of an existing
 *   calendar), dtstart and eventTimezone. A delete by an app only marks the event deleted=1 (a
 *   sync adapter's delete removes it); a removed event takes its reminders and attendees along.
 * - content://com.android.calendar/reminders[/<id>]: _id, event_id, minutes, method.
 * - content://com.android.calendar/attendees[/<id>]: _id, event_id, attendeeName,
 *   attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType.
 * query, insert, update and delete take projection, selection, selection arguments and sort
 * order on these columns; an id in the URI narrows them to that row.
 */
package host.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class CalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private static final String[] TABLES = {"calendars", "events", "reminders", "attendees"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(AUTHORITY, TABLES[i], 2 * i);
            MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " calendar_displayName TEXT, calendar_color INTEGER, account_name TEXT NOT NULL,"
                + " account_type TEXT NOT NULL, ownerAccount TEXT, calendar_access_level INTEGER,"
                + " visible INTEGER NOT NULL DEFAULT 1, calendar_timezone TEXT, sync_events INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                + " allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, rrule TEXT,"
                + " accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0,"
                + " hasAttendeeData INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                + " minutes INTEGER NOT NULL DEFAULT -1, method INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER NOT NULL DEFAULT 0,"
                + " attendeeRelationship INTEGER NOT NULL DEFAULT 0, attendeeType INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        if (m < 0) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return m;
    }

    private static String table(int match) {
        return TABLES[match / 2];
    }

    /** The selection narrowed to the URI's row when it names one. */
    private static String where(Uri uri, int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    private static void requireSyncAdapter(Uri uri) {
        if (!isSyncAdapter(uri) || TextUtils.isEmpty(uri.getQueryParameter("account_name"))
                || TextUtils.isEmpty(uri.getQueryParameter("account_type"))) {
            throw new IllegalArgumentException("calendars are written by their account's sync adapter only: " + uri);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int m = match(uri);
        return db.query(table(m), projection, where(uri, m, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int m = match(uri);
        if (m % 2 == 1) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        String table = table(m);
        ContentValues v = new ContentValues(values);
        if (table.equals("calendars")) {
            requireSyncAdapter(uri);
            v.put("account_name", uri.getQueryParameter("account_name"));
            v.put("account_type", uri.getQueryParameter("account_type"));
        } else if (table.equals("events")) {
            Long calendarId = v.getAsLong("calendar_id");
            if (calendarId == null || !exists("calendars", calendarId)) {
                throw new IllegalArgumentException("New events need an existing calendar_id");
            }
            if (v.getAsLong("dtstart") == null || TextUtils.isEmpty(v.getAsString("eventTimezone"))) {
                throw new IllegalArgumentException("New events need dtstart and eventTimezone");
            }
            v.remove("deleted");
        } else {
            Long eventId = v.getAsLong("event_id");
            if (eventId == null || !exists("events", eventId)) {
                throw new IllegalArgumentException("Needs the event_id of an existing event");
            }
        }
        long id = db.insert(table, null, v);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int m = match(uri);
        String table = table(m);
        if (table.equals("calendars")) {
            requireSyncAdapter(uri);
        }
        int n = db.update(table, values, where(uri, m, selection), selectionArgs);
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int m = match(uri);
        String table = table(m);
        String where = where(uri, m, selection);
        int n;
        if (table.equals("calendars")) {
            requireSyncAdapter(uri);
            Cursor c = db.query("calendars", new String[] {"_id"}, where, selectionArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    removeEvents("calendar_id=?", new String[] {String.valueOf(c.getLong(0))});
                }
            } finally {
                c.close();
            }
            n = db.delete("calendars", where, selectionArgs);
        } else if (table.equals("events")) {
            if (isSyncAdapter(uri)) {
                n = removeEvents(where, selectionArgs);
            } else {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                n = db.update("events", deleted, where, selectionArgs);
            }
        } else {
            n = db.delete(table, where, selectionArgs);
        }
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    private int removeEvents(String where, String[] args) {
        Cursor c = db.query("events", new String[] {"_id"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                String[] id = {String.valueOf(c.getLong(0))};
                db.delete("reminders", "event_id=?", id);
                db.delete("attendees", "event_id=?", id);
            }
        } finally {
            c.close();
        }
        return db.delete("events", where, args);
    }

    private boolean exists(String table, long id) {
        Cursor c = db.query(table, new String[] {"_id"}, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
