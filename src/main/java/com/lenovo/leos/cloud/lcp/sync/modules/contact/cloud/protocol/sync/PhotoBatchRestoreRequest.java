/*
 * Builds a batch restore request by appending portrait ids to a "pt" array on the inherited root.
 * The array is created on first use and its reference is kept, so later additions appear in root
 * without another put.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoBatchRestoreRequest extends ContactProtocol {
	JSONArray psid;

	public void checkInitPortraitReq() {
		try {
			if (psid == null) {
				psid = new JSONArray();
				root.put("pt", psid);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addPortrait(String psid) {
		this.checkInitPortraitReq();
		this.psid.put(psid);
	}

	@Override
	public String toString() {
		return root.toString();
	}
	
	public int getPortraitSize() {
		if(psid == null || psid.length() == 0) {
			return 0;
		}
		return psid.length();
	}

	/**
	 * Drops the old array and attaches a fresh empty one, so after clearing root holds "pt" as an
	 * empty array rather than no key.
	 */
	public void clearPortraits() {
		root.remove("pt");
		psid = null;
		checkInitPortraitReq();
	}
}
