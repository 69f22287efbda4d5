/*
 * Builds a portrait restore request whose "pt" array, attached to this class's own root in the
 * constructor, collects server ids. addSidList appends them in list order and keeps duplicates.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSyncRestoreRequest extends ContactProtocol {
	JSONObject root = new JSONObject();
	JSONArray pt = new JSONArray();

	public PortraitSyncRestoreRequest() throws JSONException {
		root.put("pt", pt);
	}
	
	public void addSidList(List<Long> sids) {
		for(Long sid : sids) {
			pt.put(sid);
		}
	}
	
	@Override
	public String toString() {
		return root.toString();
	}

}
