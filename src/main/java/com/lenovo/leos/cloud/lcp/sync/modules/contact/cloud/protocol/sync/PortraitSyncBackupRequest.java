/*
 * Builds a portrait backup report in this class's own root. The constructor attaches an empty "pt"
 * array, and each addBackupedPortrait call appends an object holding the portrait's sid, path and
 * "photolength".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSyncBackupRequest extends ContactProtocol {
	JSONObject root = new JSONObject();
	JSONArray pt = new JSONArray();

	public PortraitSyncBackupRequest() throws JSONException {
		root.put("pt", pt);
	}
	
	public void addBackupedPortrait(Long sid, String path, int length) throws JSONException {
		JSONObject portrait = new JSONObject();
		portrait.put("sid", sid);
		portrait.put("path", path);
		portrait.put("photolength", length);
		pt.put(portrait);
	}
	
	@Override
	public String toString() {
		return root.toString();
	}

}
