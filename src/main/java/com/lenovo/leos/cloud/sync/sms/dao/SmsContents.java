/*
 * Constants naming a sync SMS content provider and its columns. The authority, scheme and path
 * combine into the content URI, two MIME types mark directory and single-item results, and two
 * nested interfaces group column names: one for sync-result rows and one for SMS message fields.
 * The class holds only static constants and is final.
 */
package com.lenovo.leos.cloud.sync.sms.dao;

import android.net.Uri;

public final class SmsContents {

	public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncSms";
	private static final String SCHEME = "content://";
	private static final String PATH_SYNC_SMS = "/syncsms";
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
			+ PATH_SYNC_SMS);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.syncsms";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.syncsms";
	/**
	 * Sorts on the created column, the same string as SyncResultInfo.COLUMN_CREATE_DATE, so the
	 * default order is newest creation first.
	 */
	public static final String DEFAULT_SORT_ORDER = "created DESC";

	public interface SyncResultInfo {

		// Table column
		public static final String _ID = "_id";

		public static final String COLUMN_SMS_ID = "sms_id";

		public static final String COLUMN_CREATE_DATE = "created";

		public static final String COLUMN_ACCOUNT = "account";

		public static final String COLUMN_DATE = "date";
		public static final String COLUMN_LOCKED = "locked";

		public static final String COLUMN_SERVER_ID = "server_id";

		public static final String COLUMN_SYNC4 = "sync4";
	}

	/**
	 * sms 数据库基本列提取
	 * 
	 */
	public interface SmsMessage {
		public static final String MSG_TIMESTAMP = "msgTimestamp";
		public static final String _ID = "_id";
		public static final String COLUMN_NAME_READ = "read";
		public static final String COLUMN_NAME_SUBJECT = "subject";
		public static final String COLUMN_NAME_THREAD_ID = "threadId";
		public static final String COLUMN_NAME_ID = "clientId";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_ADDRESS = "address";
		/**
		 * Several names come in pairs: camelCase keys such as serviceCenter, threadId and
		 * replyPathPresent sit beside underscored spellings in the TABLE constants, so the
		 * constant must match the naming of the data it is used with.
		 */
		public static final String COLUMN_NAME_SERVICECENTER = "serviceCenter";
		public static final String COLUMN_NAME_PROTOCOL = "protocol";
		public static final String COLUMN_NAME_REPLYPATHPRESENT = "replyPathPresent";
		public static final String COLUMN_NAME_TABLE_REPLYPATHPRESENT = "reply_path_present";
		public static final String COLUMN_NAME_TABLE_SERVICECENTER = "service_center";
		public static final String COLUMN_NAME_LOCKED = "locked";
		public static final String COLUMN_NAME_TABLE_THREAD_ID = "thread_id";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_BODY = "body";
		public static final String COLUMN_NAME_PERSON = "person";
		public static final String COLUMN_NAME_STATUS = "status";
	}
}
