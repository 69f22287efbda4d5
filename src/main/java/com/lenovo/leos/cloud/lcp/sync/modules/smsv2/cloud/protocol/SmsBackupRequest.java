/*
 * Accumulates the JSON body of an SMS backup request: device id, pid, optional local number, time
 * and category fields, and a "data" array. Each message added to the array is turned into an
 * object carrying its stored fields. Messages are keyed by client_id, so adding the same message
 * id twice adds it once. The body is sent as UTF-8 bytes and can be reset partly with removeDate
 * or fully with clearData.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupRequest implements SmsProtocol {
    JSONObject requestBody = new JSONObject();

    public SmsBackupRequest(String deviceId, String pid) {
        try {
            requestBody.put("device_id", deviceId);
            requestBody.put("pid", pid);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    /**
     * True as soon as the data array exists, even when it is still empty.
     */
    public boolean hasBackupData() {
        return requestBody.opt("data") != null;
    }

    public String toString() {
        return requestBody.toString();
    }

    public byte[] toBytes() {
        String s = requestBody.toString();
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Linear scan comparing each element's client_id with the message id.
     */
    private boolean isExistsSms(JSONArray data, Sms sms) {
        for (int i = 0; i < data.length(); i++) {
            int id = data.optJSONObject(i).optInt("client_id");
            if (id == sms.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips a message whose id is already present, so repeated calls with the same message add one
     * item.
     */
    public void addSms(Sms sms) {
        try {
            JSONArray data = getDataArray();
            if (!isExistsSms(data, sms)) { 
                JSONObject item = new JSONObject();
                item.put("client_id", sms.getId());
                item.put("address", sms.getAddress());
                item.put("date", sms.getDate());
                item.put("status", sms.getStatus());
                item.put("type", sms.getType());
                item.put("subject", sms.getSubject());
                item.put("body", sms.getBody());
                item.put("service_center", sms.getServiceCenter());
                item.put("locked", sms.getLocked());
                item.put("read", sms.getRead());
                data.put(item);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    /**
     * Creates and attaches the array on first use, so repeated calls return the same array.
     */
    public JSONArray getDataArray() {
        JSONArray data = requestBody.optJSONArray("data");
        if (data == null) {
            data = new JSONArray();
            try {
                requestBody.put("data", data);
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        return data;
    }

    /**
     * Drops only the messages; device_id, pid and the local fields remain.
     */
    public void removeDate() {
        requestBody.remove("data");
    }
    /**
     * Replaces the whole body, discarding device_id and pid as well as the data.
     */
    public void clearData() {
        requestBody = new JSONObject();
    }
    
    /**
     * The three put methods add top-level fields beside the data; a second call overwrites the
     * earlier value.
     */
    public void putNumberToJSONroot(int number) throws JSONException {
        requestBody.put("local_number", number);
    }
    
    public void putTimeToJSONroot(long time) throws JSONException {
        requestBody.put("local_time", time);
    }
    public void putCatogaryToJSONroot(String catogary) throws JSONException {
        requestBody.put("local_catogary", catogary);
    }
}
