/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, the tables that
 * android.provider.ContactsContract names), which the test host does not have. Rows live in an
 * in-memory SQLite database.
 *
 * URIs and their columns:
 * - raw_contacts, raw_contacts/#: _id, contact_id, account_name, account_type, sourceid, version,
 *   dirty, deleted, starred, display_name, sort_key, sync1..sync4.
 * - data, data/#: _id, raw_contact_id, mimetype (the text type), data1..data15 (data15 a blob),
 *   joined with the raw contact's contact_id, account_name, account_type, sourceid, version,
 *   dirty, deleted, starred, display_name, sort_key, sync1..sync4, so a selection may filter on
 *   those too.
 * - groups, groups/#: _id, account_name, account_type, sourceid, title, version, dirty, deleted,
 *   group_visible.
 * - contacts, contacts/#: _id, display_name, starred; one contact per raw contact that is not
 *   marked deleted, its _id being the raw contact's contact_id.
 * - contacts/#/photo: the contact's first photo data row that has data15, with the data columns.
 *   contacts/#/display_photo has no file, so a photo opened with preference for the large one
 *   falls back to that row's data15.
 *
 * Operations:
 * - query, update and delete pass the selection and its arguments through to SQLite, query
 *   also the sort order; a trailing # adds "_id = #". The query parameters account_name and account_type
 *   limit raw contacts, data and groups to that account and are written into new raw contacts
 *   and groups.
 * - insert gives the table's URI with the new _id appended. A raw contact gets its own contact.
 * - A structured name row is completed as the phone's provider does: a display name (data1)
 *   without parts is split at the spaces into given (data2), middle (data5) and family (data3)
 *   name; parts without a display name give it, prefix, given, middle, family and suffix joined
 *   by spaces.
 * - Any change of a raw contact or of its data raises the raw contact's version by one and sets
 *   dirty to 1, unless the URI carries caller_is_syncadapter=true or the values name dirty;
 *   groups the same. display_name and sort_key are data1 of the first structured-name row.
 * - delete of raw contacts or groups only sets deleted=1 and dirty=1, and a raw contact leaves its
 *   contact (contact_id becomes null), so its data rows no longer show in data; with
 *   caller_is_syncadapter it removes them, a raw contact with its data and a group with its
 *   membership rows.
 * - applyBatch runs the whole batch, back references included, in one transaction.
 * - Every change is announced on the data URI, where the app listens.
 */
