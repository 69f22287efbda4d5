/*
 * Parses a group reply whose ct_cg array maps each contact sid to a list of group titles, handing
 * one Bundle per contact to a visitor with sid, the cg titles, total and zero-based cur. getResult
 * is -1 without a result key, and traversal stops when the visitor returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupV2RestoreResponse extends ContactProtocol {

	JSONObject root = null;

	public GroupV2RestoreResponse(String bodyString) throws JSONException {
		root = new JSONObject(bodyString);
	}
	
	@Override
	public int getResult() {
		if(root == null || !root.has("result")){
			return -1;
		}
		return root.optInt("result");
	}
	
	public String getError() {
		return root == null ? null : root.optString("error");
	}
	
	public void traverseGroup(Visitor visitor){
		JSONArray ctGroups = root.optJSONArray("ct_cg");
		if(ctGroups == null){
			return;
		}
		int len = ctGroups.length();
		for(int i = 0; i < len; i++){
			Bundle b = new Bundle(); 
			JSONObject ctGroup = ctGroups.optJSONObject(i);
			String sid = ctGroup.optString("sid");
			b.putString("sid", sid);
			JSONArray groupTitles = ctGroup.optJSONArray("cg");
			// The cg list is put only when the entry has that array, so readers must handle its
			// absence from the Bundle.
			if(groupTitles != null) {
				ArrayList<String> titleList = new ArrayList<String>();
				for(int j = 0; j < groupTitles.length(); j++) {
					String title = groupTitles.optString(j);
					titleList.add(title);
				}
				b.putStringArrayList("cg", titleList);
			}
			b.putInt("total", len);
			b.putInt("cur", i);
			if(!visitor.onVisit(b)) {
				return;
			}
		}
	}

}
