/*
 * Stand-in for the phone's call log provider (authority call_log), which the test host does not
 * have, kept in an in-memory SQLite database:
 *
 * - content://call_log/calls and content://call_log/calls/<id>: one row per call with the columns
 *   _id, number, date (ms), duration (s), type (1 incoming, 2 outgoing, 3 missed), new, name,
 *   numbertype, numberlabel.
 * - query, insert, update and delete as given; the projection, selection and sort order go into
 *   the SQL as they are (the app pages with "date LIMIT n OFFSET m" in the sort order). An insert
 *   answers content://call_log/calls/<new id>; a missing date is the current time.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CallLogProvider extends ContentProvider {

    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("call_log", "calls", CALLS);
        MATCHER.addURI("call_log", "calls/#", CALLS_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1,"
                + " name TEXT, numbertype INTEGER, numberlabel TEXT)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        return db.query("calls", projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != CALLS) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        ContentValues v = new ContentValues(values);
        if (!v.containsKey("date")) {
            v.put("date", System.currentTimeMillis());
        }
        return ContentUris.withAppendedId(Uri.parse("content://call_log/calls"), db.insertOrThrow("calls", null, v));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("calls", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("calls", where(uri, selection), args(uri, selectionArgs));
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** For content://call_log/calls/<id>, "_id = ?" and the caller's selection. */
    private static String where(Uri uri, String selection) {
        if (match(uri) == CALLS) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) == CALLS) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }
}
