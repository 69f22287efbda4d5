/*
 * Wraps a parsed checksum reply and exposes its result code, its error text and three arrays. diff
 * and c_add are walked through Visitor callbacks, and s_add is returned raw. traverse skips items
 * that have no month or an empty phone list, copies each remaining phone array into a String
 * array, and reports progress as the fraction of items passed so far. The reply has no body to
 * send, so toBytes returns null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogChecksumResponse implements CalllogProtocol {

    JSONObject root = null;

    /**
     * Malformed text throws IllegalStateException, so a constructed object starts with a non-null
     * root; the has, get and traverse methods use root without checking it.
     */
    public CalllogChecksumResponse(String bodyString) {
        try {
            root = new JSONObject(bodyString);

        } catch (JSONException e) {
            throw new IllegalStateException(
                    "Unexcepted JSONException occured", e);
        }
    }
    
    /**
     * Returns -1 when the key is absent; if the value is present but not numeric, optInt yields 0.
     */
    public int getResult(){
        if(root !=null && root.has(KEY_RESULT)){
            return root.optInt(KEY_RESULT);
        }
        return -1;
    }
    
    public String getError(){
        // optString gives an empty string, not null, when the error key is absent.
        return root==null ? null : root.optString(KEY_ERROR);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    public boolean hasSAdd(){
        JSONArray sadd = root.optJSONArray(KEY_S_ADD);
        return sadd != null && sadd.length() > 0;
    }
    
    public boolean hasCAdd(){
        JSONArray cadd = root.optJSONArray(KEY_C_ADD);
        return cadd != null && cadd.length() > 0;
    }
    
    public boolean hasDiff(){
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return diff != null && diff.length() > 0;
    }
    
    public void traverseContactDiff(Visitor visitor){
        traverse(root.optJSONArray(KEY_DIFF), visitor);
    }
    
    public void traverseContactCAdd(Visitor visitor){
        traverse(root.optJSONArray(KEY_C_ADD),  visitor);
    }
    
    public JSONArray getSAdd(){
        return root.optJSONArray(KEY_S_ADD);
    }
    
    public JSONArray getDiff(){
        return root.optJSONArray(KEY_DIFF);
    }
    
    private void traverse(JSONArray jarray, Visitor visitor) {
        if (jarray != null) {
            int jlen = jarray.length();
            JSONObject itm;
            String[] phoneList;
            for (int i = 0; i < jlen; i++) {
                itm = jarray.optJSONObject(i);

                if (itm != null) {
                    String month = itm.optString(KEY_MONTH);
                    JSONArray phones = itm.optJSONArray(KEY_PHONE);

                    // An item is skipped, but it still counts in the progress denominator.
                    if (TextUtils.isEmpty(month) || phones == null || phones.length() == 0) {
                        continue;
                    }

                    phoneList = new String[phones.length()];

                    for (int j = 0; j < phoneList.length; j++) {
                        phoneList[j] = phones.optString(j);
                    }

                    // Example: with 4 items the visits report 0.25, 0.5, 0.75 and 1.0. If the last
                    // item is skipped, 1.0 is never reported.
                    visitor.onVisit(1.0f*(i+1)/jlen, month, phoneList);
                }
            }
        }
    }

    public static interface Visitor {
        public void onVisit(float progress, String month, String... phoneList);
    }

}
