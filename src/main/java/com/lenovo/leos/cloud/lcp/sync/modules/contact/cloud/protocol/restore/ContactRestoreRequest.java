/*
 * Builds the JSON body of a contact restore request: device id and pid go in at construction, and
 * server ids are gathered in the ct array either one at a time or in bulk. hasRestoreData and
 * queryRestoreSize read that array, clearContactArray empties it for reuse, and toString or
 * getRequestBody hands the result to the sender.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人主体恢复请求
 * {
 *     "pid": "-1",
 *     "device_id": "lsnkpshtkojq3oa",
 *     "ct": [{"sid":"1111","op":"n"}]
 * }
 */
public class ContactRestoreRequest extends ContactProtocol {
	JSONObject requestBody;

	public ContactRestoreRequest() {
		requestBody = new JSONObject();
		
	}

	/**
	 * 
	 * @param deviceId
	 * @param pid -1 or receive from prev response
	 */
	public ContactRestoreRequest(String deviceId,String pid) {
		// Calls the no-argument constructor first so that requestBody exists before the setters
		// write into it.
		this();
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}

	public ContactRestoreRequest(String deviceId) {
		this(deviceId,"-1");
	}
	
	/**
	 * Needs at least one entry; an absent ct array and an empty one both yield false.
	 */
	public boolean hasRestoreData() {
		return requestBody.optJSONArray("ct") != null
				&& requestBody.optJSONArray("ct").length() > 0;
	}

	public int queryRestoreSize() {
		JSONArray ja = requestBody.optJSONArray("ct");
		return ja == null ? 0 : ja.length();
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
	
	public void addRawContact(String sid) {
		try {
			// Unlike the group and photo requests, ids go in here as strings, not numbers.
			this.getContactArray().put(sid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private JSONArray getContactArray() throws JSONException {
		JSONArray groups = requestBody.optJSONArray("ct");
		if (groups == null) {
			groups = new JSONArray();
			requestBody.put("ct", groups);
		}
		return groups;
	}
	
	public void addContactArray(JSONArray contact) {
		JSONArray groups = requestBody.optJSONArray("ct");
		try {
			if (groups == null) {
				// When ct is absent, the given array itself is stored, so later additions through
				// this request also change the caller's array.
				requestBody.put("ct",contact);
			} else {
				for (int i=0; i<contact.length(); i++) {
					groups.put(contact.get(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addContactArray(List contact) {
		JSONArray groups = requestBody.optJSONArray("ct");
		if (groups == null) {
			groups = new JSONArray();
		}
		// Elements are appended as they are; when ct is absent a new array is built, and the array
		// is put back under ct in either case.
		for (int i=0; i<contact.size(); i++) {
			groups.put(contact.get(i));
		}
		try {
			requestBody.put("ct",groups);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void clearContactArray() {
		try {
			requestBody.put("ct", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return this.requestBody.toString();
	}
	
	public JSONObject getRequestBody() {
		return requestBody;
	}
}
