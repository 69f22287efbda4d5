/*
 * Holds the constants for a call-log sync content provider and its sync payloads: the authority,
 * the list and item MIME types, the content URI and a default sort order. Three nested interfaces
 * hold names. SyncMessage names the columns of one call record, SyncKey names the keys for totals,
 * records, client ids, parameters, results and the device id, and SyncResultTable names columns
 * that pair a call log id with a server id and an account. No state is kept; callers only read the
 * strings.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.net.Uri;

public final class CalllogContents {

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private CalllogContents() {
    }

    public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncCalllog";

    /**
     * 相应MimeType
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.synccalllog";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.synccalllog";

    private static final String SCHEME = "content://";
    private static final String PATH_SYNC_SMS = "/synccalllog";
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SYNC_SMS);

    /**
     * Sorts on the date column, the same name as SyncMessage.COLUMN_NAME_DATE, so the newest calls
     * come first.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    public interface SyncMessage {

        /**
         * clientId
         */
        String COLUMN_NAME_ID = "clientId";

        /**
         * _ID is the row key, separate from COLUMN_NAME_ID, which holds the clientId value.
         */
        String _ID = "_id";

        /**
         * 类型
         */
        String COLUMN_NAME_TYPE = "type";

        /**
         * 通话时间
         */
        String COLUMN_NAME_DATE = "date";

        /**
         * 通话时长
         */
        String COLUMN_NAME_DURATION = "duration";

        /**
         * 是否已读
         */
        String COLUMN_NAME_ISREAD = "isRead";

        /**
         * 电话号码
         */
        String COLUMN_NAME_NUMBER = "number";

        /**
         * 电话号码类型
         */
        String COLUMN_NAME_CACHEDNUMBERLABEL = "cachedNumberLabel";

        /**
         * 电话号码分类标记
         */
        String COLUMN_NAME_CACHEDNUMBERTYPE = "cachedNumberType";

        /**
         * 缓存的名字
         */

        String COLUMN_NAME_CACHEDNAME = "cachedName";

        String COLUMN_NAME_TIMEMILLIS = "timeMillis";

        /**
         * 是否未读
         */
        String COLUMN_NAME_NEW = "new";
    }

    public interface SyncKey {

        /**
         * 总条数
         */
        String TOTAL = "total";

        /**
         * 通话记录数组
         */
        String CALLLOG_ITEMS = "records";

        /**
         * 客户端ID
         */
        String CLIENTIDS = "clientIds";

        /**
         * 参数名
         */
        String PARAMS = "params";

        /**
         * 服务器返回结果名称
         */
        String RESULT = "result";

        /**
         * 参数类型名
         */
        String PARAMS_TYPE = "type";
        /**
         * 参数值名
         */
        String PARAMS_VALUE = "value";

        /**
         * Key=deviceId
         */
        String DEVICE_ID = "deviceId";
    }

    public interface SyncResultTable {
        String _ID = "_id";

        /**
         * Each row links a local call log id to a server id under an account, and the date,
         * number, type and duration columns repeat fields of that call.
         */
        String COLUMN_CALLLOG_ID = "calllog_id";
        String COLUMN_SERVER_ID  = "server_id";
        String COLUMN_ACCOUNT    = "account";
        String COLUMN_SYNC4      = "sync4";
        
        String COLUMN_DATE = "date";
        String COLUMN_NUMBER = "number";
        String COLUMN_TYPE = "type";
        String COLUMN_DURATION = "duration";
    }
}
