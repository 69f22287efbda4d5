/*
 * Wraps a parsed checksum response. It exposes the result code and error, and the three arrays
 * "s_add", "c_add" and "diff". Each array can be walked with a Visitor, which is called once per
 * entry that has a month and a non-empty phone list. Phones are normalised with
 * SmsUtil.formatPhone before the call, and progress is passed as the fraction of the array
 * reached.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * contact checksum response
 */
public class ChecksumResponse implements SmsProtocol {
    JSONObject root = null;

    /**
     * Text that is not a valid JSON object makes the constructor throw IllegalStateException.
     */
    public ChecksumResponse(String bodyString) {
        try {
            root = new JSONObject(bodyString);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    public int getResult() {
        // Gives -1 when no body was parsed or when "result" is absent.
        return root == null ? -1 : root.has("result") ? root.optInt("result") : -1;
    }

    public String getError() {
        // When "error" is absent, optString yields an empty string rather than null.
        return root == null ? null : root.optString("error");
    }

    public byte[] toBytes() {
        String s = root.toString();
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The has methods are true only when the array exists and holds at least one element.
     */
    public boolean hasSAdd() {
        JSONArray sadd = root.optJSONArray("s_add");
        return sadd != null && sadd.length() > 0;
    }

    public boolean hasCAdd() {
        JSONArray cadd = root.optJSONArray("c_add");
        return cadd != null && cadd.length() > 0;
    }

    public boolean hasDiff() {
        JSONArray diff = root.optJSONArray("diff");
        return diff != null && diff.length() > 0;
    }

    public void traverseContactSAdd(Visitor visitor) {
        traverse(root.optJSONArray("s_add"), visitor);
    }

    public void traverseContactDiff(Visitor visitor) {
        traverse(root.optJSONArray("diff"), visitor);
    }

    public void traverseContactCAdd(Visitor visitor) {
        traverse(root.optJSONArray("c_add"), visitor);
    }

    public JSONArray getSAdd() {
        return root.optJSONArray("s_add");
    }

    public JSONArray getCAdd() {
        return root.optJSONArray("c_add");
    }

    public JSONArray getDiff() {
        return root.optJSONArray("diff");
    }

    /**
     * Entries that are not objects, lack a month or have no phones are skipped, but still count
     * toward the total. For example, with 4 entries the second reports progress 2/4 = 0.5 even if
     * the first was skipped.
     */
    private void traverse(JSONArray array, Visitor visitor) {
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject itm = array.optJSONObject(i);
                if (itm != null) {
                    String month = itm.optString("month");
                    JSONArray phones = itm.optJSONArray("phone");
                    if (!TextUtils.isEmpty(month) && phones != null && phones.length() != 0) {
                        String[] phoneList = new String[phones.length()];
                        for (int j = 0; j < phoneList.length; j++) {
                            String phoneNum = SmsUtil.formatPhone(phones.optString(j));
                            phoneList[j] = phoneNum;
                        }
                        visitor.onVisit(1.0f * (i + 1) / len, month, phoneList);
                    }
                }
            }
        }
    }

    /**
     * Receives the progress fraction, the month string and the formatted phones of one response
     * entry.
     */
    public static interface Visitor {
        void onVisit(float progress, String month, String... phone);
    }

}
