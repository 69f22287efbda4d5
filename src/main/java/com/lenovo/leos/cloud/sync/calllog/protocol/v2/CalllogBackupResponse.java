package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a backup reply, throwing JSONException on a malformed body; result reads -1 when missing,
 * error reads "" when missing and add_num 0, and toBytes returns null as the reply is never sent.
 */
public class CalllogBackupResponse implements Protocol {
	
	JSONObject root = null;
	
	public CalllogBackupResponse(String bodyString) throws JSONException {
		root = new JSONObject(bodyString);
	}
	
	public int getResult(){
		return null != root && root.has(KEY_RESULT)? root.optInt(KEY_RESULT): -1;
	}
	
	public String getError(){
		return null == root ? null: root.optString(KEY_ERROR);
	}
	
	public int getAddNum(){
		return root.optInt(KEY_ADD_NUM);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
