/*
 * Builds the JSON body of a call-log checksum request: the device id and pid at the top, an
 * optional type, and a data array of month groups. Each group holds phone entries with a call
 * count, a total duration and optional locked values. addMonthData finds or creates the month
 * group through getMonthDataHolder, which creates the data array on first use through
 * getDataArray. Months therefore appear in the order they were first added, and each appears once.
 * toString and toBytes serialise the state at the moment they are called.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogChecksumRequest implements CalllogProtocol {
    
    JSONObject requestBody = new JSONObject();
    
    public CalllogChecksumRequest(String deviceId) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            // pid is always "-1" for this request.
            requestBody.put(KEY_PID, "-1");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addType(String type) {
        try {
            // A second call replaces the earlier type, because put overwrites an existing key.
            requestBody.put(KEY_TYPE, type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String s = toString();
        try {
            // The Java platform guarantees UTF-8, so this catch branch is not expected to run.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Example: calling this twice with month "201401" and two different phones adds two entries to
     * a single month group. locked is written only when it is non-empty, so null and an empty list
     * produce the same JSON.
     */
    public void addMonthData(String month, String phone, int nums, long timesum, List<Long> locked) {        
        try {
            JSONObject item = getMonthDataHolder(month);
            JSONObject itemData = new JSONObject();
            itemData.put(KEY_PHONE, phone);
            itemData.put(KEY_NUMS, nums);
            itemData.put(KEY_TIMESUM, timesum);
            if (locked != null && locked.size() > 0) {
                JSONArray lockeds = new JSONArray();
                for (Long l : locked) {
                    lockeds.put(l);
                }
                itemData.put(KEY_LOCKED, lockeds);
            }
            // Groups created by getMonthDataHolder always carry a data array, so this lookup finds
            // one for them.
            JSONArray itemDatas = item.optJSONArray(KEY_DATA);
            itemDatas.put(itemData);
        } catch (JSONException je) {
            throw new IllegalArgumentException(je);
        }
    }

    /**
     * Scans the groups linearly by month string and appends a new group with an empty data array
     * only when none matches, so this path never creates a duplicate month.
     */
    private JSONObject getMonthDataHolder(String month) throws JSONException {
        JSONArray items = getDataArray();
        int size = items.length();        
        JSONObject item;
        for (int i = 0; i < size; i++) {
            item = items.getJSONObject(i);
            String m = item.optString(KEY_MONTH);
            if (m != null && m.equals(month)) {
                return item;
            }
        }
        
        item = new JSONObject();
        item.put(KEY_MONTH, month);
        item.put(KEY_DATA, new JSONArray());
        items.put(item);
        return item;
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
