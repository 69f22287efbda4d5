/*
 * Parses the server's reply to a backup request and exposes its result code, error text, and added
 * and updated counts. The parsed body can be turned back into UTF-8 bytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备份和补份相应命令
 */
public class SmsBackupResponse implements SmsProtocol {
    JSONObject root = null;

    public SmsBackupResponse(String bodyString) {
        try {
            root = new JSONObject(bodyString);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    public int getResult() {
        // Gives -1 when "result" is missing.
        return root == null ? -1 : root.has("result") ? root.optInt("result") : -1;
    }

    public String getError() {
        return root == null ? null : root.optString("error");
    }

    /**
     * optInt returns 0 when the count is missing or not numeric, and the same holds for
     * getUpdateNum.
     */
    public int getAddNum() {
        return root.optInt("add_num");
    }
    
    public int getUpdateNum() {
        return root.optInt("update_num");
    }
    
    @Override
    public byte[] toBytes() {
            String s = root.toString();
            try {
                return s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(e);
                throw new IllegalArgumentException(e);
            }
            
    }
}
