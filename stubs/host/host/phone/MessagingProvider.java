/*
 * Stand-in for the phone's message store (the telephony providers with authorities sms, mms and
 * mms-sms), which the test host does not have. One provider serves the three authorities over one
 * in-memory SQLite database, so SMS and MMS share their conversations (threads) as on a phone:
 *
 * - content://sms and content://sms/<id>: SMS rows with the columns _id, thread_id, address,
 *   date (ms), read, status, type (1 inbox, 2 sent, 3 draft, ...), subject, body, service_center,
 *   locked. query/insert/update/delete as given; the projection, selection and sort order go into
 *   the SQL as they are (the app puts whole expressions and "LIMIT n OFFSET m" there) and may name
 *   the table threads (_id, recipients, date, message_count, snippet). An insert without
 *   thread_id joins the conversation of its address, created when new; the result is
 *   content://sms/<new id>.
 * - content://mms and content://mms/<id>: MMS messages with _id, thread_id, date (s), msg_box,
 *   read, sub, ct_t, m_cls, m_type, locked. Deleting a message deletes its parts and addresses.
 * - content://mms/<id>/part: its parts (_id, mid, seq, ct, name, chset, fn, cid, cl, _data, text).
 *   A part inserted without text gets a data file, written and read through
 *   content://mms/part/<part id> (openFile); the insert answers that URI.
 * - content://mms/<id>/addr: its addresses (_id, msg_id, contact_id, address, type, charset).
 * - content://mms-sms/threadID?recipient=a&recipient=b: the _id of the conversation with exactly
 *   these recipients, created when new.
 * - content://mms-sms/conversations: delete with a selection on thread_id deletes those SMS and
 *   MMS messages.
 * After every change each conversation's message_count, date and snippet are recomputed; a delete
 * also removes the conversations it leaves without messages.
 */
