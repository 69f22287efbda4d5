/*
 * Key names shared by the call-log request and response classes, extending the common task
 * protocol that declares toBytes.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

public interface Protocol extends com.lenovo.leos.cloud.sync.common.task.Protocol {
	
	/**
	 * Root keys used by both requests and responses.
	 */
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_PID = "pid";
	public static final String KEY_RESULT = "result";
	public static final String KEY_ERROR = "error";
	public static final String KEY_DATA = "data";
	public static final String KEY_ADD_NUM = "add_num";
	public static final String KEY_UPDATE_NUM = "update_num";
	
	// Checksum
	public static final String KEY_TYPE = "type";
	/**
	 * Keys of the checksum messages; phone is a single string in a request entry but an array of
	 * numbers in a response entry.
	 */
	public static final String KEY_MONTH = "month";
	public static final String KEY_LOCKED = "locked";
	public static final String KEY_NUMS = "nums";
	public static final String KEY_S_ADD = "s_add";
	public static final String KEY_C_ADD = "c_add";
	public static final String KEY_DIFF = "diff";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_PHONELIST = "phonelist";
	public static final String KEY_TIMESUM = "timesum";
	
	/**
	 * Fields of one call-log object, written by the backup request and partly read back by the
	 * restore response.
	 */
	public static final String KEY_CLIENT_ID = "client_id";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_DATE = "date";
	public static final String KEY_CACHED_NAME = "cached_name";
	public static final String KEY_CACHED_NUMBER_LABEL = "cached_number_label";
	public static final String KEY_CACHED_NUMBER_TYPE = "cached_number_type";
	public static final String KEY_CONTENT_TYPE = "content_type";
	public static final String KEY_DEFAULT_SORT_ORDER = "default_sort_order";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_IS_READ = "is_read";
	public static final String KEY_NEW = "new";
	/**
	 * Root-level totals, time and category added to a backup request; local_number is also read
	 * from a restore reply.
	 */
	public static final String LOCAL_NUMBER = "local_number";
	public static final String LOCAL_TIME = "local_time";
	public static final String LOCAL_CATOGARY = "local_catogary";
}
