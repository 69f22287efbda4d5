/*
 * Builds a restore request body holding device_id, pid and a "data" array of restore conditions,
 * and serializes it as UTF-8. Conditions are appended either as whole month objects or copied
 * element by element from another array. hasRestoreData and removeDate check for and drop that
 * array.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义短信恢复保存请求协议类
 */
public class SmsRestoreRequest implements SmsProtocol {
    JSONObject requestBody;

    public SmsRestoreRequest(String deviceId, String pid) {
        requestBody = new JSONObject();
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加要恢复的短信索引到恢复条件
     */
    public void addRestoreBodyByMonth(JSONObject oneMonth) {
        JSONArray data = getDataArray();
        // The object is stored by reference, so later changes the caller makes to it show up in
        // the request.
        data.put(oneMonth);
    }

    /**
     * Copies each element into the data array in order; an empty array adds nothing but still
     * creates "data".
     */
    public void addRestoreBody(JSONArray smsArr) throws JSONException {
        JSONArray data = getDataArray();
        int n = smsArr.length();
        for (int i = 0; i < n; i++) {
            data.put(smsArr.get(i));
        }
    }

    /**
     * @return the dataArray of the request
     */
    public JSONArray getDataArray() {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            try {
                requestBody.put(KEY_DATA, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * True once getDataArray has run, even when the array is empty.
     */
    public boolean hasRestoreData() {
        return requestBody.opt(KEY_DATA) != null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    public void removeDate() {
        requestBody.remove(KEY_DATA);
    }

    @Override
    public byte[] toBytes() {
        String val = toString();
        byte[] bytes;
        try {
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes();
        }
        return bytes;
    }
}
