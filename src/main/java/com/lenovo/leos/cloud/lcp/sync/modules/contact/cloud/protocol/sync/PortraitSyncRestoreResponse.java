/*
 * Parses a portrait restore reply and passes each entry of its "pt" array to a visitor as a (sid,
 * path) pair, in array order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSyncRestoreResponse extends ContactProtocol {
	JSONObject root;
	
	public PortraitSyncRestoreResponse(String jsonContent) throws JSONException {
		root = new JSONObject(jsonContent);
	}
	
	/**
	 * Returns at once when "pt" is absent. A missing "sid" arrives as 0 and a missing "path" as an
	 * empty string. The loop stops the first time onVisit returns false, so later entries are
	 * never visited.
	 */
	public void tranverseServerPortrait(PortraitSyncVisitor visitor) {
		JSONArray jportraits = root.optJSONArray("pt");
		if(jportraits == null) return;
		String path; 
		Long sid;
		JSONObject portrait;
		boolean result;
		for (int i = 0; i < jportraits.length(); i++) {
			portrait = jportraits.optJSONObject(i);
			sid = portrait.optLong("sid");
			path = portrait.optString("path");
			result = visitor.onVisit(sid, path);
			if(!result) {
				return;
			}
		}
	}
	
	public static interface PortraitSyncVisitor {
		
		/**
		 * @return true to continue; false to stop
		 */
		boolean onVisit(Long sid, String path);
	}
	
	/**
	 * Returns -1 when the reply carried no "result" key; otherwise returns that value, or 0 if it
	 * is not numeric.
	 */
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
