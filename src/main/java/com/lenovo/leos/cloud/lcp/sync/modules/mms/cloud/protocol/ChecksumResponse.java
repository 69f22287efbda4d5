/*
 * Parses a checksum reply and exposes its result code, its error text and three arrays:
 * server-side additions, client-side additions and differing entries.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse extends MmsProtocol {
    JSONObject root = null;

    /**
     * Malformed text becomes an IllegalStateException, so root is never null once construction
     * returns and the array getters can use it directly.
     */
    public ChecksumResponse(String reponseBody) {
        try {
            root = new JSONObject(reponseBody);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    public int getResult() {
        // -1 marks a reply with no result field, while a result value that is present but not
        // numeric reads as 0.
        return root == null || !root.has(KEY_RESULT) ? -1 : root.optInt(KEY_RESULT);
    }

    public String getError() {
        // optString gives an empty string, not null, when the field is absent.
        return root == null ? null : root.optString(KEY_ERROR);
    }

    /**
     * A present but empty array counts the same as a missing one.
     */
    public boolean hasSAdd() {
        JSONArray sadd = root.optJSONArray(KEY_S_ADD);
        return sadd != null && sadd.length() > 0;
    }

    public boolean hasCAdd() {
        JSONArray sadd = root.optJSONArray(KEY_C_ADD);
        return sadd != null && sadd.length() > 0;
    }

    public boolean hasDiff() {
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return diff != null && diff.length() > 0;
    }

    public JSONArray getServerAdd() {
        return root.optJSONArray(KEY_S_ADD);
    }

    public JSONArray getClientAdd() {
        return root.optJSONArray(KEY_C_ADD);
    }

    public JSONArray getDiff() {
        return root.optJSONArray(KEY_DIFF);
    }
}
