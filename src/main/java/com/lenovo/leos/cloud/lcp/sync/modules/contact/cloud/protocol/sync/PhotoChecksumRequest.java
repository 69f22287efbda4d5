/*
 * Builds a photo checksum request in this class's own root object. Two arrays are created on first
 * use: "pt" for portraits keyed by sid and "cpt" for client portraits keyed by cid, each entry
 * carrying an "adler" value. An optional "version" can also be set.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoChecksumRequest extends ContactProtocol {
	/**
	 * Declared here, so every put and toString in this class uses this object and not a root field
	 * inherited from ContactProtocol.
	 */
	JSONObject root = new JSONObject();
	/** client(local)'s portrait list(client portrait) */
	JSONArray pt, cpt;
	

	public void checkInitContactGroupReq() {
		try {
			if (cpt == null) {
				cpt = new JSONArray();
				root.put("cpt", cpt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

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
	
	/**
	 * Adding ("5","abc") appends {"sid":"5","adler":"abc"} to pt; on a JSON error the trace is
	 * printed and the entry is skipped.
	 */
	public void addPortrait(String sid, String adler) {
		try {
			this.checkInitPortraitReq();
			JSONObject json = new JSONObject();
			json.put("sid", sid);
			json.put("adler", adler);
			pt.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addClientPortrait(Integer cid, String adler) {
		try {
			this.checkInitContactGroupReq();
			JSONObject json = new JSONObject();
			json.put("cid", cid);
			json.put("adler", adler);
			cpt.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setVersion(Long version) {
		try {
			root.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return root.toString();
	}

}
