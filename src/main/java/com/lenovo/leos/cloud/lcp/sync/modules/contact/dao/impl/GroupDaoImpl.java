/*
 * Reads and writes contact groups in the Android contacts provider's Groups table. Each group's
 * server id is kept in a per-user store reached through PrivateContactData, not read from the
 * row's SOURCE_ID column. Every query goes through getGroupCursor with one fixed projection, and
 * cursorToGroup turns each row into a Group using column indexes tied to that projection.
 * Traversals stream groups to a visitor that can stop early, while the other lookups return lists
 * or single groups. Writes either run at once on the resolver or come back as
 * ContentProviderOperations for the caller to batch.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class GroupDaoImpl implements GroupDao {
	public static final Uri CONTENT_URI_GROUP = ContactsContract.Groups.CONTENT_URI;
	/**
	 * cursorToGroup reads columns by index 0 to 3 in this order, so reordering or inserting
	 * columns here shifts what it reads; SOURCE_ID at index 4 is fetched but not read.
	 */
	private static final String[] GROUP_FIELDS = {
			ContactsContract.Groups._ID,
			ContactsContract.Groups.TITLE,
			ContactsContract.Groups.DIRTY,
			ContactsContract.Groups.DELETED,
			ContactsContract.Groups.SOURCE_ID};

	private Context context;
	/**
	 * Account name passed to every PrivateContactData call, so server ids are stored and looked up
	 * separately for each user.
	 */
	private String currentUser;

	public GroupDaoImpl(Context context, String currentUser) {
		this.context = context;
		this.currentUser = currentUser;
	}

	@Override
	public void traverseVisiableGroup(GroupVisitor visitor) {
		// Keeps only rows whose DELETED flag is 0, leaving out groups the provider has marked for
		// deletion but not yet purged.
		Cursor dataCursor = getGroupCursor(context,
				ContactsContract.Groups.DELETED + " =0 ", null);
		traverseGroups(visitor, dataCursor);
	}

	/**
	 * A null cursor means no visits at all; the finally block closes the cursor even when the
	 * visitor throws.
	 */
	private void traverseGroups(GroupVisitor visitor, Cursor dataCursor) {
		if (dataCursor == null) {
			return;
		}
		try {
			doTraverseGroup(dataCursor, visitor);
		} finally {
			dataCursor.close();
		}
	}

	@Override
	public void traverseAllGroup(GroupVisitor visitor) {
		Cursor dataCursor = getGroupCursor(context, null, null);
		traverseGroups(visitor, dataCursor);
	}

	/**
	 * total is the raw row count, but cur only advances for groups actually passed to the visitor.
	 * For example, with 3 rows where the second has a null _ID, the visits are (g1, 0, 3) and then
	 * (g3, 1, 3). Returning false from onVisit ends the walk.
	 */
	private void doTraverseGroup(Cursor groupCursor, GroupVisitor visitor) {
		int total = groupCursor.getCount();
		int cur = 0;
		while (groupCursor.moveToNext()) {
			if (groupCursor.isNull(0)) {
				continue;
			}
			Group group = cursorToGroup(groupCursor);
			if (!visitor.onVisit(group, cur, total)) {
				break;
			}
			cur++;
		}
	}

	private Group cursorToGroup(Cursor groupCursor) {
		Group group = new Group();
		group.cid = groupCursor.getInt(0);
		group.title = groupCursor.getString(1);
		group.dirty = groupCursor.getInt(2);
		group.deleted = groupCursor.getInt(3);
		// The sourceid comes from the per-user store keyed by group id, so it can differ from the
		// provider's SOURCE_ID column.
		group.sourceid = PrivateContactData.getGroupSid(context, group.cid,
				currentUser);
		return group;
	}

	/**
	 * fields is bound to the ? placeholders in where as selection arguments; the projection is
	 * always GROUP_FIELDS.
	 */
	private Cursor getGroupCursor(Context context, String where,
	                              String[] fields) {
		ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, where,
				fields, null);
	}

	@Override
	public ContentProviderOperation newCreateOpertion(Group group) {
		// New groups are inserted as visible.
		return ContentProviderOperation.newInsert(CONTENT_URI_GROUP)
				.withValue(ContactsContract.Groups.TITLE, group.title)
				.withValue(ContactsContract.Groups.SOURCE_ID, group.sourceid)
				.withValue(ContactsContract.Groups.GROUP_VISIBLE, 1).build();
	}

	@Override
	public ContentProviderOperation newDeleteOpertion(int cid) {
		// The sync-adapter flag makes the provider remove the row outright instead of only setting
		// DELETED.
		Uri delUri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation
				.newDelete(delUri)
				.withSelection(ContactsContract.Groups._ID + "=" + cid, null)
				.build();
	}

	@Override
	public ContentProviderOperation newUpdateOpertion(Group group) {
		// The full update writes title, sourceid and dirty but never deleted; to change deleted,
		// name it in the varargs overload.
		return ContentProviderOperation.newUpdate(CONTENT_URI_GROUP)
				.withSelection(ContactsContract.Groups._ID + "=" + group.cid,
						null)
				.withValue(ContactsContract.Groups.TITLE, group.title)
				.withValue(ContactsContract.Groups.SOURCE_ID, group.sourceid)
				.withValue(ContactsContract.Groups.DIRTY, group.dirty).build();
	}

	@Override
	public ContentProviderOperation newUpdateOpertion(Group group,
	                                                  String... attributies) {
		// A null or empty attribute list falls back to the full three-column update.
		if (attributies == null || attributies.length == 0) {
			return newUpdateOpertion(group);
		}

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(CONTENT_URI_GROUP);
		builder.withSelection(ContactsContract.Groups._ID + "=" + group.cid,
				null);

		// Only TITLE, SOURCE_ID, DIRTY and DELETED may be named. Any other name throws
		// IllegalArgumentException before an operation is built, and naming a column twice just
		// sets the same value again.
		for (String attr : attributies) {
			if (ContactsContract.Groups.TITLE.equals(attr)) {
				builder.withValue(ContactsContract.Groups.TITLE, group.title);
			} else if (ContactsContract.Groups.SOURCE_ID.equals(attr)) {
				builder.withValue(ContactsContract.Groups.SOURCE_ID,
						group.sourceid);
			} else if (ContactsContract.Groups.DIRTY.equals(attr)) {
				builder.withValue(ContactsContract.Groups.DIRTY, group.dirty);
			} else if (ContactsContract.Groups.DELETED.equals(attr)) {
				builder.withValue(ContactsContract.Groups.DELETED, group.deleted);
			} else {
				throw new IllegalArgumentException("attribute " + attr
						+ " not allowed to update");
			}
		}
		return builder.build();
	}

	@Override
	public List<Group> queryGroupsByClientIds(String commaClientIds) {
		List<Group> list = new ArrayList<Group>();
		// commaClientIds is inserted verbatim into the IN list, so it must already be
		// comma-separated numeric ids, e.g. "3,7,12".
		Cursor cursor = getGroupCursor(context, ContactsContract.Groups._ID
				+ " in ( " + commaClientIds + " )", null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				if (cursor.isNull(0)) {
					continue;
				}
				Group group = cursorToGroup(cursor);
				list.add(group);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	@Override
	public List<Group> queryDeletedGroups() {
		List<Group> list = new ArrayList<Group>();
		// Selects groups the provider has flagged as deleted, the counterpart of the visible-group
		// filter.
		Cursor cursor = getGroupCursor(context, ContactsContract.Groups.DELETED + "<>0", null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				if (cursor.isNull(0)) {
					continue;
				}
				Group group = cursorToGroup(cursor);
				list.add(group);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	@Override
	public Group loadGroup(String clientId) throws InvalidParameterException {
		Group group = null;
		// clientId is bound as a selection argument; only the first matching row is mapped, and
		// null is returned when none matches.
		Cursor cursor = context.getContentResolver().query(CONTENT_URI_GROUP,
				GROUP_FIELDS, ContactsContract.Groups._ID + " = ? ",
				new String[]{clientId}, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				group = cursorToGroup(cursor);
			}
			cursor.close();
		}
		return group;
	}

	@Override
	public void deleteGroups(int... clientIds) {
		Uri uri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		// Each id is a separate resolver call, not a batch; an empty argument list deletes
		// nothing.
		for (int cid : clientIds) {
			context.getContentResolver().delete(uri, ContactsContract.Groups._ID + " = " + cid, null);
		}
	}

	@Override
	public Group queryGroup(int clientId) {
		Group group = null;
		Cursor cursor = null;
		try {
			cursor = getGroupCursor(context, ContactsContract.Groups._ID + "=" + clientId, null);
			if (cursor != null && cursor.moveToNext()) {
				group = cursorToGroup(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return group;
	}

	@Override
	public ContentProviderOperation newDeleteOpertion(String sid) {
		Uri delUri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation
				.newDelete(delUri)
				.withSelection(ContactsContract.Groups.SOURCE_ID + "= ? ",
						new String[]{sid}).build();
	}

	@Override
	public ContentProviderOperation newClearDeletedGroups() {
		Uri delUri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		// Purges every row still flagged DELETED = 1, using the sync-adapter flag so the rows are
		// actually removed.
		return ContentProviderOperation.newDelete(delUri).withSelection(ContactsContract.Groups.DELETED + "= 1",null).build();
	}
	
	@Override
	public Uri createGroup(Group group) {
		// Only the title is written, and the insert runs immediately instead of being returned as
		// a batch operation.
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, group.title);
		return context.getContentResolver().insert(CONTENT_URI_GROUP, values);
	}

	@Override
	public String queryGroupSid(int clientId) {
		return PrivateContactData.getGroupSid(context, clientId, currentUser);
	}

	@Override
	public void deleteGroupsSid(int clientId) {
		PrivateContactData.delGroupSid(context, clientId, currentUser);
	}

	@Override
	public void updateGroupsSid(int clientId, String server_id) {
		PrivateContactData.setGroupSid(context, clientId, server_id, currentUser);
	}

	@Override
	public Group queryGroupByTitle(String title) {
		// A null title returns null at once instead of querying; otherwise the first group with
		// exactly that title is returned.
		if (title == null) {
			return null;
		}
		Group group = null;
		Cursor cursor = null;
		try {
			cursor = getGroupCursor(context, ContactsContract.Groups.TITLE + " = ? ", new String[]{title});
			if (cursor != null && cursor.moveToNext()) {
				group = cursorToGroup(cursor);
				return group;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return group;
	}
}
