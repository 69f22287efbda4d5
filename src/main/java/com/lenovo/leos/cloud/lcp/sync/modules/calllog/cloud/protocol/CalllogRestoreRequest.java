/*
 * Builds the JSON body of a call-log restore request: the device id, a pid fixed at "-1", and a
 * data array. addRestoreBody appends every element of each array passed to it, in order. The data
 * array is created on the first addRestoreBody call, which is what hasRestoreData detects. toBytes
 * returns the UTF-8 form of the current body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogRestoreRequest implements CalllogProtocol {

    JSONObject requestBody = new JSONObject();
    
    public CalllogRestoreRequest(String deviceId) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, "-1");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Calling this repeatedly accumulates elements rather than replacing them; a null argument
     * throws on length().
     */
    public void addRestoreBody(JSONArray sms) throws JSONException {
        JSONArray data = getDataArray();
        int n = sms.length();
        for (int i = 0; i < n; i++) {
            data.put(sms.get(i));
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
     * True after any addRestoreBody call, even one given an empty array, because getDataArray
     * creates the key before the copy loop runs.
     */
    public boolean hasRestoreData() {
        return requestBody.opt(KEY_DATA) != null;
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String s = toString();
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

}
