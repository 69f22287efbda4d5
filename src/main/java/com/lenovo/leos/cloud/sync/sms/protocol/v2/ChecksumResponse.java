package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor throws on malformed text, so any instance that exists has a parsed root.
 */
public class ChecksumResponse implements SmsProtocol {
    JSONObject root = null;

    public ChecksumResponse(String val) throws JSONException {
        root = new JSONObject(val);
    }

    public int getResult() {
        // Returns -1 when result is missing, which keeps it apart from KEY_SUCCESS (0).
        int n = -1;
        if (root != null && root.has(KEY_RESULT)) {
            n = root.optInt(KEY_RESULT);
        }
        return n;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    /**
     * True only when the array exists and has at least one element.
     */
    public boolean hasSAdd() {
        JSONArray sadd = root.optJSONArray(KEY_S_ADD);
        return sadd != null && sadd.length() > 0;
    }

    public boolean hasCAdd() {
        JSONArray cadd = root.optJSONArray(KEY_C_ADD);
        return cadd != null && cadd.length() > 0;
    }

    public boolean hasDiff() {
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return diff != null && diff.length() > 0;
    }

    /**
     * traverse the data in the s_add data
     *
     * @param visitor the method when each data is found
     * @see #traverse(JSONArray, Visitor)
     */
    public void traverseContactSAdd(Visitor visitor) {
        traverse(root.optJSONArray(KEY_S_ADD), visitor);
    }

    /**
     * traverse the data in the diff data
     *
     * @param visitor the method when each data is found
     * @see #traverse(JSONArray, Visitor)
     */
    public void traverseContactDiff(Visitor visitor) {
        traverse(root.optJSONArray(KEY_DIFF), visitor);
    }

    /**
     * traverse the data in the c_add data
     *
     * @param visitor the method when each data is found
     * @see #traverse(JSONArray, Visitor)
     */
    public void traverseContactCAdd(Visitor visitor) {
        traverse(root.optJSONArray(KEY_C_ADD), visitor);
    }

    public JSONArray getSAdd() {
        return root.optJSONArray(KEY_S_ADD);
    }

    public JSONArray getCAdd() {
        return root.optJSONArray(KEY_C_ADD);
    }

    public JSONArray getDiff() {
        return root.optJSONArray(KEY_DIFF);
    }

    /**
     * traverse the input dataArray and if found a datum which has the month
     * value and the non-empty phones value, the visitor will be triggered
     * with the progress, the month and the formatted phone numbers.
     *
     * @param dataArray the target data array
     * @param visitor   the listener of each successful retrieval operation
     */
    private void traverse(JSONArray dataArray, Visitor visitor) {
        // A null array visits nothing. Entries that are not objects, or that lack a month or
        // phones, are skipped but still count in len. Example: with 4 entries, visits report 0.25,
        // 0.5, 0.75, 1.0, and 1.0 appears only if the last entry is valid.
        if (dataArray != null) {
            int len = dataArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject itm = dataArray.optJSONObject(i);

                if (itm != null) {
                    String month = itm.optString(KEY_MONTH);
                    JSONArray phones = itm.optJSONArray(KEY_PHONE);
                    if (!TextUtils.isEmpty(month) && phones != null
                            && phones.length() != 0) {
                        String[] phoneList = new String[phones.length()];
                        for (int j = 0; j < phoneList.length; j++) {
                            // These use the same SmsUtil.formatPhone as ChecksumRequest, so the
                            // numbers match the form the request sent.
                            String phoneNum = SmsUtil.formatPhone(phones
                                    .optString(j));
                            phoneList[j] = phoneNum;
                        }
                        visitor.onVisit(((float) (i + 1) * 1.0f) / len, month,
                                phoneList);
                    }
                }
            }
        }
    }

    /**
     * 定义一次遍历的接口函数
     */
    public interface Visitor {
        /**
         * progress is in (0, 1], month is passed on as the server sent it, and phone holds the
         * formatted numbers.
         */
        public void onVisit(float progress, String month, String... phone);
    }
}
