package com.lenovo.leos.cloud.lcp.common.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public final class JSONUtil {

    private JSONUtil() {
    }

    /**
     * A field value carries nothing when it is null, blank text, an empty array, or an object
     * whose members all carry nothing.
     */
    public static boolean isEmpty(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return true;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            for (Iterator<?> keys = obj.keys(); keys.hasNext();) {
                if (!isEmpty(obj.opt((String) keys.next()))) {
                    return false;
                }
            }
            return true;
        }
        return TextUtils.isEmpty(value.toString().trim());
    }
}
