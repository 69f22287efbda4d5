/*
 * Parses the server's JSON reply to a backup request and exposes its result code, error text, and
 * added and updated counts.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupResponse implements SmsProtocol {
    JSONObject root = null;

    public SmsBackupResponse(String val) throws JSONException {
        root = new JSONObject(val);
    }

    /**
     * Returns -1 when the reply has no "result" key.
     */
    public int getResult() {
        int n = -1;
        if (root != null && root.has(KEY_RESULT)) {
            n = root.optInt(KEY_RESULT);
        }
        return n;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    /**
     * Reads 0 when add_num is missing; update_num below behaves the same way.
     */
    public int getAddNum() {
        return root.optInt(KEY_ADD_NUM);
    }

    public int getUpdateNum() {
        return root.optInt(KEY_UPDATE_NUM);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
