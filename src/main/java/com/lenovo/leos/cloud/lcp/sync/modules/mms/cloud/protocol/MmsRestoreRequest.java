/*
 * Builds a restore request for a single message. Device and pid are set at construction, then one
 * message's address, date and type are copied to the top level of the body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreRequest extends MmsProtocol {
    private static final String TAG = "MmsRestoreRequest";
    JSONObject requestBody = new JSONObject();

    public MmsRestoreRequest(String device_id, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, device_id);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            Log.e(TAG, "Unexcepted JSONException ocurr!", e);
        }
    }

    /**
     * Uses strict getters, so a source object missing any of the three fields throws
     * JSONException. A second call overwrites the previous message's values.
     */
    public void addRestoreBody(JSONObject oneMms) throws JSONException {
        requestBody.put(KEY_ADDRESS, oneMms.getString(KEY_ADDRESS));
        requestBody.put(KEY_DATE, oneMms.getLong(KEY_DATE));
        requestBody.put(KEY_TYPE, oneMms.getInt(KEY_TYPE));
    }
    
    /**
     * True once addRestoreBody has got as far as storing the address.
     */
    public boolean hasRestoreData() {
        if (requestBody.opt(KEY_ADDRESS) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the live object, so changes made by the caller alter what is sent.
     */
    public JSONObject getRequestBody() {
        return requestBody;
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }
}
