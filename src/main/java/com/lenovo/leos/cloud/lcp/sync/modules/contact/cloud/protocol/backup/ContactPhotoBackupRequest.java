/*
 * Builds the JSON body for uploading contact portraits. Entries keyed by server sid collect in a
 * "pt" array that getPortraitArray creates on first use, and toString serializes the result. JSON
 * errors are printed and swallowed, so a failed call leaves the body without that entry.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoBackupRequest extends ContactProtocol {
	
	JSONObject requestBody = new JSONObject();

	public ContactPhotoBackupRequest() {
		super();
	}

	public ContactPhotoBackupRequest(String deviceId, String pid) {
		super();
		setDeviceId(deviceId);
		setPid(pid);
	}

	public ContactPhotoBackupRequest(String deviceId) {
		this(deviceId, "-1");
	}
	/**
	 * True as soon as "pt" exists, including after clearOperations has left it empty.
	 */
	public boolean hasBackupData() {
		return requestBody.opt("pt") != null;
	}
	public int operationCount(){
		JSONArray ops = requestBody.optJSONArray("pt");
		return ops == null ? 0 : ops.length();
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
	 * Removes the old array, then getPortraitArray puts a fresh empty one back, so operationCount
	 * gives 0 afterwards.
	 */
	public void clearOperations() {
		try {
			requestBody.remove("pt");
			getPortraitArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An upload entry has no op key, only sid and the image string; deletes are the entries marked
	 * with op "delete".
	 */
	public void addPortrait(String sid, String imgString) {
		try {
			JSONObject portrait = new JSONObject();
			portrait.put("sid", sid);
			portrait.put("img", imgString);
			getPortraitArray().put(portrait);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delPortrait(String sid) {
		try {
			JSONObject portrait = new JSONObject();
			portrait.put("sid", sid);
			portrait.put("op", "delete");
			getPortraitArray().put(portrait);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private JSONArray getPortraitArray() throws JSONException {
		JSONArray portraits = requestBody.optJSONArray("pt");
		if (portraits == null) {
			portraits = new JSONArray();
			requestBody.put("pt", portraits);
		}
		return portraits;
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

}
