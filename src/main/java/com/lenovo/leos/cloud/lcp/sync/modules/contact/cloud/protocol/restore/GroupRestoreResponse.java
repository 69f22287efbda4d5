/*
 * Parses a group restore reply and passes each cg entry to a visitor as a Bundle holding sid, n
 * and op strings. getResult is -1 when the result key is absent, and traversal stops when the
 * visitor returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response:
	{
 		"result":"0",
 		"cg":[{"sid":"1","n":"group1"}]
	}
 */
public class GroupRestoreResponse extends ContactProtocol {
	
	JSONObject root = null;
	
	public GroupRestoreResponse(String bodyString) throws JSONException {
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
		// A reply without cg visits nothing.
		JSONArray groups = root.optJSONArray("cg");
		if(groups == null){
			return;
		}
		int len = groups.length();
		for(int i=0;i<len;i++){
			JSONObject group = groups.optJSONObject(i);
			String title = group.optString("n");
			// Absent n, op or sid keys become empty strings through optString.
			String op = group.optString("op");
			Bundle b = new Bundle();
			b.putString("sid", group.optString("sid"));
			b.putString("n", title);
			b.putString("op", op);
			if(!visitor.onVisit(b)){
				return;
			}
		}
	}
}
