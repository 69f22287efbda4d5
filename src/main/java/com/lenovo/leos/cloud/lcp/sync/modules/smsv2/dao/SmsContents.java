/*
 * Holds the constants for a separate content provider: its authority, the MIME types for list and
 * item results, the URI built from them, and two sets of column names. No member runs logic; every
 * member is a static constant.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.net.Uri;

public final class SmsContents {

	/**
	 * The private constructor keeps this constant holder from being instantiated.
	 */
	private SmsContents() {
	};

	public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncSms";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.syncsms";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.syncsms";
	private static final String SCHEME = "content://";
	private static final String PATH_SYNC_SMS = "/syncsms";
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
			+ PATH_SYNC_SMS);
	public static final String DEFAULT_SORT_ORDER = "created DESC";

	/**
	 * Message column names. Several come in pairs, a snake_case form such as thread_id beside a
	 * camelCase form such as threadId.
	 */
	public interface SmsMessage {
		public static final String ID = "_id";
		public static final String COLUMN_NAME_ID = "clientId";
		public static final String COLUMN_NAME_ADDRESS = "address";
		public static final String COLUMN_NAME_PERSON = "person";
		public static final String COLUMN_NAME_TABLE_THREAD_ID = "thread_id";
		public static final String COLUMN_NAME_THREAD_ID = "threadId";
		public static final String COLUMN_NAME_TABLE_SERVICECENTER = "service_center";
		public static final String COLUMN_NAME_SERVICECENTER = "serviceCenter";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_PROTOCOL = "protocol";
		public static final String COLUMN_NAME_READ = "read";
		public static final String COLUMN_NAME_STATUS = "status";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_TABLE_REPLYPATHPRESENT = "reply_path_present";
		public static final String COLUMN_NAME_REPLYPATHPRESENT = "replyPathPresent";
		public static final String COLUMN_NAME_SUBJECT = "subject";
		public static final String COLUMN_NAME_BODY = "body";
		public static final String COLUMN_NAME_LOCKED = "locked";
		public static final String MSG_TIMESTAMP = "msgTimestamp";

	}

	/**
	 * Column names for per-account sync result rows, including a message's local sms_id and its
	 * server_id.
	 */
	public interface SyncResultInfo {
		public static final String ID = "_id";
		public static final String COLUMN_ACCOUNT = "account";

		public static final String COLUMN_SYNC4 = "sync4";

		public static final String COLUMN_LOCKED = "locked";

		public static final String COLUMN_SMS_ID = "sms_id";

		public static final String COLUMN_SERVER_ID = "server_id";

		public static final String COLUMN_CREATE_DATE = "created";

		public static final String COLUMN_DATE = "date";
	}

}
