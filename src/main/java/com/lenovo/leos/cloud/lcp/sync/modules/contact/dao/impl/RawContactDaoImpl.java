package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes contacts through ContactsContract.RawContacts and ContactsContract.Data. The
 * cloud id of a raw contact is kept per user in PrivateContactData, keyed by the raw contact id;
 * updateContactGSid also writes it to the row's source id so that queryContactCId can find it
 * there. Subclasses narrow every query to one kind of contact through the cursor and where hooks.
 */
public class RawContactDaoImpl implements RawContactDao {

	public static final Uri CONTENT_URI_RAWCONTACT = ContactsContract.RawContacts.CONTENT_URI;

	/**
	 * The data rows joined with their raw contact, so a selection may name raw contact columns
	 * such as account_type or deleted.
	 */
	public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;

	/**
	 * cursorToRawContact reads these by index.
	 */
	protected static final String[] rawContactFields = {"_id", "contact_id", "version", "deleted", "dirty",
			"starred", "account_name", "account_type", "display_name"};

	/**
	 * cursorToData reads these by index: data15 as a blob at 17, starred at 18.
	 */
	protected static final String[] contactDataFields = {"_id", "mimetype", "raw_contact_id", "data1", "data2",
			"data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13",
			"data14", "data15", "starred"};

	/** Data rows of this account type are left out of the data queries of this class. */
	private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.email.exchange";

	/** Raw contact ids per data query of a contact traversal. */
	private static final int IDS_PER_QUERY = 200;

	protected Context context;

	protected String currentUser;

	public RawContactDaoImpl(Context context) {
		this(context, LSFUtil.getUserName(context));
	}

	public RawContactDaoImpl(Context context, String currentUser) {
		this.context = context;
		this.currentUser = currentUser;
	}

	// ---------------------------------------------------------------- hooks for subclasses

	protected Cursor getContactCursor(Context context, String where, String[] whereParams, String order) {
		return context.getContentResolver().query(CONTENT_URI_RAWCONTACT, rawContactFields, where, whereParams,
				order);
	}

