package com.lenovo.leos.cloud.sync.sms.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.dao.SmsContents.SmsMessage;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the phone's SMS store (content://sms). Drafts (type 3) and rows without an
 * address are never read. Inserts and deletes queued through addSms and delSmsOpertion are sent
 * to the provider in batches of MAX_OPS_IN_ONE_BATCH; applyBatch and commitDelSmsLastBatch send
 * what is left.
 */
public class SmsDaoImpl implements SmsDao {
	private static final String TAG = "SmsDaoImpl";

	public static final Uri SMS_URI = Uri.parse("content://sms");

	public static final int MAX_OPS_IN_ONE_BATCH = 50;

	/**
	 * The order must match the column indexes in cursorToSms.
	 */
	private static final String[] SMS_FIELDS = new String[] { SmsMessage._ID,
			SmsMessage.COLUMN_NAME_TABLE_THREAD_ID, SmsMessage.COLUMN_NAME_ADDRESS, SmsMessage.COLUMN_NAME_DATE,
			SmsMessage.COLUMN_NAME_READ, SmsMessage.COLUMN_NAME_STATUS, SmsMessage.COLUMN_NAME_TYPE,
			SmsMessage.COLUMN_NAME_SUBJECT, SmsMessage.COLUMN_NAME_BODY, SmsMessage.COLUMN_NAME_TABLE_SERVICECENTER,
			SmsMessage.COLUMN_NAME_LOCKED };

	private static final String DEF_WHERE = SmsMessage.COLUMN_NAME_ADDRESS + " is not null and "
			+ SmsMessage.COLUMN_NAME_TYPE + " != 3";

	/** Queued inserts and deletes, and for each queued insert the uid of its message (null for a delete). */
	private final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	private final List<String> opUids = new ArrayList<String>();
	/** The map given to addSms for the queued inserts, used when a batch is sent without one. */
	private Map<String, Integer[]> pendingIds;

	public SmsDaoImpl() {
	}

	@Override
	public void getSelectSms(Context context, Visitor visitor, String selection, String[] selectionArgs,
			String sortOrder, List<Boolean> xysms, List<SmsConversation> smsConversationSearch) {
		List<String> args = new ArrayList<String>();
		String where = buildWhere(selection, selectionArgs, args);
		List<SmsConversation> chosen = chosenConversations(xysms, smsConversationSearch);
		if (chosen != null) {
			// Only the messages of the chosen local conversations.
			StringBuilder in = new StringBuilder();
			for (SmsConversation conversation : chosen) {
				in.append(in.length() == 0 ? "?" : ",?");
				args.add(String.valueOf(conversation.getThreadId()));
			}
			where += " and " + SmsMessage.COLUMN_NAME_TABLE_THREAD_ID + " in (" + (in.length() == 0 ? "NULL" : in) + ")";
		}
		traverse(context, visitor, where, args.toArray(new String[args.size()]), sortOrder);
	}

	@Override
	public void getSmsRestoreSelectSms(Context context, Visitor visitor, String selection, String[] selectionArgs,
			String sortOrder, List<Boolean> xysms, List<SmsConversation> smsConversationSearch) {
		List<String> args = new ArrayList<String>();
		String where = buildWhere(selection, selectionArgs, args);
		List<SmsConversation> chosen = chosenConversations(xysms, smsConversationSearch);
		if (chosen != null) {
			// Conversations chosen from the cloud have no local thread: their messages are found
			// by number, as stored, without "+86" and formatted.
			StringBuilder in = new StringBuilder();
			for (SmsConversation conversation : chosen) {
				String address = conversation.getAddress();
				String formatted = SmsUtil.formatPhone(address);
				for (String form : new String[] { address, formatted, "+86" + formatted }) {
					if (form != null) {
						in.append(in.length() == 0 ? "?" : ",?");
						args.add(form);
					}
				}
			}
			where += " and " + SmsMessage.COLUMN_NAME_ADDRESS + " in (" + (in.length() == 0 ? "NULL" : in) + ")";
		}
		traverse(context, visitor, where, args.toArray(new String[args.size()]), sortOrder);
	}

	/**
	 * The conversations whose flag is true, or null when there is no choice (every message counts).
	 */
	private List<SmsConversation> chosenConversations(List<Boolean> flags, List<SmsConversation> conversations) {
		if (flags == null || flags.isEmpty() || conversations == null) {
			return null;
		}
		List<SmsConversation> chosen = new ArrayList<SmsConversation>();
		for (int i = 0; i < conversations.size() && i < flags.size(); i++) {
			if (Boolean.TRUE.equals(flags.get(i))) {
				chosen.add(conversations.get(i));
			}
		}
		return chosen;
	}

