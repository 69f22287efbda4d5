/*
 * Builds the JSON body of a group restore request: device id and pid are set at construction,
 * group ids are appended as numbers to the cg array, and toString gives the text to send. The cg
 * array is created on first use by getGroupArray.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人分组恢复请求
 * 	{
 *     "pid": "-1",
 *     "device_id": "lsnkpshtkojq3oa",
 *     "cg": ["1243", "3413"]
 * 	}
 */
public class GroupRestoreRequest extends ContactProtocol{

	JSONObject requestBody = new JSONObject();
	
	public GroupRestoreRequest() {
		
	}

	public GroupRestoreRequest(String deviceId,String pid) {
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}

	public GroupRestoreRequest(String deviceId) {
		this(deviceId,"-1");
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

	public void addGroup(String sid) {
		try {
			// A sid that Long.valueOf cannot parse throws, is caught and printed, and is left out
			// of the array.
			this.getGroupArray().put(Long.valueOf(sid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getRestoreGroupSize() {
		try {
			// Calling this creates an empty cg array if none exists, so the body then carries
			// cg:[].
			return this.getGroupArray().length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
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
		return this.requestBody.toString();
	}
	
}
