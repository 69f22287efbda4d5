/*
 * Holds the JSON key strings shared by the call-log request and response classes, which implement
 * this interface so they can use the keys without qualifying them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface CalllogProtocol extends Protocol {
    
    public final static String KEY_DEVICE_ID = "device_id";
    public final static String KEY_PID = "pid";

	/**
	 * diff, c_add and s_add name arrays in a checksum reply; CalllogChecksumResponse reads items
	 * in diff and c_add as a month plus a phone array, and only checks s_add for being non-empty.
	 */
	public final static String KEY_DIFF = "diff";
	public final static String KEY_DATA = "data";
	public final static String KEY_PHONE = "phone";
	public final static String KEY_MONTH = "month";
	public final static String KEY_TYPE = "type";
	public final static String KEY_TIMESUM = "timesum";
    public final static String KEY_NUMS = "nums";
    public final static String KEY_LOCKED = "locked";
    public final static String KEY_C_ADD = "c_add";
    public final static String KEY_S_ADD = "s_add";
    public final static String KEY_NEW = "new";
	
	/**
	 * CalllogUtils treats a result of "1" as success, while the backup task treats any backup
	 * result other than 0 as a business error.
	 */
	public final static String KEY_RESULT = "result";
	public final static String KEY_ERROR = "error";

	/**
	 * Add and update counters returned by the server; the backup task takes only the add count
	 * from its reply.
	 */
	public final static String KEY_ADD_NUM = "add_num";
	public final static String KEY_UPDATE_NUM = "update_num";
	
    public static final String LOCAL_NUMBER = "local_number";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";
	
	//calllog db操作key
	public final static String KEY_CLIENT_ID = "client_id";
    public final static String KEY_NUMBER = "number";
    public final static String KEY_DATE = "date";
    public final static String KEY_DURATION = "duration";
    public final static String KEY_IS_READ = "is_read";
    public final static String KEY_DEFAULT_SORT_ORDER = "default_sort_order";
    public final static String KEY_CACHED_NAME = "cached_name";
    public final static String KEY_CACHED_NUMBER_TYPE = "cached_number_type";
    public final static String KEY_CACHED_NUMBER_LABEL = "cached_number_label";
    
    public final static String KEY_CONTENT_TYPE = "content_type";

}
