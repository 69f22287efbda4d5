/*
 * Parses a restore reply and maps its fields onto a single RequestMmsEntity.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreResponse extends MmsProtocol{
    JSONObject root = null;
    private RequestMmsEntity mms;
    
    /**
     * Malformed text throws JSONException. The entity is created once here and reused by every
     * getMms call.
     */
    public MmsRestoreResponse(String responseBody) throws JSONException {
        root = new JSONObject(responseBody);
        mms = new RequestMmsEntity();
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    public int getResult() {
        return root == null || !root.has(KEY_RESULT) ? -1 : root.optInt(KEY_RESULT);
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }
    
    /**
     * Each call overwrites and returns the same entity, so a caller holding an earlier result sees
     * it change. Missing string fields become "" and missing numbers become 0; for example, a
     * reply without a date yields date 0.
     */
    public RequestMmsEntity getMms() {
        mms.address = root.optString(KEY_ADDRESS);
        mms.date = root.optLong(KEY_DATE);
        mms.type = root.optInt(KEY_TYPE);
        mms.read = root.optInt(KEY_READ);
        mms.subject = root.optString(KEY_SUBJECT);
        mms.locked = root.optInt(KEY_LOCKED);
        mms.related = root.optString(KEY_RELATED);
        mms.abst = root.optString(KEY_ABST);
        mms.messageClass = root.optString(KEY_MESSAGE_CLASS);
        mms.messageType = root.optInt(KEY_MESSAGE_TYPE);
        
        return mms;
    }
}
