/*
 * Builds a fast backup request listing (csid, psid) pairs in a "pt" array on the inherited root.
 * The array is created on first use, and a pair already present is skipped, so each pair is sent
 * once.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFastBackupRequest extends ContactProtocol {
	
	JSONArray pt;
	

	public void checkInitPortraitReq() {
		try {
			if (pt == null) {
				pt = new JSONArray();
				root.put("pt", pt);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addPortrait(String csid, String psid) {
		try {
			this.checkInitPortraitReq();
			JSONObject json = new JSONObject();
			json.put("psid", psid);
			json.put("csid", csid);
			// Adding ("c1","p1") twice keeps one entry while ("c1","p2") adds a second; each call
			// scans the whole array.
			if(!checkExistSameJson(json)) {
				pt.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private boolean checkExistSameJson(JSONObject json) {
		for (int i = 0; i < pt.length(); i++) {
			JSONObject jo = pt.optJSONObject(i);
			String psid1 = jo.optString("psid");
			String csid1 = jo.optString("csid");
			String psid2 = json.optString("psid");
			String csid2 = json.optString("csid");
			if (psid1.equals(psid2) && csid1.equals(csid2)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates and attaches the array if needed, so it never returns null; changes to the returned
	 * array change the request body directly.
	 */
	public JSONArray getPortraits() {
		checkInitPortraitReq();
		return pt;
	}

	public int getPortraitSize() {
		if (pt == null || pt.length() == 0) {
			return 0;
		}
		return pt.length();
	}

	@Override
	public String toString() {
		return root.toString();
	}
	
}