	private String buildWhere(String selection, String[] selectionArgs, List<String> args) {
		String where = DEF_WHERE;
		if (!TextUtils.isEmpty(selection)) {
			where += " and (" + selection + ")";
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return where;
	}

	@Override
	public List<SmsConversation> getSmsConversation(Context context) {
		return getSmsConversation(context, null);
	}

	/**
	 * One entry per thread, newest thread first, with the latest message's address and body and
	 * the number of messages. Threads whose number is in params (a blacklist) are left out.
	 */
	@Override
	public List<SmsConversation> getSmsConversation(Context context, List<String> params) {
		Map<Integer, SmsConversation> threads = new LinkedHashMap<Integer, SmsConversation>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SMS_URI, SMS_FIELDS, DEF_WHERE, null,
					SmsMessage.COLUMN_NAME_DATE + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				Sms sms = cursorToSms(cursor);
				if (SmsUtil.isBlackListContainsPhone(params, sms.address)) {
					continue;
				}
				SmsConversation conversation = threads.get(sms.threadId);
				if (conversation == null) {
					conversation = new SmsConversation();
					conversation.setThreadId(sms.threadId);
					conversation.setAddress(sms.address);
					conversation.setContent(sms.body);
					threads.put(sms.threadId, conversation);
				}
				conversation.setCount(conversation.getCount() + 1);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ArrayList<SmsConversation>(threads.values());
	}

	/**
	 * Gives each conversation without a name the name of the contact that has its number, or the
	 * number itself when no contact has it.
	 */
	@Override
	public List<SmsConversation> getSmsConversationName(List<SmsConversation> smsConversationHadName,
			Context context) {
		ContentResolver resolver = context.getContentResolver();
		for (SmsConversation conversation : smsConversationHadName) {
			if (!TextUtils.isEmpty(conversation.getName()) || TextUtils.isEmpty(conversation.getAddress())) {
				continue;
			}
			String name = null;
			Cursor cursor = null;
			try {
				Uri uri = Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(conversation.getAddress()));
				cursor = resolver.query(uri,
						new String[] { android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			} catch (Exception e) {
				Log.w(TAG, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			conversation.setName(TextUtils.isEmpty(name) ? conversation.getAddress() : name);
		}
		return smsConversationHadName;
	}

	@Override
	public void traverseSms(Context context, Visitor visitor, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> args = new ArrayList<String>();
		String where = buildWhere(selection, selectionArgs, args);
		traverse(context, visitor, where, args.toArray(new String[args.size()]), sortOrder);
	}

	@Override
	public void traverseAllSms(Context context, Visitor visitor, String sortOrder) {
		traverse(context, visitor, DEF_WHERE, null, sortOrder);
	}

	/**
	 * Hands each message to the visitor with its position and the total, until the visitor
	 * returns false.
	 */
	private void traverse(Context context, Visitor visitor, String where, String[] args, String sortOrder) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SMS_URI, SMS_FIELDS, where, args, sortOrder);
			if (cursor == null) {
				return;
			}
			int total = cursor.getCount();
			int cur = 0;
			while (cursor.moveToNext()) {
				if (!visitor.onVisit(cursorToSms(cursor), cur++, total)) {
					break;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Cursor getSmsCursor(Context context, String where, String[] whereParams, String sortOrder) {
		List<String> args = new ArrayList<String>();
		String selection = buildWhere(where, whereParams, args);
		return context.getContentResolver().query(SMS_URI, SMS_FIELDS, selection,
				args.toArray(new String[args.size()]), sortOrder);
	}

	/**
	 * The projection is passed to the provider as it is, with no selection.
	 */
	public Cursor getAutobackupCheckCursor(Context context, String[] projection) {
		return context.getContentResolver().query(SMS_URI, projection, null, null, null);
	}

	private Sms cursorToSms(Cursor cursor) {
		Sms sms = new Sms();
		sms.id = cursor.getInt(0);
		sms.threadId = cursor.getInt(1);
		sms.address = cursor.getString(2);
		sms.date = cursor.getLong(3);
		sms.read = cursor.getInt(4);
		sms.status = cursor.getInt(5);
		sms.type = cursor.getInt(6);
		sms.subject = cursor.getString(7);
		sms.body = cursor.getString(8);
		sms.serviceCenter = cursor.getString(9);
		sms.locked = cursor.getInt(10);
		return sms;
	}

	private ContentValues toValues(Sms sms) {
		ContentValues values = new ContentValues();
		values.put(SmsMessage.COLUMN_NAME_ADDRESS, sms.address);
		values.put(SmsMessage.COLUMN_NAME_DATE, sms.date);
		values.put(SmsMessage.COLUMN_NAME_READ, sms.read);
		values.put(SmsMessage.COLUMN_NAME_STATUS, sms.status);
		values.put(SmsMessage.COLUMN_NAME_TYPE, sms.type);
		values.put(SmsMessage.COLUMN_NAME_SUBJECT, sms.subject);
		values.put(SmsMessage.COLUMN_NAME_BODY, sms.body);
		values.put(SmsMessage.COLUMN_NAME_TABLE_SERVICECENTER, sms.serviceCenter);
		values.put(SmsMessage.COLUMN_NAME_LOCKED, sms.locked);
		return values;
	}

	/**
	 * Queues the insert and records the message's uid with no id yet and its lock flag; the id is
	 * filled in when the batch is applied.
	 */
	@Override
	public synchronized void addSms(Context context, Sms sms, Map<String, Integer[]> xysms) {
		ops.add(ContentProviderOperation.newInsert(SMS_URI).withValues(toValues(sms)).build());
		String uid = sms.uid();
		opUids.add(uid);
		if (xysms != null) {
			xysms.put(uid, new Integer[] { null, sms.locked });
			pendingIds = xysms;
		}
		if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
			applyBatch(context, xysms);
		}
	}

	/**
	 * Sends the queued operations and records the ids of the inserted messages in xysms.
	 */
	public synchronized void applyBatch(Context context, Map<String, Integer[]> xysms) {
		if (ops.isEmpty()) {
			return;
		}
		if (xysms == null) {
			xysms = pendingIds;
		}
		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch(SMS_URI.getAuthority(), ops);
			for (int i = 0; i < results.length && i < opUids.size(); i++) {
				String uid = opUids.get(i);
				if (uid != null && xysms != null && results[i].uri != null) {
					Integer[] idInfo = xysms.get(uid);
					if (idInfo != null) {
						idInfo[0] = (int) ContentUris.parseId(results[i].uri);
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "applyBatch failed", e);
		} finally {
			ops.clear();
			opUids.clear();
			pendingIds = null;
		}
	}

	/**
	 * Inserts one message at once and returns its new id.
	 */
	@Override
	public String createSms(Context context, Sms sms) {
		Uri uri = context.getContentResolver().insert(SMS_URI, toValues(sms));
		return uri == null ? null : uri.getLastPathSegment();
	}

	/**
	 * Queues the deletion of message serverId (the phone's own id).
	 */
	@Override
	public synchronized void delSmsOpertion(Context context, int serverId) {
		ops.add(ContentProviderOperation.newDelete(SMS_URI)
				.withSelection(SmsMessage._ID + "=?", new String[] { String.valueOf(serverId) }).build());
		opUids.add(null);
		if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
			applyBatch(context, null);
		}
	}

	/**
	 * Queues the deletion of the given messages and sends every queued operation.
	 */
	@Override
	public synchronized void commitDelSmsLastBatch(Context context, List<Integer> sysId) {
		if (sysId != null) {
			for (Integer id : sysId) {
				ops.add(ContentProviderOperation.newDelete(SMS_URI)
						.withSelection(SmsMessage._ID + "=?", new String[] { String.valueOf(id) }).build());
				opUids.add(null);
			}
		}
		applyBatch(context, null);
	}

	@Override
	public void delSms(Context context, int serverId) {
		context.getContentResolver().delete(SMS_URI, SmsMessage._ID + "=?",
				new String[] { String.valueOf(serverId) });
	}

	/**
	 * Writes every field of the message with id sms.id.
	 */
	@Override
	public void updateSms(Context context, Sms sms) {
		context.getContentResolver().update(SMS_URI, toValues(sms), SmsMessage._ID + "=?",
				new String[] { String.valueOf(sms.id) });
	}

	@Override
	public String doQueryLocalSmsNumber(Context context) {
		return doQueryLocalSmsNumber(context, null);
	}

	/**
	 * The number of messages, not counting those from or to a number in params (a blacklist), as
	 * text; "0" when the store cannot be read.
	 */
	@Override
	public String doQueryLocalSmsNumber(Context context, List<String> params) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SMS_URI,
					new String[] { SmsMessage._ID, SmsMessage.COLUMN_NAME_ADDRESS }, DEF_WHERE, null, null);
			while (cursor != null && cursor.moveToNext()) {
				if (!SmsUtil.isBlackListContainsPhone(params, cursor.getString(1))) {
					count++;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return String.valueOf(count);
	}
}
