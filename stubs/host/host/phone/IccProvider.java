/*
 * Stand-in for the SIM card's phone book providers (authorities icc and iccmsim), which the test
 * host does not have. Each URI the app's SIM readers use is one list of entries, kept in an
 * in-memory SQLite database:
 *
 * - content://icc/adn, content://iccmsim/adn and content://iccmsim/adn_sub2 answer the columns
 *   _id, name, number, emails, anrs.
 * - content://icc/adn1, content://icc/adn2, content://icc/pbr1 and content://icc/pbr2 answer the
 *   columns _id, index, name, number, emails, additionalNumber (the second number; index is the
 *   entry's place on the card, 1 for the first entry written to that list).
 *
 * Operations, in the forms a SIM phone book takes them:
 * - query: projection, selection, selectionArgs and sortOrder apply to the columns above.
 * - insert: values tag (or name), number, emails, anrs (or anr or additionalNumber); the result
 *   is the list's URI with the new _id appended.
 * - update: values tag and number pick the entries; newTag, newNumber, newEmails and newAnrs give
 *   their new values. The selection is not used.
 * - delete: the selection may name tag or name, number, emails, anrs, additionalNumber, index and
 *   _id, for example "tag='Ann' AND number='123'"; no selection empties the list.
 */
package host.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IccProvider extends ContentProvider {

    /** Lists answering name, number, emails, anrs. */
    private static final int ADN = 1;
    /** Lists answering index, name, number, emails, additionalNumber. */
    private static final int INDEXED = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("icc", "adn", ADN);
        MATCHER.addURI("iccmsim", "adn", ADN);
        MATCHER.addURI("iccmsim", "adn_sub2", ADN);
        MATCHER.addURI("icc", "adn1", INDEXED);
        MATCHER.addURI("icc", "adn2", INDEXED);
        MATCHER.addURI("icc", "pbr1", INDEXED);
        MATCHER.addURI("icc", "pbr2", INDEXED);
    }

    private static final String ADN_SELECT = "SELECT _id, tag AS name, number, emails, anrs"
            + " FROM adn WHERE list = ?";
    private static final String INDEXED_SELECT = "SELECT _id, idx AS \"index\", tag AS name,"
            + " number, emails, anrs AS additionalNumber FROM adn WHERE list = ?";
    /** Every name a delete's selection may use. */
    private static final String MATCH_SELECT = "SELECT _id, idx AS \"index\", tag, tag AS name,"
            + " number, emails, anrs, anrs AS additionalNumber FROM adn WHERE list = ?";

    private SQLiteDatabase db;

    public IccProvider() {
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, list TEXT NOT NULL,"
                + " idx INTEGER NOT NULL, tag TEXT, number TEXT, emails TEXT, anrs TEXT)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        String inner = kind(uri) == INDEXED ? INDEXED_SELECT : ADN_SELECT;
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null ? "*" : TextUtils.join(", ", projection));
        sql.append(" FROM (").append(inner).append(")");
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        return db.rawQuery(sql.toString(), listArgs(uri, selectionArgs));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        kind(uri);
        String list = list(uri);
        ContentValues v = new ContentValues();
        v.put("list", list);
        v.put("idx", DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(idx), 0) + 1 FROM adn WHERE list = ?", new String[]{list}));
        v.put("tag", first(values, "tag", "name"));
        v.put("number", values.getAsString("number"));
        v.put("emails", values.getAsString("emails"));
        v.put("anrs", first(values, "anrs", "anr", "additionalNumber"));
        long id = db.insertOrThrow("adn", null, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        kind(uri);
        ContentValues v = new ContentValues();
        copy(values, "newTag", v, "tag");
        copy(values, "newNumber", v, "number");
        copy(values, "newEmails", v, "emails");
        copy(values, "newAnrs", v, "anrs");
        if (v.size() == 0) {
            return 0;
        }
        return db.update("adn", v, "list = ? AND IFNULL(tag, '') = ? AND IFNULL(number, '') = ?",
                new String[]{list(uri), orEmpty(values.getAsString("tag")),
                        orEmpty(values.getAsString("number"))});
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        kind(uri);
        String where = "_id IN (SELECT _id FROM (" + MATCH_SELECT + ")"
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
        return db.delete("adn", where, listArgs(uri, selectionArgs));
    }

    private static int kind(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The list a URI names, such as "icc/adn1". */
    private static String list(Uri uri) {
        return uri.getAuthority() + "/" + uri.getPathSegments().get(0);
    }

    /** The list's name for the inner SELECT, then the caller's arguments. */
    private static String[] listArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        args.add(list(uri));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private static String first(ContentValues values, String... keys) {
        for (String key : keys) {
            if (values.containsKey(key)) {
                return values.getAsString(key);
            }
        }
        return null;
    }

    private static void copy(ContentValues from, String fromKey, ContentValues to, String toKey) {
        if (from.containsKey(fromKey)) {
            to.put(toKey, from.getAsString(fromKey));
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
