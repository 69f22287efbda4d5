/*
 * Reads the server's reply to a contact backup. The raw body goes to the parent constructor, and
 * traverseContact walks its "ct" array, handing the visitor one Bundle per entry with op, cid and
 * sid.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBackupResponse extends CommonSyncResponse {

	public ContactBackupResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	@Override
	public void traverseContact(ContactProtocol.Visitor visitor) {
		JSONArray contacts = root.optJSONArray("ct");
		if (contacts != null) {
			int len = contacts.length();
			for (int i = 0; i < len; i++) {
				JSONObject ct = contacts.optJSONObject(i);
				// Missing keys take the org.json defaults: 0 for cid and sid, "" for op.
				int cid = ct.optInt("cid");
				Long sid = ct.optLong("sid");
				String op = ct.optString("op");

				Bundle b = new Bundle();
				b.putString("op", op);
				b.putInt("cid", cid);
				b.putLong("sid", sid);
				visitor.onVisit(b);
			}
		}

	}

	@Override
	public byte[] toBytes() {
		return null;
	}

	@Override
	public long getVersion() {
		// Gives 0 when "version" is absent or not numeric.
		return root.optLong("version");
	}

}
