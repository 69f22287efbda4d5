package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The app's own record of what was synced, per user and per kind of item (calendar, event,
 * partevent): which phone id (cid) is which cloud id (sid), and the item's checksum when the two
 * last agreed. Tasks work on an in-memory copy; persist() writes the copy to the database once a
 * task has finished well.
 */
public class PrivateDBHelper extends SQLiteOpenHelper {

	public static final String TYPE_CALENDAR = "calendar";
	public static final String TYPE_EVENT = "event";
	public static final String TYPE_PART_EVENT = "partevent";

	private static final String DB_NAME = "calendar_private.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "sync_map";

	/** One phone item and its cloud copy. */
	public static class Item {
		public final long cid;
		public final long sid;
		public final String checksum;

		Item(long cid, long sid, String checksum) {
			this.cid = cid;
			this.sid = sid;
			this.checksum = checksum;
		}
	}

	private static PrivateDBHelper helper;
	/** user + "/" + type to cid to item. */
	private static final Map<String, Map<Long, Item>> WORKING = new HashMap<String, Map<Long, Item>>();
	private static final Set<String> DIRTY = new HashSet<String>();

	private PrivateDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (user TEXT NOT NULL, type TEXT NOT NULL, cid INTEGER NOT NULL,"
				+ " sid INTEGER NOT NULL, checksum TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static synchronized PrivateDBHelper helper(Context context) {
		if (helper == null) {
			helper = new PrivateDBHelper(context.getApplicationContext());
		}
		return helper;
	}

	private static String key(String user, String type) {
		return String.valueOf(user) + "/" + type;
	}

	private static Map<Long, Item> working(Context context, String user, String type) {
		String key = key(user, type);
		Map<Long, Item> items = WORKING.get(key);
		if (items == null) {
			items = new HashMap<Long, Item>();
			Cursor c = helper(context).getReadableDatabase().query(TABLE,
					new String[] {"cid", "sid", "checksum"}, "user=? AND type=?",
					new String[] {String.valueOf(user), type}, null, null, null);
			try {
				while (c.moveToNext()) {
					items.put(c.getLong(0), new Item(c.getLong(0), c.getLong(1), c.getString(2)));
				}
			} finally {
				c.close();
			}
			WORKING.put(key, items);
		}
		return items;
	}

	/** A copy of the user's items of that kind, by phone id. */
	public static synchronized Map<Long, Item> load(Context context, String user, String type) {
		return new HashMap<Long, Item>(working(context, user, type));
	}

	public static synchronized Item findByCid(Context context, String user, String type, Long cid) {
		return cid == null ? null : working(context, user, type).get(cid);
	}

	public static synchronized Item findBySid(Context context, String user, String type, Long sid) {
		if (sid == null) {
			return null;
		}
		for (Item item : working(context, user, type).values()) {
			if (item.sid == sid) {
				return item;
			}
		}
		return null;
	}

	/** Records that cid and sid are one item, agreeing on checksum; other records of sid go. */
	public static synchronized void put(Context context, String user, String type, long cid, long sid,
			String checksum) {
		Map<Long, Item> items = working(context, user, type);
		removeSid(items, sid);
		items.put(cid, new Item(cid, sid, checksum));
		DIRTY.add(key(user, type));
	}

	public static synchronized void removeBySid(Context context, String user, String type, Long sid) {
		if (sid != null && removeSid(working(context, user, type), sid)) {
			DIRTY.add(key(user, type));
		}
	}

	public static synchronized void removeByCid(Context context, String user, String type, Long cid) {
		if (cid != null && working(context, user, type).remove(cid) != null) {
			DIRTY.add(key(user, type));
		}
	}

	private static boolean removeSid(Map<Long, Item> items, long sid) {
		boolean removed = false;
		for (Iterator<Item> it = items.values().iterator(); it.hasNext();) {
			if (it.next().sid == sid) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	/** Writes every changed record set to the database. */
	public static synchronized void persist(Context context) {
		if (DIRTY.isEmpty()) {
			return;
		}
		SQLiteDatabase db = helper(context).getWritableDatabase();
		db.beginTransaction();
		try {
			for (String key : DIRTY) {
				int slash = key.lastIndexOf('/');
				String user = key.substring(0, slash);
				String type = key.substring(slash + 1);
				db.delete(TABLE, "user=? AND type=?", new String[] {user, type});
				for (Item item : WORKING.get(key).values()) {
					ContentValues v = new ContentValues();
					v.put("user", user);
					v.put("type", type);
					v.put("cid", item.cid);
					v.put("sid", item.sid);
					v.put("checksum", item.checksum);
					db.insert(TABLE, null, v);
				}
			}
			db.setTransactionSuccessful();
			DIRTY.clear();
		} finally {
			db.endTransaction();
		}
	}
}
