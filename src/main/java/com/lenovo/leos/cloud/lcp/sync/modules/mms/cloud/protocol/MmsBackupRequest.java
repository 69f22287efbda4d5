/*
 * Collects full message records into a backup request body. Device and pid fields are set at
 * construction. Each addMms call appends one record to a data array that is created on first use.
 * The putXToJSONroot methods add the local count, time and category at the top level, and toString
 * returns the text that MmsProtocol.toBytes encodes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupRequest extends MmsProtocol {
    private static final String TAG = "MmsBackupRequest";
    JSONObject requestBody = new JSONObject();

    public MmsBackupRequest(String device_id, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, device_id);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            Log.e(TAG, "Unexcepted JSONException ocurr!", e);
        }
    }

    /**
     * True once addMms has run at least once, because getDataArray creates the array before any
     * item is built, so an empty array still counts.
     */
    public boolean hasBackupData() {
        if (requestBody.opt(KEY_DATA) != null) {
            return true;
        }
        return false;
    }
    
    public String toString() {
        return requestBody.toString();
    }
    
    /**
     * A JSON error is logged and that record is skipped without throwing, so the caller is not
     * told the record was dropped.
     */
    public void addMms(RequestMmsEntity entity) {
        try {
            JSONArray data = getDataArray();
            JSONObject item = new JSONObject();
            item.put(KEY_ADDRESS, entity.address);
            item.put(KEY_DATE, entity.date);
            item.put(KEY_READ, entity.read);
            item.put(KEY_TYPE, entity.type);
            item.put(KEY_SUBJECT, entity.subject);
            item.put(KEY_SERVICE_CENTER, entity.serviceCenter);
            item.put(KEY_LOCKED, entity.locked);
            item.put(KEY_RELATED, entity.related);
            item.put(KEY_ABST, entity.abst);
            item.put(KEY_MESSAGE_CLASS, entity.messageClass);
            item.put(KEY_MESSAGE_TYPE, entity.messageType);
            // The temporary file path is written under a literal key, not a MmsProtocol constant.
            item.put("file_path", entity.tmpFilepath);
            data.put(item);
        } catch (JSONException e) {
            Log.e(TAG, "Unexcepted JSONException ocurr!", e);
        }
    }
    
    private JSONArray getDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }
    
    /**
     * Drops device_id and pid along with data, so a body built after this lacks them unless they
     * are put back.
     */
    public void clearData() {
        requestBody = new JSONObject();
    }
    
    /**
     * Overwrites any earlier value under the same key, and the time and category setters behave
     * the same way.
     */
    public void putNumberToJSONroot(int number) throws JSONException{
        requestBody.put(MmsProtocol.LOCAL_NUMBER, number);
    }
    
    public void putTimeToJSONroot(long time) throws JSONException{
        requestBody.put(MmsProtocol.LOCAL_TIME, time);
    }
    
    public void putCatogaryToJSONroot(String catogary) throws JSONException{
        requestBody.put(LOCAL_CATOGARY, catogary);
    }
}
