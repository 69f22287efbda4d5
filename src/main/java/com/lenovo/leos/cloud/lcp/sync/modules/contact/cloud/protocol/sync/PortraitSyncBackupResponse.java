/*
 * Wraps a portrait backup reply in its own root. getResult reports the reply's "result" value, or
 * -1 when the key is missing; optInt yields 0 when that value is not numeric.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSyncBackupResponse extends ContactProtocol {
	JSONObject root;
	
	public PortraitSyncBackupResponse(String jsonContent) throws JSONException {
		root = new JSONObject(jsonContent);
	}
	
	@Override
	public int getResult() {
		if (root == null || !root.has("result")) {
			return -1;
		}
		return root.optInt("result");
	}
	
	
	@Override
	public String toString() {
		return root.toString();
	}
}