package host.phone;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int GROUPS = 5;
    private static final int GROUP_ID = 6;
    private static final int CONTACTS = 7;
    private static final int CONTACT_ID = 8;
    private static final int CONTACT_PHOTO = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP_ID);
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
    }

    private static final String RAW_COLUMNS = "contact_id, account_name, account_type, sourceid,"
            + " version, dirty, deleted, starred, display_name, sort_key, sync1, sync2, sync3, sync4";
    private static final String NAME_SELECT = "(SELECT data1 FROM data WHERE raw_contact_id = ?"
            + " AND mimetype = ? ORDER BY _id LIMIT 1)";

    private SQLiteDatabase db;

    public ContactsProvider() {
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_name TEXT, account_type TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                + " display_name TEXT, sort_key TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL" + dataColumns
                + ", data15 BLOB)");
        db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT, title TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0)");
        StringBuilder dataView = new StringBuilder("CREATE VIEW data_view AS SELECT d._id AS _id,"
                + " d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype");
        for (int i = 1; i <= 15; i++) {
            dataView.append(", d.data").append(i).append(" AS data").append(i);
        }
        for (String column : RAW_COLUMNS.split(", ")) {
            dataView.append(", r.").append(column).append(" AS ").append(column);
        }
        dataView.append(" FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id IS NOT NULL");
        db.execSQL(dataView.toString());
        db.execSQL("CREATE VIEW contacts_view AS SELECT contact_id AS _id, display_name, starred"
                + " FROM raw_contacts WHERE deleted = 0");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Where where = where(uri, code, selection, selectionArgs);
        String limit = null;
        if (code == CONTACT_PHOTO) {
            where.and("contact_id = ?", uri.getPathSegments().get(1));
            where.and("deleted = 0 AND mimetype = ? AND data15 IS NOT NULL", Photo.CONTENT_ITEM_TYPE);
            sortOrder = "_id";
            limit = "1";
        }
        return db.query(false, readTable(code), projection, where.sql(), where.args(), null, null,
                sortOrder, limit);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        ContentValues v = new ContentValues(values);
        long id;
        if (code == RAW_CONTACTS || code == GROUPS) {
            putIfAbsent(v, "account_name", uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME));
            putIfAbsent(v, "account_type", uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
            if (!v.containsKey("dirty")) {
                v.put("dirty", sync ? 0 : 1);
            }
            v.put("version", 1);
        }
        if (code == RAW_CONTACTS) {
            id = db.insertOrThrow("raw_contacts", null, v);
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update("raw_contacts", contact, "_id = ?", args(id));
            changed();
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        } else if (code == DATA) {
            if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype"))) {
                completeName(v);
            }
            id = db.insertOrThrow("data", null, v);
            touch(v.getAsLong("raw_contact_id"), sync);
            changed();
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        } else if (code == GROUPS) {
            id = db.insertOrThrow("contact_groups", null, v);
            changed();
            return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
        }
        throw new IllegalArgumentException("Cannot insert into " + uri);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        boolean setDirty = !sync && !values.containsKey("dirty");
        List<long[]> rows = rows(uri, code, selection, selectionArgs);
        for (long[] row : rows) {
            if (code == DATA || code == DATA_ID) {
                db.update("data", nameValues(row[0], values), "_id = ?", args(row[0]));
                touch(row[1], sync);
            } else if (code == RAW_CONTACTS || code == RAW_CONTACT_ID) {
                db.update("raw_contacts", values, "_id = ?", args(row[0]));
                bump("raw_contacts", row[0], setDirty);
            } else if (code == GROUPS || code == GROUP_ID) {
                db.update("contact_groups", values, "_id = ?", args(row[0]));
                bump("contact_groups", row[0], setDirty);
            } else {
                throw new IllegalArgumentException("Cannot update " + uri);
            }
        }
        changed();
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        boolean sync = isSyncAdapter(uri);
        List<long[]> rows = rows(uri, code, selection, selectionArgs);
        for (long[] row : rows) {
            String[] id = args(row[0]);
            if (code == DATA || code == DATA_ID) {
                db.delete("data", "_id = ?", id);
                touch(row[1], sync);
            } else if ((code == RAW_CONTACTS || code == RAW_CONTACT_ID) && sync) {
                db.delete("data", "raw_contact_id = ?", id);
                db.delete("raw_contacts", "_id = ?", id);
            } else if (code == RAW_CONTACTS || code == RAW_CONTACT_ID) {
                markDeleted("raw_contacts", row[0]);
            } else if ((code == GROUPS || code == GROUP_ID) && sync) {
                for (long[] member : rows(ContactsContract.Data.CONTENT_URI, DATA,
                        "mimetype = ? AND data1 = ?",
                        new String[]{GroupMembership.CONTENT_ITEM_TYPE, id[0]})) {
                    db.delete("data", "_id = ?", args(member[0]));
                    touch(member[1], sync);
                }
                db.delete("contact_groups", "_id = ?", id);
            } else if (code == GROUPS || code == GROUP_ID) {
                markDeleted("contact_groups", row[0]);
            } else {
                throw new IllegalArgumentException("Cannot delete " + uri);
            }
        }
        changed();
        return rows.size();
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** The rows a write names: each _id, and for data also its raw_contact_id. */
    private List<long[]> rows(Uri uri, int code, String selection, String[] selectionArgs) {
        Where where = where(uri, code, selection, selectionArgs);
        boolean data = code == DATA || code == DATA_ID;
        String[] columns = data ? new String[]{"_id", "raw_contact_id"} : new String[]{"_id"};
        List<long[]> rows = new ArrayList<long[]>();
        Cursor c = db.query(readTable(code), columns, where.sql(), where.args(), null, null, null);
        try {
            while (c.moveToNext()) {
                rows.add(new long[]{c.getLong(0), data ? c.getLong(1) : 0});
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** The caller's selection, then the id of a ".../#" URI and the account parameters. */
    private static Where where(Uri uri, int code, String selection, String[] selectionArgs) {
        Where where = new Where(selection, selectionArgs);
        if (code == RAW_CONTACT_ID || code == DATA_ID || code == GROUP_ID || code == CONTACT_ID) {
            where.and("_id = ?", uri.getLastPathSegment());
        }
        if (code != CONTACTS && code != CONTACT_ID) {
            String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
            String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
            if (name != null) {
                where.and("account_name = ?", name);
            }
            if (type != null) {
                where.and("account_type = ?", type);
            }
        }
        return where;
    }

    private static String readTable(int code) {
        switch (code) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                return "raw_contacts";
            case GROUPS:
            case GROUP_ID:
                return "contact_groups";
            case CONTACTS:
            case CONTACT_ID:
                return "contacts_view";
            default:
                return "data_view";
        }
    }

    /** A name's parts in the order of the data columns 4, 2, 5, 3, 6: prefix, given, middle, family, suffix. */
    private static final String[] NAME_PARTS = {"data4", "data2", "data5", "data3", "data6"};

    /**
     * A structured name as the phone's provider completes it: a display name (data1) alone is
     * split into given, middle and family name at the spaces (one word is the given name); parts
     * alone give the display name, prefix, given, middle, family and suffix joined by spaces.
     */
    private static void completeName(ContentValues v) {
        String display = v.getAsString("data1");
        boolean hasParts = false;
        StringBuilder joined = new StringBuilder();
        for (String part : NAME_PARTS) {
            String text = v.getAsString(part);
            if (!TextUtils.isEmpty(text)) {
                hasParts = true;
                joined.append(joined.length() > 0 ? " " : "").append(text.trim());
            }
        }
        if (!TextUtils.isEmpty(display) && !hasParts) {
            String[] words = display.trim().split("\\s+");
            v.put("data2", words[0]);
            if (words.length > 1) {
                v.put("data3", words[words.length - 1]);
            }
            if (words.length > 2) {
                v.put("data5", TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
            }
        } else if (TextUtils.isEmpty(display) && hasParts) {
            v.put("data1", joined.toString());
        }
    }

    /** An update of a structured name row, completed as completeName does from the values given. */
    private ContentValues nameValues(long dataId, ContentValues values) {
        Cursor c = db.query("data", new String[]{"mimetype"}, "_id = ?", args(dataId), null, null, null);
        try {
            if (!c.moveToFirst() || !StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                return values;
            }
        } finally {
            c.close();
        }
        boolean namesParts = false;
        for (String part : NAME_PARTS) {
            namesParts |= values.containsKey(part);
        }
        ContentValues v = new ContentValues(values);
        if (values.containsKey("data1") && !namesParts) {
            for (String part : NAME_PARTS) {
                v.putNull(part);
            }
            completeName(v);
        } else if (namesParts && !values.containsKey("data1")) {
            Cursor row = db.query("data", NAME_PARTS, "_id = ?", args(dataId), null, null, null);
            try {
                row.moveToFirst();
                for (int i = 0; i < NAME_PARTS.length; i++) {
                    if (!v.containsKey(NAME_PARTS[i])) {
                        v.put(NAME_PARTS[i], row.getString(i));
                    }
                }
            } finally {
                row.close();
            }
            completeName(v);
        }
        return v;
    }

    /** A change of a raw contact's data: its version, dirty flag and display name. */
    private void touch(Long rawContactId, boolean sync) {
        if (rawContactId == null) {
            return;
        }
        bump("raw_contacts", rawContactId, !sync);
        String id = String.valueOf(rawContactId);
        db.execSQL("UPDATE raw_contacts SET display_name = " + NAME_SELECT + ", sort_key = "
                        + NAME_SELECT + " WHERE _id = ?",
                new Object[]{id, StructuredName.CONTENT_ITEM_TYPE, id, StructuredName.CONTENT_ITEM_TYPE, id});
    }

    private void bump(String table, long id, boolean setDirty) {
        db.execSQL("UPDATE " + table + " SET version = version + 1"
                + (setDirty ? ", dirty = 1" : "") + " WHERE _id = ?", new Object[]{id});
    }

    private void markDeleted(String table, long id) {
        db.execSQL("UPDATE " + table + " SET deleted = 1, dirty = 1, version = version + 1"
                + ("raw_contacts".equals(table) ? ", contact_id = NULL" : "") + " WHERE _id = ?", new Object[]{id});
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equalsIgnoreCase(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static void putIfAbsent(ContentValues v, String key, String value) {
        if (value != null && !v.containsKey(key)) {
            v.put(key, value);
        }
    }

    private static String[] args(long id) {
        return new String[]{String.valueOf(id)};
    }

    /** A WHERE clause and its arguments, in the order their ? appear. */
    private static final class Where {
        private final StringBuilder sql = new StringBuilder();
        private final List<String> args = new ArrayList<String>();

        Where(String selection, String[] selectionArgs) {
            if (!TextUtils.isEmpty(selection)) {
                sql.append("(").append(selection).append(")");
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
        }

        void and(String condition, String... conditionArgs) {
            if (sql.length() > 0) {
                sql.append(" AND ");
            }
            sql.append(condition);
            args.addAll(Arrays.asList(conditionArgs));
        }

        String sql() {
            return sql.length() == 0 ? null : sql.toString();
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }
}
