/*
 * Builds a blacklist request body of type "sms" holding an "add" array and a "del" array of phone
 * numbers, and serializes it as UTF-8 through toBytes.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义短信黑名单请求协议类
 */
public class SmsBlackListRequest implements SmsProtocol {
    private JSONObject requestBody;

    private JSONArray add;
    private JSONArray del;

    {
        // Both arrays are put into the body by reference, so numbers appended later by add and del
        // appear in the serialized body without further puts.
        requestBody = new JSONObject();
        add = new JSONArray();
        del = new JSONArray();

        try {
            requestBody.put(KEY_TYPE, SMS_BLACKLIST_TYPE);
            requestBody.put(KEY_BLACKLIST_ADD, add);
            requestBody.put(KEY_BLACKLIST_DEL, del);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
     * Linear string comparison over the array; a null phone never matches.
     */
    public boolean isExists(JSONArray dataArray, String phone) {
        for (int i = 0; i < dataArray.length(); i++) {
            String jsonPhone = dataArray.optString(i);
            if (jsonPhone.equals(phone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips numbers already in the add list, including repeats within phoneList itself. It does
     * not look at the del list, so one number can be in both lists.
     */
    public void add(List<String> phoneList) {
        Iterator<String> iterator = phoneList.iterator();
        while (iterator.hasNext()) {
            String phone = iterator.next();
            boolean isExists = isExists(add, phone);
            if (!isExists) {
                add.put(phone);
            }
        }
    }

    /**
     * Same rule for the del list; the list argument must not be null.
     */
    public void del(List<String> uphoneList) {
        Iterator<String> iterator = uphoneList.iterator();
        while (iterator.hasNext()) {
            String phone = iterator.next();
            boolean isExists = isExists(del, phone);
            if (!isExists) {
                del.put(phone);
            }
        }
    }

}
