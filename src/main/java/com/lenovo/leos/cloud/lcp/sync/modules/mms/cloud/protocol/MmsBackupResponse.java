/*
 * Parses a backup reply into its result code, its error text and the count of added messages.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupResponse extends MmsProtocol{
    JSONObject root = null;

    /**
     * Unlike ChecksumResponse, malformed text reaches the caller as a JSONException.
     */
    public MmsBackupResponse(String responseBody) throws JSONException {
        root = new JSONObject(responseBody);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    /**
     * -1 means the result field is missing.
     */
    public int getResult() {
        return root == null || !root.has(KEY_RESULT) ? -1 : root.optInt(KEY_RESULT);
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    /**
     * A missing field gives 0.
     */
    public int getAddNum() {
        return root.optInt(KEY_ADD_NUM);
    }
}
