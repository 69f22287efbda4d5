/*
 * Builds the JSON body of a call-log backup. The constructor sets device_id and pid. addCalllog
 * appends one object per entry to a "data" array, which is created on first use. The put methods
 * add the total count, the time and the category at the root. toString and toBytes serialize the
 * current state, so they should be called after every entry and root field has been added.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBackupRequest implements CalllogProtocol {

    /**
     * Holds all the state of the request. Every add and put call changes this object directly.
     */
    JSONObject requestBody   = new JSONObject();

    /**
     * A JSONException is rethrown unchecked, so callers need not declare it.
     */
    public CalllogBackupRequest(String deviceID) {
        try {
            requestBody.put("device_id", deviceID);
            requestBody.put("pid", "-1");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The "data" key is only created by getDataArray, so this is true only after at least one
     * addCalllog call.
     */
    public boolean hasBackupData() {
        return requestBody.opt("data") != null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String json = toString();
        try {
            // Java requires every platform to support UTF-8, so the catch below is not expected to
            // run.
            return json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    public void addCalllog(Calllog calllog) {
        JSONArray dataArray;
        try {
            dataArray = getDataArray();
            JSONObject calllogJSON = new JSONObject();
            // The local row id, not the clientId field, is sent under "client_id".
            calllogJSON.put("client_id", calllog.id);
            calllogJSON.put("number", calllog.number);
            calllogJSON.put("date", calllog.date);
            calllogJSON.put("cached_name", calllog.cachedName);
            calllogJSON.put("cached_number_label", calllog.cachedNumberLabel);
            calllogJSON.put("cached_number_type", calllog.cachedNumberType);
            calllogJSON.put("content_type", calllog.contentType);
            calllogJSON.put("default_sort_order", calllog.defaultSortOrder);
            calllogJSON.put("duration", calllog.duration);
            calllogJSON.put("is_read", calllog.isRead);
            // isNew is written under the key "new", which is the key CalllogRestoreResponse reads
            // back.
            calllogJSON.put("new", calllog.isNew);
            calllogJSON.put("type", calllog.type);
            dataArray.put(calllogJSON);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    /**
     * Creates the array lazily and attaches it to the root. Later calls return the same array, so
     * entries accumulate in insertion order.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray dataArray = requestBody.optJSONArray("data");
        if (dataArray == null) {
            dataArray = new JSONArray();
            requestBody.put("data", dataArray);
        }
        return dataArray;
    }

    public void putLocalTotalNumber(int localTotalNumber) throws JSONException {
        requestBody.put("local_number", localTotalNumber);

    }

    public void putTimeToJSONroot(long time) throws JSONException {
        requestBody.put("local_time", time);
    }


    public void putCatogaryToJSONroot(String catogary) throws JSONException {
        requestBody.put("local_catogary", catogary);
    }
    
}
