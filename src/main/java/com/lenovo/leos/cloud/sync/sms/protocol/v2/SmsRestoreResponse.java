/*
 * Parses a restore reply into Sms objects and exposes its result code, error text, counts and
 * local_number. The constructor parses the text and prepares one list. getAllSms fills that list
 * from the "data" array, and getSmsList returns the same list, which stays empty until getAllSms
 * has been called.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreResponse implements SmsProtocol {
    /**
     * Starts as an empty object so that empty or unparsable text leaves every getter returning its
     * default instead of failing.
     */
    JSONObject root = new JSONObject();
    private List<Sms> smsList;

    public SmsRestoreResponse(String val) {
        if (!TextUtils.isEmpty(val)) {
            try {
                root = new JSONObject(val);
            } catch (JSONException e) {
                // The raw text and the exception are logged, and root stays empty.
                LogUtil.e(val);
                LogUtil.e(e);
            }
        }
        smsList = instanceSMS();
    }

    public List<Sms> getSmsList() {
        return smsList;
    }

    /**
     * Creates the list only once; getSmsList and getAllSms both work on this one instance.
     */
    private List<Sms> instanceSMS() {
        if (smsList == null) {
            smsList = new ArrayList<Sms>();
        }
        return smsList;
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

    public int getAddNum() {
        return root.optInt(KEY_ADD_NUM);
    }

    public int getUpdateNum() {
        return root.optInt(KEY_UPDATE_NUM);
    }

    public int getLocalNumber(){
        return root.optInt(LOCAL_NUMBER);
    }

    /**
     * Appends to the shared list on every call, so calling it twice lists each message twice. An
     * element that is not an object stops the loop, keeping the messages read before it.
     */
    public List<Sms> getAllSms() {
        if (root != null) {
            try {
                JSONArray data = getDataArray();
                int n = data.length();

                for (int i = 0; i < n; i++) {
                    JSONObject item = data.getJSONObject(i);
                    Sms sms = new Sms();
                    // The id comes from sid; absent numeric fields read as 0 and absent text
                    // fields as empty strings.
                    sms.id = item.optInt(KEY_SID);
                    sms.address = item.optString(KEY_ADDRESS);
                    sms.date = item.optLong(KEY_DATE);
                    sms.status = item.optInt(KEY_STATUS);
                    sms.type = item.optInt(KEY_TYPE);
                    sms.subject = item.optString(KEY_SUBJECT);
                    sms.body = item.optString(KEY_BODY);
                    sms.serviceCenter = item.optString(KEY_SERVICE_CENTER);
                    sms.locked = item.optInt(KEY_LOCKED);
                    // read defaults to 1 when missing, unlike the other flags.
                    sms.read = item.optInt(KEY_READ, 1);
                    smsList.add(sms);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return smsList;
    }

    public int getAllCount() {
        return root == null ? 0 : root.optInt(KEY_COUNT);
    }

    private JSONArray getDataArray() throws JSONException {
        JSONArray array = root.optJSONArray(KEY_DATA);
        // A missing array yields a fresh empty one, so getAllSms then adds nothing.
        return array == null ? new JSONArray() : array;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