package host.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class MessagingProvider extends ContentProvider {

    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final int MMS = 3;
    private static final int MMS_ID = 4;
    private static final int MMS_PART = 5;
    private static final int MMS_ADDR = 6;
    private static final int PART_ID = 7;
    private static final int THREAD_ID = 8;
    private static final int CONVERSATIONS = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/part", MMS_PART);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        MATCHER.addURI("mms", "part/#", PART_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
    }

    private SQLiteDatabase db;
    private File partDir;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " recipients TEXT NOT NULL UNIQUE, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, snippet TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, sub TEXT, ct_t TEXT,"
                + " m_cls TEXT, m_type INTEGER, locked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, fn TEXT, cid TEXT,"
                + " cl TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
        partDir = new File(getContext().getFilesDir(), "mms_parts");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        switch (match(uri)) {
            case SMS:
                return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
            case SMS_ID:
                return db.query("sms", projection, and("_id", selection), args(uri, 0, selectionArgs), null, null, sortOrder);
            case MMS:
                return db.query("pdu", projection, selection, selectionArgs, null, null, sortOrder);
            case MMS_ID:
                return db.query("pdu", projection, and("_id", selection), args(uri, 0, selectionArgs), null, null, sortOrder);
            case MMS_PART:
                return db.query("part", projection, and("mid", selection), args(uri, 0, selectionArgs), null, null,
                        sortOrder);
            case MMS_ADDR:
                return db.query("addr", projection, and("msg_id", selection), args(uri, 0, selectionArgs), null, null,
                        sortOrder);
            case PART_ID:
                return db.query("part", projection, and("_id", selection), args(uri, 1, selectionArgs), null, null,
                        sortOrder);
            case THREAD_ID:
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                cursor.addRow(new Object[]{threadOf(uri.getQueryParameters("recipient"))});
                return cursor;
            default:
                throw new UnsupportedOperationException("query " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        long id;
        switch (match(uri)) {
            case SMS:
                if (v.getAsLong("thread_id") == null) {
                    List<String> recipients = new ArrayList<String>();
                    recipients.add(v.getAsString("address"));
                    v.put("thread_id", threadOf(recipients));
                }
                if (!v.containsKey("date")) {
                    v.put("date", System.currentTimeMillis());
                }
                id = db.insertOrThrow("sms", null, v);
                updateThreads();
                return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
            case MMS:
                if (!v.containsKey("date")) {
                    v.put("date", System.currentTimeMillis() / 1000);
                }
                id = db.insertOrThrow("pdu", null, v);
                updateThreads();
                return ContentUris.withAppendedId(Uri.parse("content://mms"), id);
            case MMS_PART:
                v.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
                id = db.insertOrThrow("part", null, v);
                if (!v.containsKey("text")) {
                    ContentValues data = new ContentValues();
                    data.put("_data", new File(partDir, "PART_" + id).getAbsolutePath());
                    db.update("part", data, "_id = ?", new String[]{String.valueOf(id)});
                }
                return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
            case MMS_ADDR:
                v.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
                id = db.insertOrThrow("addr", null, v);
                return Uri.parse(uri + "/" + id);
            default:
                throw new UnsupportedOperationException("insert " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (match(uri)) {
            case SMS:
                count = db.update("sms", values, selection, selectionArgs);
                break;
            case SMS_ID:
                count = db.update("sms", values, and("_id", selection), args(uri, 0, selectionArgs));
                break;
            case MMS:
                count = db.update("pdu", values, selection, selectionArgs);
                break;
            case MMS_ID:
                count = db.update("pdu", values, and("_id", selection), args(uri, 0, selectionArgs));
                break;
            case PART_ID:
                return db.update("part", values, and("_id", selection), args(uri, 1, selectionArgs));
            default:
                throw new UnsupportedOperationException("update " + uri);
        }
        updateThreads();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (match(uri)) {
            case SMS:
                count = db.delete("sms", selection, selectionArgs);
                break;
            case SMS_ID:
                count = db.delete("sms", and("_id", selection), args(uri, 0, selectionArgs));
                break;
            case MMS:
                count = deleteMms(selection, selectionArgs);
                break;
            case MMS_ID:
                count = deleteMms(and("_id", selection), args(uri, 0, selectionArgs));
                break;
            case CONVERSATIONS:
                count = db.delete("sms", selection, selectionArgs) + deleteMms(selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("delete " + uri);
        }
        updateThreads();
        db.execSQL("DELETE FROM threads WHERE message_count = 0");
        return count;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != PART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = DatabaseUtils.stringForQuery(db, "SELECT IFNULL(_data, '') FROM part WHERE _id = ?",
                new String[]{uri.getLastPathSegment()});
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("no data for " + uri);
        }
        File file = new File(path);
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** Deletes the matching MMS messages with their parts, part files and addresses. */
    private int deleteMms(String selection, String[] selectionArgs) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.query("pdu", new String[]{"_id"}, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String id : ids) {
            Cursor parts = db.query("part", new String[]{"_data"}, "mid = ?", new String[]{id}, null, null, null);
            try {
                while (parts.moveToNext()) {
                    if (parts.getString(0) != null) {
                        new File(parts.getString(0)).delete();
                    }
                }
            } finally {
                parts.close();
            }
            db.delete("part", "mid = ?", new String[]{id});
            db.delete("addr", "msg_id = ?", new String[]{id});
            db.delete("pdu", "_id = ?", new String[]{id});
        }
        return ids.size();
    }

    /** The conversation of exactly these recipients, created when new. */
    private long threadOf(List<String> recipients) {
        String key = TextUtils.join(" ", new TreeSet<String>(recipients));
        String[] args = {key};
        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM threads WHERE recipients = ?", args) == 0) {
            ContentValues v = new ContentValues();
            v.put("recipients", key);
            return db.insertOrThrow("threads", null, v);
        }
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM threads WHERE recipients = ?", args);
    }

    /** Recomputes every conversation from its messages. */
    private void updateThreads() {
        db.execSQL("UPDATE threads SET"
                + " message_count = (SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id)"
                + " + (SELECT COUNT(*) FROM pdu WHERE pdu.thread_id = threads._id),"
                + " date = MAX(IFNULL((SELECT MAX(date) FROM sms WHERE sms.thread_id = threads._id), 0),"
                + " IFNULL((SELECT MAX(date) * 1000 FROM pdu WHERE pdu.thread_id = threads._id), 0)),"
                + " snippet = (SELECT body FROM sms WHERE sms.thread_id = threads._id ORDER BY date DESC LIMIT 1)");
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** "column = ?" and the caller's selection, if any. */
    private static String and(String column, String selection) {
        return TextUtils.isEmpty(selection) ? column + " = ?" : column + " = ? AND (" + selection + ")";
    }

    /** The id that is path segment index of the URI, then the caller's arguments. */
    private static String[] args(Uri uri, int index, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(Long.parseLong(uri.getPathSegments().get(index))));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }
}
