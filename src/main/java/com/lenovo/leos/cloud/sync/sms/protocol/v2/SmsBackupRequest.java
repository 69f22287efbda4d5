/*
 * Collects messages into a JSON backup request body and serializes it as UTF-8. The constructor
 * stores device_id and pid. addSms appends one object per message to the "data" array, skipping
 * messages whose id already appears there as client_id. Callers can check hasBackupData, drop the
 * batch with removeDate, and set local_number, local_time and local_catogary at the top level.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加片段短信到短信备份请求体中
 *
 */
public class SmsBackupRequest implements SmsProtocol {

    /**
     * 定义被用做请求体的JSON根节点 包含device_id、pid以及short data本身
     */
    JSONObject requestBody;

    public SmsBackupRequest(String deviceId, String pid) {
        requestBody = new JSONObject();
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if the request body holds a {@link #KEY_DATA} entry.
     */
    public boolean hasBackupData() {
        // True as soon as getDataArray or addSms has created the array, even if no message was
        // added.
        return requestBody.opt(KEY_DATA) != null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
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

    /**
     * Compares each entry's client_id with sms.id; an entry without client_id reads as 0. The scan
     * is linear, so adding n messages costs on the order of n squared comparisons.
     */
    private boolean isExistsSms(JSONArray dataArray, Sms sms) {
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject data = dataArray.optJSONObject(i);
            int clientId = data.optInt(KEY_CLIENT_ID);
            if (clientId == sms.id) {
                return true;
            }
        }
        return false;
    }

    public void addSms(Sms sms) {
        try {
            JSONArray data = getDataArray();
            // Duplicate ids are dropped silently, and the first copy added is kept.
            if (!isExistsSms(data, sms)) {
                JSONObject item = new JSONObject();
                item.put(KEY_CLIENT_ID, sms.id);
                item.put(KEY_ADDRESS, sms.address);
                item.put(KEY_DATE, sms.date);
                item.put(KEY_STATUS, sms.status);
                item.put(KEY_TYPE, sms.type);
                item.put(KEY_SUBJECT, sms.subject);
                item.put(KEY_BODY, sms.body);
                item.put(KEY_SERVICE_CENTER, sms.serviceCenter);
                item.put(KEY_LOCKED, sms.locked);
                item.put(KEY_READ, sms.read);
                data.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the dataArray of the request
     */
    public JSONArray getDataArray() {
        // Creates the array on first use; it is the same instance stored in the body, so entries
        // added to it go straight into the request.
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
     * removes the data array from the request body
     */
    public void removeDate() {
        // After this, hasBackupData is false and the next addSms starts a fresh array, while
        // device_id, pid and the local fields stay.
        requestBody.remove(KEY_DATA);
    }

    public void clearData() {
        // Replaces the whole body, so device_id, pid and any local fields are gone as well and are
        // not put back.
        requestBody = new JSONObject();
    }

    public void putNumberToJSONroot(int localNum) throws JSONException {
        // Writes a top-level field; like the two setters below, it throws JSONException instead of
        // printing it.
        requestBody.put(LOCAL_NUMBER, localNum);
    }

    public void putTimeToJSONroot(long localTime) throws JSONException {
        requestBody.put(LOCAL_TIME, localTime);
    }

    public void putCatogaryToJSONroot(String localCatogary) throws JSONException {
        requestBody.put(LOCAL_CATOGARY, localCatogary);
    }

}
