/*
 * Builds the JSON body of a checksum request. The constructor stores the device and pid fields and
 * creates an empty data array. Each addMmsData call appends one message summary to that array, and
 * toString returns the text that MmsProtocol.toBytes encodes for posting.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest extends MmsProtocol {
    private static final String TAG = "ChecksumRequest";
    JSONObject requestBody = new JSONObject();

    public ChecksumRequest(String device_id, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, device_id);
            requestBody.put(KEY_PID, pid);
            // Called for its side effect, so the data key exists even if no message is added, and
            // an empty list is still sent as an array.
            getDataArray();
        } catch (JSONException e) {
            Log.e(TAG, "Unexcepted JSONException ocurr!", e);
        }
    }

    /**
     * Each entry carries only address, date, type and locked, while MmsBackupRequest sends the
     * full record.
     */
    public void addMmsData(RequestMmsEntity cmmsEntity) throws JSONException {
        JSONObject oneData = new JSONObject();
        oneData.put(KEY_ADDRESS, cmmsEntity.getAddress());
        oneData.put(KEY_DATE, cmmsEntity.getDate());
        oneData.put(KEY_TYPE, cmmsEntity.getType());
        oneData.put(KEY_LOCKED, cmmsEntity.getLocked());
        JSONArray data = getDataArray();
        data.put(oneData);
    }

    /**
     * Replaces the whole data array and discards any entries appended before.
     */
    public void putData(JSONArray data) throws JSONException {
        requestBody.put(KEY_DATA, data);
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }
    
    private JSONArray getDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }

}
