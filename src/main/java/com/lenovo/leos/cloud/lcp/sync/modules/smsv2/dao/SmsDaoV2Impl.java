/*
 * Implements SMS data access over the system SMS provider through a ContentResolver. Reads share
 * one column list and one default filter that drops drafts and rows without a thread or address.
 * traverseSms pages through matching rows and hands each converted Sms to a visitor, while
 * getSmsSize counts them. Write methods either append ContentProviderOperations for the caller to
 * apply in a batch or, in asycDeleteSms, delete at once. Query errors are logged and turned into a
 * fallback value instead of being thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.util.ArrayList;
import java.util.List;

public class SmsDaoV2Impl implements SmsDaoV2 {
	private static final String TAG = SmsDaoV2Impl.class.getSimpleName();

	public static final String DEF_WHERE;

	static {
		StringBuilder sb = new StringBuilder();
		sb.append(" thread_id is not null and address is not null and ");
		sb.append(" ( sms.type != ");
		sb.append(SmsDaoV2.MESSAGE_TYPE_DRAFT);
		sb.append(" ) ");
		DEF_WHERE = sb.toString();
	}

	private ContentResolver contentResolver;

	/**
	 * Column order is fixed because cursorToSms reads these by index 0 to 10. Adding or moving a
	 * column must be matched there.
	 */
	private static final String[] SMS_FIELDS = new String[] { "_id", "thread_id", "address",
			"date", "read", "status", "type", "subject", "body", "service_center", "locked" };

	public SmsDaoV2Impl(Context context) {
		contentResolver = context.getContentResolver();
	}

	/**
	 * Returns the number of matching messages, or -1 when the query yields no cursor or throws.
	 */
	@Override
	public int getSmsSize(String where, String[] selectionArgs) {
		String queryWhere = buildQueryWhere(where);

		int result = -1;
		Cursor contactCursor = null;
		try {
			contactCursor = contentResolver.query(SmsDaoV2.SMS_URI, SMS_FIELDS, queryWhere,
					selectionArgs, null);
			if (contactCursor == null) {
				return result;
			}
			result = contactCursor.getCount();
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(contactCursor);
		}
		return result;
	}

	/**
	 * A null or empty where gives the base filter alone; otherwise the caller's clause is joined
	 * to it with "and".
	 */
	private String buildQueryWhere(String where) {
		String queryWhere = DEF_WHERE;
		if (!TextUtils.isEmpty(where)) {
			queryWhere = DEF_WHERE + " and " + where;
		}
		return queryWhere;
	}

	/**
	 * Pages by appending LIMIT and OFFSET to the sort clause. With orderBy " date DESC,body ",
	 * limit 50 and offset 100, the sort becomes " date DESC,body  LIMIT 50 OFFSET 100". Returns
	 * true only when every row was visited. No cursor, an empty page, a visitor returning false or
	 * an exception all give false.
	 */
	@Override
	public boolean traverseSms(SmsVisitor visitor, String where, String[] selectionArgs,
			String orderBy, int limit, int offset) {

		orderBy = orderBy + " LIMIT " + limit + " OFFSET " + offset;

		String traverseWhere = buildQueryWhere(where);
		Cursor dataCursor = null;
		try {
			dataCursor = contentResolver.query(SMS_URI, SMS_FIELDS, traverseWhere, selectionArgs,
					orderBy);
			if (dataCursor == null) {
				return false;
			}

			int total = dataCursor.getCount();
			if (total == 0) {
				return false;
			}
			int cur = 0;
			while (dataCursor.moveToNext()) {
				Sms sms = cursorToSms(dataCursor);

				// The visitor receives the row's index within this page, the page's row count and
				// the page offset.
				boolean goon = visitor.onVisit(sms, cur++, total, offset);
				if (!goon) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(dataCursor);
		}
		return false;
	}

	/**
	 * Reads columns by position, matching the order of SMS_FIELDS.
	 */
	private Sms cursorToSms(Cursor smsCursor) {
		Sms sms = new Sms();
		sms.setId(smsCursor.getInt(0));
		sms.setThreadId(smsCursor.getInt(1));
		sms.setAddress(smsCursor.getString(2));
		sms.setDate(smsCursor.getLong(3));
		sms.setRead(smsCursor.getInt(4));
		sms.setStatus(smsCursor.getInt(5));
		sms.setType(smsCursor.getInt(6));
		sms.setSubject(smsCursor.getString(7));
		sms.setBody(smsCursor.getString(8));
		sms.setServiceCenter(smsCursor.getString(9));
		sms.setLocked(smsCursor.getInt(10));
		return sms;
	}

	@Override
	public List<SmsConversation> queryConversation(int limit, int offset) {
		List<SmsConversation> allSms = new ArrayList<SmsConversation>();
		// 整条查询写在projection中，末尾的"--"注释掉provider追加的剩余语句
		String where = "count(1) AS smsCount,a.address , a.body, b._id"
				+ "  from sms AS a,threads AS b "
				+ "where a.thread_id=b._id and a.address is not null and (a.type !=3) "
				+ " GROUP BY b._id "
				+ "ORDER BY "
				+ " a.date desc LIMIT "
				+ limit
				+ " OFFSET "
				+ offset
				+ " --";
		Cursor cursor = null;
		try {
			// The provider receives the whole query as its single projection column, so the result
			// columns are count, address, body and thread id, in that order. Errors are logged and
			// the rows read so far are returned.
			cursor = contentResolver.query(SMS_URI, new String[] { where }, null, null, null);
			while (cursor.moveToNext()) {
				SmsConversation s = new SmsConversation();
				s.setCount(cursor.getInt(0));
				s.setAddress(cursor.getString(1));
				s.setContent(cursor.getString(2));
				s.setThreadId(cursor.getInt(3));
				allSms.add(s);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(cursor);
		}
		return allSms;
	}

	/**
	 * Queues a delete of one message by its _id.
	 */
	@Override
	public void buildDeleteSms2Opertions(List<ContentProviderOperation> ops, int localId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SmsDaoV2.SMS_URI).withSelection(
				SmsContents.SmsMessage.ID + "=?", new String[] { String.valueOf(localId) });
		ops.add(builder.build());

	}

	/**
	 * Joins the ids into one clause, so [3, 7, 9] gives _id in (3, 7, 9), and deletes them in a
	 * single call.
	 */
	@Override
	public int asycDeleteSms(List<Integer> delSmsList) {
		StringBuffer idSb = new StringBuffer();
		final int count = delSmsList.size();
		for (int i = 0; i < count; i++) {
			Integer smsId = delSmsList.get(i);
			if (i > 0) {
				idSb.append(", ");
			}
			idSb.append(smsId);
		}
		int deleteCount = contentResolver.delete(SMS_URI, SmsContents.SmsMessage.ID + " in (" + idSb + ")", null);
		return deleteCount;
	}

	/**
	 * Queues an insert that sets eight columns: address, date, type, subject, body,
	 * service_center, locked and read. No id or thread id is set.
	 */
	@Override
	public void buildInsertSms2Opertions(List<ContentProviderOperation> ops, Sms sms) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SmsDaoV2.SMS_URI);
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_ADDRESS, sms.getAddress());
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_DATE, sms.getDate());
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_TYPE, sms.getType());
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_SUBJECT, sms.getSubject());
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_BODY, sms.getBody());
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_TABLE_SERVICECENTER, sms.getServiceCenter());
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_LOCKED, sms.getLocked());
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_READ, sms.getRead());
		ops.add(builder.build());
	}

	/**
	 * Matches rows by type, body and date together and changes only their locked value. Every row
	 * with those three values is updated.
	 */
	@Override
	public void buildUpdateSms2Opertions(List<ContentProviderOperation> ops, Sms sms) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SmsDaoV2.SMS_URI);
		StringBuffer updateWhere = new StringBuffer();
		updateWhere.append(SmsContents.SmsMessage.COLUMN_NAME_TYPE);
		updateWhere.append(" = ? ");
		updateWhere.append(" and ");
		updateWhere.append(SmsContents.SmsMessage.COLUMN_NAME_BODY);
		updateWhere.append(" = ? ");
		updateWhere.append(" and ");
		updateWhere.append(SmsContents.SmsMessage.COLUMN_NAME_DATE);
		updateWhere.append(" = ? ");
		builder.withSelection(updateWhere.toString(), new String[] { sms.getType() + "",
				sms.getBody(), sms.getDate() + "" });
		builder.withValue(SmsContents.SmsMessage.COLUMN_NAME_LOCKED, sms.getLocked());

		ops.add(builder.build());
	}

	/**
	 * Finds a message whose address contains the number anywhere, so 12345 matches +8612345, and
	 * returns the first returned row's thread id. Returns 0 when nothing matches or the query
	 * fails.
	 */
	@Override
	public int queryThreadIdByPhoneNumber(String phoneNumber) {

		int result = 0;
		String where = SmsContents.SmsMessage.COLUMN_NAME_ADDRESS + " like ?";
		String[] whereArgs = new String[] { "%" + phoneNumber + "%" };
		Cursor contactCursor = null;
		try {
			contactCursor = contentResolver.query(SMS_URI, SMS_FIELDS, where, whereArgs, null);
			if (contactCursor == null) {
				return result;
			}
			int count = contactCursor.getCount();
			if (count == 0) {
				return result;
			}
			if (contactCursor.moveToNext()) {
				Sms s = cursorToSms(contactCursor);
				return s.getThreadId();
			}
			return count;

		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(contactCursor);
		}
		return result;
	}

}
