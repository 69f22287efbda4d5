/*
 * Builds the JSON body for a contact group backup. Each add, update or delete call goes through
 * addOp, which appends one entry to the "cg" array created on first use, and toString serializes
 * the body. JSON errors are printed and that entry is skipped.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupRequest extends ContactProtocol {

	JSONObject requestBody = new JSONObject();

	public GroupBackupRequest() {
		super();
	}

	public GroupBackupRequest(String deviceId, String pid) {
		super();
		setDeviceId(deviceId);
		setPid(pid);
	}

	public GroupBackupRequest(String deviceId) {
		this(deviceId, "-1");
	}

	public boolean hasBackupData(){
		return requestBody.opt("cg") != null;
	}
	
	private void setDeviceId(String deviceId) {
		try {
			requestBody.put("device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	private void setPid(String pid) {
		try {
			requestBody.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Adds send only the local cid, deletes only the server sid, and updates send both.
	 */
	public void addGroup(int cid, String title) {
		addOp(cid, null, title, "add");
	}

	public void delGroup(long sid, String title) {
		addOp(null, sid, title, "delete");
	}

	public void updateGroup(int cid, Long sid, String title) {
		addOp(cid, sid, title, "update");
	}

	private void addOp(Integer cid, Long sid, String title, String operatin) {
		try {
			JSONArray groups = getGroupArray();
			JSONObject g = new JSONObject();
			// The boxed ids let null mean "leave this key out", which is how delGroup omits cid.
			if (cid != null) {
				g.put("cid", cid);
			}
			if (sid != null)
				g.put("sid", sid);
			// The JSON library drops a key whose value is null, so a null title leaves "n" out.
			g.put("n", title);
			g.put("op", operatin);
			groups.put(g);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONArray getGroupArray() throws JSONException {
		JSONArray groups = requestBody.optJSONArray("cg");
		if (groups == null) {
			groups = new JSONArray();
			requestBody.put("cg", groups);
		}
		return groups;
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

}
