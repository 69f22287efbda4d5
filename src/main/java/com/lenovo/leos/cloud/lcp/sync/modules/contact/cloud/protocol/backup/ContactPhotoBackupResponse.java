/*
 * Parses the reply to a portrait upload and exposes its result code and error text.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoBackupResponse extends ContactProtocol {

	JSONObject root = null;

	public ContactPhotoBackupResponse(String bodyString) throws JSONException {
		super();
		root = new JSONObject(bodyString);
	}

	@Override
	public int getResult() {
		// A missing "result" gives -1; a non-numeric one gives 0 through optInt.
		return root == null ? -1 : (root.has("result") ? root.optInt("result")
				: -1);
	}

	public String getError() {
		return root == null ? null : root.optString("error");
	}

}
