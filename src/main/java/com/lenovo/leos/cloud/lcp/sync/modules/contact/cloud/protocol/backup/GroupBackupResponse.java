/*
 * Parses the reply to a group backup. getResult and getError read the status, and traverseGroup
 * hands the visitor one Bundle per "cg" entry, carrying cid, sid and op.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupResponse extends ContactProtocol {

	JSONObject root = null;

	public GroupBackupResponse(String bodyString) throws JSONException {
		super();
		root = new JSONObject(bodyString);
	}

	@Override
	public int getResult() {
		// Gives -1 when "result" is absent, otherwise the optInt value.
		return root == null ? -1 : (root.has("result") ? root
				.optInt("result") : -1);
	}

	public String getError() {
		return root == null ? null : root.optString("error");
	}

	public void traverseGroup(Visitor visitor) {
		JSONArray groups = root.optJSONArray("cg");
		if (groups != null) {
			int len = groups.length();
			for (int i = 0; i < len; i++) {
				JSONObject group = groups.optJSONObject(i);
				// An absent cid or sid becomes 0, and an absent op becomes "".
				int cid = group.optInt("cid");
				Long sid = group.optLong("sid");
				Bundle b = new Bundle();
				b.putInt("cid", cid);
				b.putLong("sid", sid);
				b.putString("op", group.optString("op"));
				visitor.onVisit(b);
			}

		}
	}
}
