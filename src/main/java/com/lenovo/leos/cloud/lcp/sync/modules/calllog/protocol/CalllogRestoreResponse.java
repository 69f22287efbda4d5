/*
 * Parses one JSON text entry of a call-log backup into a response object. The constructor parses
 * the text and prepares an empty entry list. The getters read root fields with defaults.
 * getAllCalllog turns the "data" array into Calllog objects and adds them to the shared list. The
 * SD-card restore task builds one instance per package entry.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogRestoreResponse implements CalllogProtocol {

    private List<Calllog> calllogList;

    JSONObject            root = null;

    /**
     * Text that is not valid JSON fails with IllegalStateException. A successful parse leaves root
     * non-null and the list empty.
     */
    public CalllogRestoreResponse(String textLine) {
        try {
            root = new JSONObject(textLine);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
        calllogList = instanceCalllog();
    }

    public List<Calllog> getCalllogList() {
        return calllogList;
    }

    private List<Calllog> instanceCalllog() {
        if (calllogList == null) {
            calllogList = new ArrayList<Calllog>();
        }
        return calllogList;
    }

    /**
     * Returns -1 when "result" is absent. optInt gives 0 when the value is present but not
     * numeric.
     */
    public int getResult() {
        int result = -1;
        if (root != null) {
            if (root.has("result")) {
                result = root.optInt("result");
            }
        }
        return result;
    }

    public String getError() {
        return root == null ? null : root.optString("error");
    }

    /**
     * This getter and the next two return 0 when the key is absent or not numeric.
     */
    public int getAddNum() {
        return root.optInt("add_num");
    }

    public int getUpdateNum() {
        return root.optInt("update_num");
    }

    /**
     * The restore task treats 0 here as an unusable package and aborts.
     */
    public int getLocalNumber() {
        return root.optInt("local_number");
    }

    /**
     * Entries are appended to the same list on each call, so a second call adds the entries again.
     */
    public List<Calllog> getAllCalllog() {
        try {
            JSONArray dataArray = getDataArray();
            int calllogCount = dataArray == null ? 0 : dataArray.length();
            for (int i = 0; i < calllogCount; i++) {
                // getJSONObject throws if an element is not an object. The catch then ends the
                // loop, and entries parsed before that element stay in the list.
                JSONObject calllogJson = dataArray.getJSONObject(i);
                Calllog calllog = new Calllog();
                // Only six fields are read back. Names, labels and content type stay at their
                // defaults. optString gives "" for a missing number.
                calllog.number = calllogJson.optString("number");
                calllog.date = calllogJson.optLong("date");
                calllog.type = calllogJson.optInt("type");
                calllog.duration = calllogJson.optLong("duration");
                calllog.isNew = calllogJson.optInt("new");
                calllog.isRead = calllogJson.optInt("is_read");
                calllogList.add(calllog);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return calllogList;
    }

    private JSONArray getDataArray() throws JSONException {
        return root.optJSONArray("data");
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
