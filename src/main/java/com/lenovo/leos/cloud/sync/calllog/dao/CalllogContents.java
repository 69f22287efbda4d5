/*
 * Constant holder for the call-log sync content provider. It names the columns of a sync result
 * table, the fields of each synced call record and the keys of a sync payload. It also holds the
 * provider's authority, content URI, MIME types and default sort order.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.net.Uri;

public final class CalllogContents {

    /**
     * Columns tie an account and server id to a local call-log id, plus the date, number, type and
     * duration that identify the call.
     */
    public static interface SyncResultTable {
        public static final String _ID = "_id";
        public static final String COLUMN_ACCOUNT = "account";
        public static final String COLUMN_SERVER_ID = "server_id";
        public static final String COLUMN_CALLLOG_ID = "calllog_id";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_SYNC4 = "sync4";
    }
    /**
     * Field names for one call record in a sync message; the local id travels as "clientId".
     */
    public static interface SyncMessage {
        public static final String _ID = "_id";

        public static final String COLUMN_NAME_ID = "clientId";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_ISREAD = "isRead";
        public static final String COLUMN_NAME_CACHEDNAME = "cachedName";
        public static final String COLUMN_NAME_CACHEDNUMBERLABEL = "cachedNumberLabel";
        public static final String COLUMN_NAME_CACHEDNUMBERTYPE = "cachedNumberType";  
        public static final String COLUMN_NAME_NEW = "new";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_TIMEMILLIS = "timeMillis"; 
    }

    /**
     * Payload keys: device id, the record list under "records", total, client ids, result, and
     * params made of type and value pairs.
     */
    public static interface SyncKey {
        public static final String DEVICE_ID = "deviceId";
        public static final String CALLLOG_ITEMS = "records";
        public static final String TOTAL = "total";
        public static final String CLIENTIDS = "clientIds";
        public static final String RESULT = "result";
        public static final String PARAMS = "params";
        public static final String PARAMS_TYPE = "type";
        public static final String PARAMS_VALUE = "value";
    }

    public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncCalllog";
    private static final String SCHEME = "content://";
    private static final String PATH_SYNC_SMS = "/synccalllog";



    public static final Uri CONTENT_URI = Uri
            .parse(SCHEME + AUTHORITY + PATH_SYNC_SMS);

    /**
     * Android's vnd.android.cursor.dir and item prefixes mark a many-row result and a single-row
     * result.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.synccalllog";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.synccalllog";
    
    /**
     * Newest calls first.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";
}
