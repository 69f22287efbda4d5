/*
 * Holds the JSON key names and values shared by the request and response classes. It extends two
 * Protocol interfaces, one of which declares the toBytes that every class here overrides.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import com.lenovo.leos.cloud.sync.common.task.Protocol;

public interface SmsProtocol extends Protocol, com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol {
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_PID = "pid";
    public static final String KEY_MONTH = "month";
    /**
     * Used at two levels in the checksum request: the top-level list of month groups and each
     * group's list of phone entries.
     */
    public static final String KEY_DATA = "data";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_NUMS = "nums";
    public static final String KEY_TIMESUM = "timesum";
    /**
     * An array of dates in the checksum request but an int flag per message in backup and restore
     * data.
     */
    public static final String KEY_LOCKED = "locked";

    public static final String KEY_RESULT = "result";
    public static final String KEY_ERROR = "error";
    /**
     * A result value rather than a key; getResult in the responses returns -1 when "result" is
     * absent, which never equals it.
     */
    public static final int KEY_SUCCESS = 0;

    // response of checksumRequest
    public static final String KEY_S_ADD = "s_add";
    public static final String KEY_DIFF = "diff";
    public static final String KEY_C_ADD = "c_add";

    // add phone list to request
    public static final String KEY_PHONELIST = "phonelist";

    // add sms to request
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_DATE = "date";
    public static final String KEY_STATUS = "status";
    /**
     * Shared between the request type in the checksum and blacklist bodies and the per-message
     * type in backup and restore data.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_BODY = "body";
    public static final String KEY_SERVICE_CENTER = "service_center";
    public static final String KEY_READ = "read";
    public static final String KEY_SORTBY_IMPORTANT = "sortby_important";

    // retrieve sms when restoring
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_OFFSET = "offset";
    /**
     * Read as the message id in restore replies, whereas backup requests send client_id.
     */
    public static final String KEY_SID = "sid";
    public static final String KEY_PHONES = "phones";
    public static final String KEY_COUNT = "count";
    public static final String KEY_ETIME = "etime";
    public static final String KEY_STIME = "stime";
    public static final String KEY_KEYWORD = "keyword";

    public static final String KEY_ADD_NUM = "add_num";
    public static final String KEY_UPDATE_NUM = "update_num";

    //sms blacklist
    public static final String KEY_REJECT_PHONE = "reject_phone";
    public static final String KEY_REJECT_SID = "reject_sid";
    public static final String KEY_BLACKLIST_ADD = "add";
    public static final String KEY_BLACKLIST_DEL = "del";
    public static final String SMS_BLACKLIST_TYPE = "sms";

    /**
     * These three are written at the top level of a backup request; local_number is also read back
     * from restore replies.
     */
    public static final String LOCAL_TIME="local_time";
    public static final String LOCAL_NUMBER="local_number";
    public static final String LOCAL_CATOGARY="local_catogary";
}
