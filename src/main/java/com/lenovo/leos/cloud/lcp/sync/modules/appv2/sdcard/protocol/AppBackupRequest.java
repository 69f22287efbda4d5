/*
 * Builds the JSON body that lists the apps in a backup. addApp appends package name and version
 * code entries to a "data" array, which is created on first use. The put*ToJSONroot methods set
 * the count, time and category fields at the top level. toString and toBytes serialize the current
 * body, and clearData swaps in an empty object so the instance can be reused.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupRequest implements Protocol {

    /**
     * Every add and put writes into this object; clearData replaces it rather than emptying it.
     */
    JSONObject requestBody = new JSONObject();

    public static final String KEY_DATA = "data";

    public static final String KEY_PACKAGE_NAME = "package_name";

    public static final String KEY_VERSION_CODE = "version_code";
    
    public static final String LOCAL_NUMBER = "local_number";
    
    public static final String LOCAL_TIME = "local_time";
    
    public static final String LOCAL_CATOGARY = "local_catogary";

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() throws UnsupportedEncodingException {
        String val = toString();
        byte[] bytes;
        try {
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes("UTF-8");
        }
        return bytes;
    }

    /**
     * JSONException is rethrown as IllegalArgumentException so callers need not handle it. Each
     * call appends one entry, even if the same package was added before.
     */
    public void addApp(AppInfo appInfo) {
        try {
            JSONArray data = getDataArray();
            JSONObject item = new JSONObject();
            item.put(KEY_PACKAGE_NAME, appInfo.getPackageName());
            item.put(KEY_VERSION_CODE, appInfo.getVersionCode());
            data.put(item);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * optJSONArray returns null when "data" is absent or not an array; a new array is then stored
     * under that key, so later calls keep appending to it.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;

    }

    public void clearData() {
        this.requestBody = new JSONObject();
    }
    
    /**
     * put overwrites an earlier value for the same key, so only the latest number is kept.
     */
    public void putNumberToJSONroot(int number) throws JSONException{
        requestBody.put(LOCAL_NUMBER, number);
    }
    
    public void putTimeToJSONroot(long time) throws JSONException{
        requestBody.put(LOCAL_TIME, time);
    }
    
    public void putCatogaryToJSONroot(String catogary) throws JSONException{
        requestBody.put(LOCAL_CATOGARY,catogary);
    }
}
