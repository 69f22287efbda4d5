/*
 * Parses a batch photo restore reply into this class's own root. A "result" that is nonzero or
 * missing, or text that is not a JSON object, becomes ServerRuntimeException, so any built
 * instance came from a reply with result 0. The "nfs_pt" and "object_key" arrays are optional and
 * read back as null when absent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBatchRestoreResponse extends ContactProtocol {

	private JSONArray nfsPtArray;
	private JSONArray pilotArray;
	private JSONObject root;

	public PhotoBatchRestoreResponse(String jsonContent)
			throws ServerRuntimeException {
		try {
			root = new JSONObject(jsonContent);
			int result = root.getInt("result");
			if (result != 0) {
				throw new ServerRuntimeException();
			}
			nfsPtArray = root.optJSONArray("nfs_pt");
			pilotArray = root.optJSONArray("object_key");
		} catch (JSONException e) {
			throw new ServerRuntimeException();
		}
	}

	@Override
	public String toString() {
		return root.toString();
	}

	public JSONArray getNfsArray() {
		return nfsPtArray;
	}
	
	public JSONArray getPilotArray() {
		return pilotArray;
	}
}