	@Override
	public Cursor getAllContactDataCursor(Context context, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> args = new ArrayList<String>();
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		args.add(EXCHANGE_ACCOUNT_TYPE);
		String exchange = "account_type is null or account_type <> ?";
		String where = TextUtils.isEmpty(selection) ? exchange : "(" + selection + ") and (" + exchange + ")";
		return context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, where,
				args.toArray(new String[0]), sortOrder);
	}

	/** Two arguments: the phone mimetype and the number. */
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		return "mimetype = ? and data1 = ?";
	}

	/** One argument, the phone mimetype; phoneNos is a ready list for in (...). */
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		return "mimetype = ? and data1 in ( " + phoneNos + ")";
	}

	/** One argument, the phone mimetype. */
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		return "mimetype = ?";
	}

	protected String constructQueryRawContactNumberWhere() {
		return " deleted = 0 ";
	}

	/** The where of clearRawContacts, which is never empty. */
	protected String wrapClearWhere(String where) {
		return where;
	}

	// ---------------------------------------------------------------- traversals

	@Override
	public void commitPrivateData() {
		PrivateContactData.persist(context);
	}

	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor) {
		traverseContactsWithData(visitor, "deleted = 0", null);
	}

	/**
	 * Only the raw contacts whose ids the comma-separated list names, such as "3,7,12".
	 */
	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor, String cids) {
		List<String> ids = new ArrayList<String>();
		if (cids != null) {
			for (String id : cids.split(",")) {
				if (id.trim().length() > 0) {
					ids.add(id.trim());
				}
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		traverseContactsWithData(visitor, "deleted = 0 and _id in (" + placeholders(ids.size()) + ")",
				ids.toArray(new String[0]));
	}

	@Override
	public void traverseAllVisibleContact(ContactVisitor visitor, String accountName) {
		if (accountName == null) {
			traverseContactsWithData(visitor, "deleted = 0", null);
		} else {
			traverseContactsWithData(visitor, "deleted = 0 and account_name = ?", new String[]{accountName});
		}
	}

	@Override
	public void traverseAllInvisibleContact(ContactVisitor visitor) {
		traverseContactsWithData(visitor, "deleted = 1", null);
	}

	@Override
	public void traverseAllContact(ContactVisitor visitor) {
		traverseContactsWithData(visitor, null, null);
	}

	@Override
	public void traverseContact(ContactVisitor visitor, String selection) {
		traverseContactsWithData(visitor, selection, null);
	}

	@Override
	public void traverseContact(ContactVisitor visitor, String selection, String[] selectArgs) {
		traverseContactsWithData(visitor, selection, selectArgs);
	}

	@Override
	public void traverseRawContacts(RawContactVisitor visitor, String where, String[] params) {
		List<RawContact> contacts = queryRawContacts(where, params);
		int size = contacts.size();
		for (int i = 0; i < size; i++) {
			if (!visitor.onVisit(contacts.get(i), i, size)) {
				break;
			}
		}
	}

	/**
	 * Each raw contact the selection picks, in id order, with its data rows in id order. pos counts
	 * from 0, size is the number of raw contacts; a false from the visitor ends the walk.
	 */
	private void traverseContactsWithData(ContactVisitor visitor, String where, String[] params) {
		List<RawContact> contacts = queryRawContacts(where, params);
		int size = contacts.size();
		for (int start = 0; start < size; start += IDS_PER_QUERY) {
			List<RawContact> page = contacts.subList(start, Math.min(size, start + IDS_PER_QUERY));
			Map<Integer, List<Data>> datas = queryDataOf(page);
			for (int i = 0; i < page.size(); i++) {
				RawContact contact = page.get(i);
				List<Data> fields = datas.get(contact.cid);
				if (fields == null) {
					fields = new ArrayList<Data>();
				}
				if (!visitor.onVisit(contact, fields, start + i, size)) {
					return;
				}
			}
		}
	}

	private List<RawContact> queryRawContacts(String where, String[] params) {
		List<RawContact> contacts = new ArrayList<RawContact>();
		Cursor cursor = getContactCursor(context, where, params, "_id");
		if (cursor == null) {
			return contacts;
		}
		try {
			while (cursor.moveToNext()) {
				if (cursor.isNull(0)) {
					continue;
				}
				contacts.add(cursorToRawContact(cursor));
			}
		} finally {
			DBUtil.close(cursor);
		}
		return contacts;
	}

	private Map<Integer, List<Data>> queryDataOf(List<RawContact> contacts) {
		Map<Integer, List<Data>> datas = new HashMap<Integer, List<Data>>();
		if (contacts.isEmpty()) {
			return datas;
		}
		String[] ids = new String[contacts.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(contacts.get(i).cid);
		}
		Cursor cursor = getAllContactDataCursor(context, "raw_contact_id in (" + placeholders(ids.length) + ")",
				ids, "raw_contact_id, _id");
		if (cursor == null) {
			return datas;
		}
		try {
			while (cursor.moveToNext()) {
				Data data = cursorToData(cursor);
				List<Data> list = datas.get(data.rawContactId);
				if (list == null) {
					list = new ArrayList<Data>();
					datas.put(data.rawContactId, list);
				}
				list.add(data);
			}
		} finally {
			DBUtil.close(cursor);
		}
		return datas;
	}

	@Override
	public void traverseContactData(DataVisitor visitor, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = getAllContactDataCursor(context, selection, selectionArgs, sortOrder);
		visitData(visitor, cursor);
	}

	/**
	 * Rows come ordered by raw contact, so the rows of one contact follow each other.
	 */
	@Override
	public void traverseAllContactData(DataVisitor visitor, String selection) {
		Cursor cursor = getAllContactDataCursor(context, selection, null, "raw_contact_id, _id");
		visitData(visitor, cursor);
	}

	@Override
	public void traverseContactData(DataVisitor visitor, String selection) {
		Cursor cursor = getAllContactDataCursor(context, selection, null, null);
		visitData(visitor, cursor);
	}

	private void visitData(DataVisitor visitor, Cursor cursor) {
		if (cursor == null) {
			return;
		}
		try {
			int total = cursor.getCount();
			int cur = 0;
			while (cursor.moveToNext()) {
				if (!visitor.onVisit(cursorToData(cursor), cur, total)) {
					break;
				}
				cur++;
			}
		} finally {
			DBUtil.close(cursor);
		}
	}

	// ---------------------------------------------------------------- single lookups

	@Override
	public RawContact getRawContactByPhoneNo(String phoneNo) {
		Cursor cursor = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA,
				new String[]{"raw_contact_id"}, constructGetRawContactCursorByPhoneNoWhere(),
				new String[]{Phone.CONTENT_ITEM_TYPE, phoneNo}, "raw_contact_id");
		int id = -1;
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					id = cursor.getInt(0);
				}
			} finally {
				DBUtil.close(cursor);
			}
		}
		return id < 0 ? null : queryRawContact(id);
	}

	@Override
	public List<RawContact> getRawContactListByPhoneNos(String phoneNos) {
		List<RawContact> list = new ArrayList<RawContact>();
		Cursor cursor = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA,
				new String[]{"raw_contact_id"}, constructGetRawContactListByPhoneNosWhere(phoneNos),
				new String[]{Phone.CONTENT_ITEM_TYPE}, "raw_contact_id");
		if (cursor == null) {
			return list;
		}
		List<Integer> ids = new ArrayList<Integer>();
		try {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
		} finally {
			DBUtil.close(cursor);
		}
		for (Integer id : ids) {
			RawContact rc = queryRawContact(id);
			if (rc != null) {
				list.add(rc);
			}
		}
		return list;
	}

	@Override
	public RawContact queryRawContact(int rawContactId) {
		List<RawContact> contacts = queryRawContacts("_id = ?", new String[]{String.valueOf(rawContactId)});
		return contacts.isEmpty() ? null : contacts.get(0);
	}

	/**
	 * The raw contact with its fields.
	 */
	@Override
	public RawContact getExtendRawContactInfo(int contactId) {
		RawContact rc = queryRawContact(contactId);
		if (rc == null) {
			return null;
		}
		Contact c = new Contact();
		c.cid = rc.cid;
		c.contactId = rc.contactId;
		c.sourceid = rc.sourceid;
		c.version = rc.version;
		c.deleted = rc.deleted;
		c.dirty = rc.dirty;
		c.starred = rc.starred;
		c.accountName = rc.accountName;
		c.accountType = rc.accountType;
		c.displayName = rc.displayName;
		List<RawContact> one = new ArrayList<RawContact>();
		one.add(rc);
		List<Data> datas = queryDataOf(one).get(rc.cid);
		if (datas != null) {
			for (Data data : datas) {
				Field f = Field.newInstance(data);
				if (f != null) {
					c.fields.add(f);
				}
			}
		}
		return c;
	}

	@Override
	public Data queryContactData(int dataId) {
		Cursor cursor = getAllContactDataCursor(context, "_id = ?", new String[]{String.valueOf(dataId)}, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToNext() ? cursorToData(cursor) : null;
		} finally {
			DBUtil.close(cursor);
		}
	}

	@Override
	public int queryLocalContactNumber(String where, String[] params) {
		return count(getContactCursor(context, where, params, null));
	}

	@Override
	public int queryLocalContactNumber() {
		return count(context.getContentResolver().query(CONTENT_URI_RAWCONTACT, new String[]{"_id"},
				constructQueryRawContactNumberWhere(), null, null));
	}

	private static int count(Cursor cursor) {
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			DBUtil.close(cursor);
		}
	}

	/**
	 * The raw contact whose source id is sid, 0 when none has it.
	 */
	@Override
	public int queryContactCId(String sid) {
		if (TextUtils.isEmpty(sid)) {
			return 0;
		}
		Cursor cursor = getContactCursor(context, "sourceid = ?", new String[]{sid}, "_id");
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToNext() ? cursor.getInt(0) : 0;
		} finally {
			DBUtil.close(cursor);
		}
	}

	@Override
	public String queryContactSId(int rawContactId) {
		return PrivateContactData.getContactSid(context, rawContactId, currentUser);
	}

	@Override
	public Map<String, String> loadAllPhoneNo2DisplayNameMap() {
		Map<String, String> map = new HashMap<String, String>();
		Cursor cursor = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA,
				new String[]{"data1", "display_name"}, constructLoadAllPhoneNo2DisplayNameMapWhere(),
				new String[]{Phone.CONTENT_ITEM_TYPE}, null);
		if (cursor == null) {
			return map;
		}
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(0);
				if (!TextUtils.isEmpty(number)) {
					map.put(number, cursor.getString(1));
				}
			}
		} finally {
			DBUtil.close(cursor);
		}
		return map;
	}

	// ---------------------------------------------------------------- writes

	/**
	 * Remembers the cloud id for the user and writes it to the row's source id; an empty id
	 * forgets it.
	 */
	@Override
	public void updateContactGSid(RawContact rawContact) {
		if (TextUtils.isEmpty(rawContact.sourceid)) {
			PrivateContactData.delContactSid(context, rawContact.cid, currentUser);
		} else {
			PrivateContactData.setContactSid(context, rawContact.cid, rawContact.sourceid, currentUser);
		}
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.SOURCE_ID, rawContact.sourceid);
		context.getContentResolver().update(syncAdapter(CONTENT_URI_RAWCONTACT), values, "_id = ?",
				new String[]{String.valueOf(rawContact.cid)});
	}

	@Override
	public int updateContactDirty(int rawContactId) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.DIRTY, 0);
		return context.getContentResolver().update(syncAdapter(CONTENT_URI_RAWCONTACT), values, "_id = ?",
				new String[]{String.valueOf(rawContactId)});
	}

	/**
	 * Removes the raw contacts already marked deleted.
	 */
	@Override
	public int clearRawContacts() {
		return context.getContentResolver().delete(syncAdapter(CONTENT_URI_RAWCONTACT),
				wrapClearWhere(" deleted = 1 "), null);
	}

	@Override
	public void buildCreateContactOpertions(List<ContentProviderOperation> operations, Contact rawContact) {
		buildCreateContactOpertions(operations, rawContact, null);
	}

	/**
	 * The raw contact insert comes first, at the position the list had when called; its fields
	 * follow, pointing back at it.
	 */
	@Override
	public void buildCreateContactOpertions(List<ContentProviderOperation> operations, Contact rawContact,
			DataVisitor visitor) {
		int rawIndex = operations.size();
		operations.add(ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.STARRED, rawContact.starred).build());
		List<Data> datas = fieldsToData(rawContact);
		int total = datas.size();
		for (int i = 0; i < total; i++) {
			Data data = datas.get(i);
			operations.add(ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA)
					.withValues(dataValues(data))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIndex).build());
			if (visitor != null) {
				visitor.onVisit(data, i, total);
			}
		}
	}

	@Override
	public void newCreateDataOperation(List<ContentProviderOperation> operations, Data data, int rawContactId) {
		data.rawContactId = rawContactId;
		operations.add(newCreateFieldDataOperation(data));
	}

	@Override
	public void buildCreateFieldsOpertions(List<ContentProviderOperation> operations, Contact rawContact) {
		buildCreateFieldsOpertions(operations, rawContact, null);
	}

	/**
	 * The fields of the contact, added to its existing raw contact cid.
	 */
	@Override
	public void buildCreateFieldsOpertions(List<ContentProviderOperation> operations, Contact rawContact,
			DataVisitor visitor) {
		List<Data> datas = fieldsToData(rawContact);
		int total = datas.size();
		for (int i = 0; i < total; i++) {
			Data data = datas.get(i);
			data.rawContactId = rawContact.cid;
			operations.add(newCreateFieldDataOperation(data));
			if (visitor != null) {
				visitor.onVisit(data, i, total);
			}
		}
	}

	@Override
	public ContentProviderOperation newCreateFieldDataOperation(Data data) {
		return ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA)
				.withValues(dataValues(data))
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, data.rawContactId).build();
	}

	/**
	 * Removes the raw contact and its data for good.
	 */
	@Override
	public ContentProviderOperation newDeleteOpertion(int rawContactId) {
		return ContentProviderOperation.newDelete(syncAdapter(CONTENT_URI_RAWCONTACT))
				.withSelection("_id = ?", new String[]{String.valueOf(rawContactId)}).build();
	}

	/**
	 * Deletes the raw contact the way a user does: the provider marks it deleted.
	 */
	@Override
	public ContentProviderOperation newLogicalDeleteOpertion(int rawContactId) {
		return ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT)
				.withSelection("_id = ?", new String[]{String.valueOf(rawContactId)}).build();
	}

	@Override
	public ContentProviderOperation newDeleteOpertion(String where, String[] params) {
		return ContentProviderOperation.newDelete(syncAdapter(CONTENT_URI_RAWCONTACT))
				.withSelection(where, params).build();
	}

	@Override
	public ContentProviderOperation newDeleteFieldDataOpertion(int dataId) {
		return ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection("_id = ?", new String[]{String.valueOf(dataId)}).build();
	}

	/**
	 * Writes starred.
	 */
	@Override
	public ContentProviderOperation newUpdateOpertion(RawContact rawContact) {
		return newUpdateOpertion(rawContact, ContactsContract.RawContacts.STARRED);
	}

	/**
	 * Writes the named columns: starred, deleted, dirty, version or sourceid.
	 */
	@Override
	public ContentProviderOperation newUpdateOpertion(RawContact rawContact, String... fields) {
		if (fields == null || fields.length == 0) {
			return newUpdateOpertion(rawContact);
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT)
				.withSelection("_id = ?", new String[]{String.valueOf(rawContact.cid)});
		for (String field : fields) {
			if (ContactsContract.RawContacts.STARRED.equals(field)) {
				builder.withValue(field, rawContact.starred);
			} else if (ContactsContract.RawContacts.DELETED.equals(field)) {
				builder.withValue(field, rawContact.deleted);
			} else if (ContactsContract.RawContacts.DIRTY.equals(field)) {
				builder.withValue(field, rawContact.dirty);
			} else if (ContactsContract.RawContacts.VERSION.equals(field)) {
				builder.withValue(field, rawContact.version);
			} else if (ContactsContract.RawContacts.SOURCE_ID.equals(field)) {
				builder.withValue(field, rawContact.sourceid);
			} else {
				throw new IllegalArgumentException("attribute " + field + " not allowed to update");
			}
		}
		return builder.build();
	}

	@Override
	public void buildDeleteAllFieldsOpertions(List<ContentProviderOperation> operations, Contact dbContact) {
		operations.add(ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection("raw_contact_id = ?", new String[]{String.valueOf(dbContact.cid)}).build());
	}

	/**
	 * Every row but the photo.
	 */
	@Override
	public void buildDeleteTextFieldsOpertions(List<ContentProviderOperation> operations, Contact contact) {
		operations.add(ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection("raw_contact_id = ? and mimetype <> ?",
						new String[]{String.valueOf(contact.cid), Photo.CONTENT_ITEM_TYPE}).build());
	}

	/**
	 * The raw contact's group memberships; with a group's cloud id only the membership of that
	 * group.
	 */
	@Override
	public void buildDeleteGroupFieldsOpertions(List<ContentProviderOperation> operations, String rawContactId,
			String sid) {
		if (TextUtils.isEmpty(sid)) {
			operations.add(ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
					.withSelection("raw_contact_id = ? and mimetype = ?",
							new String[]{rawContactId, GroupMembership.CONTENT_ITEM_TYPE}).build());
		} else {
			int groupId = PrivateContactData.getGroupCid(context, sid, currentUser);
			operations.add(ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
					.withSelection("raw_contact_id = ? and mimetype = ? and data1 = ?",
							new String[]{rawContactId, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)})
					.build());
		}
	}

	@Override
	public void buildDeleteNotGroupPortraitFieldsOpertions(List<ContentProviderOperation> operations,
			Contact srcContact) {
		operations.add(ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection("raw_contact_id = ? and mimetype <> ? and mimetype <> ?",
						new String[]{String.valueOf(srcContact.cid), GroupMembership.CONTENT_ITEM_TYPE,
								Photo.CONTENT_ITEM_TYPE}).build());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The data rows of a contact's fields. A group field must hold a local group id; one that does
	 * not is left out.
	 */
	private List<Data> fieldsToData(Contact contact) {
		List<Data> datas = new ArrayList<Data>();
		for (Field f : contact.fields) {
			if (f == null) {
				continue;
			}
			if ("GROUP".equals(f.mimetype)
					&& (f.value == null || !TextUtils.isDigitsOnly(f.value.toString()) || f.value.toString().isEmpty())) {
				continue;
			}
			Data data = f.toData();
			if (data.mimetype == null) {
				continue;
			}
			data.rawContactId = contact.cid;
			datas.add(data);
		}
		return datas;
	}

	private static ContentValues dataValues(Data data) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.MIMETYPE, data.mimetype);
		String[] columns = {data.data1, data.data2, data.data3, data.data4, data.data5, data.data6, data.data7,
				data.data8, data.data9, data.data10, data.data11, data.data12, data.data13, data.data14};
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] != null) {
				values.put("data" + (i + 1), columns[i]);
			}
		}
		if (data.data15 != null) {
			values.put("data15", data.data15);
		}
		return values;
	}

	private static Uri syncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	private RawContact cursorToRawContact(Cursor cursor) {
		RawContact rc = new RawContact();
		rc.cid = cursor.getInt(0);
		rc.contactId = cursor.getInt(1);
		rc.version = cursor.getInt(2);
		rc.deleted = cursor.getInt(3);
		rc.dirty = cursor.getInt(4);
		rc.starred = cursor.getInt(5);
		rc.accountName = cursor.getString(6);
		rc.accountType = cursor.getString(7);
		rc.displayName = cursor.getString(8);
		rc.sourceid = PrivateContactData.getContactSid(context, rc.cid, currentUser);
		return rc;
	}

	private static Data cursorToData(Cursor cursor) {
		Data data = new Data();
		data.cid = cursor.getInt(0);
		data.mimetype = cursor.getString(1);
		data.rawContactId = cursor.getInt(2);
		data.data1 = cursor.getString(3);
		data.data2 = cursor.getString(4);
		data.data3 = cursor.getString(5);
		data.data4 = cursor.getString(6);
		data.data5 = cursor.getString(7);
		data.data6 = cursor.getString(8);
		data.data7 = cursor.getString(9);
		data.data8 = cursor.getString(10);
		data.data9 = cursor.getString(11);
		data.data10 = cursor.getString(12);
		data.data11 = cursor.getString(13);
		data.data12 = cursor.getString(14);
		data.data13 = cursor.getString(15);
		data.data14 = cursor.getString(16);
		data.data15 = cursor.getBlob(17);
		data.stared = cursor.getInt(18);
		return data;
	}
}
