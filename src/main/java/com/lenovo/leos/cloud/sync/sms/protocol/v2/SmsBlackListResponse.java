/*
 * Parses a blacklist reply and exposes its result code, error text and its "data" array as a list
 * of strings.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBlackListResponse implements SmsProtocol {
    JSONObject root = null;
    List<String> data = null;
    
    /**
     * Empty root, so getResult returns -1 and getAllData returns an empty list.
     */
    public SmsBlackListResponse() {
        root = new JSONObject();
    }

    public SmsBlackListResponse(String val) throws JSONException {
        root = new JSONObject(val);
    }

    public int getResult() {
        int n = -1;
        if (root != null && root.has(KEY_RESULT)) {
            n = root.optInt(KEY_RESULT);
        }
        return n;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    /**
     * Caches the parsed list but rebuilds it whenever the cached list is empty, so a reply with no
     * numbers is re-read on each call and a new list is returned each time.
     */
    public List<String> getAllData() {
        if(data == null || data.isEmpty()) {
            data = new ArrayList<String>();
            JSONArray jsonArray = root.optJSONArray(KEY_DATA);
            if(jsonArray != null ){
                for (int i = 0; i < jsonArray.length(); i++) {
                    data.add(jsonArray.optString(i));
                }
            }
        }
        return data;
        
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
