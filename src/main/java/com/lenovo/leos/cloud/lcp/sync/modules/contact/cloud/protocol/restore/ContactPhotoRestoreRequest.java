/*
 * Builds the JSON body of a photo restore request: device id and pid are set at construction, ids
 * are then appended to the pt array, and toString yields the text to send. The pt array is made
 * lazily by getPortraitArray, and one instance can serve several batches if clearPortraits runs
 * between them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人恢复请求
 * 	{
 *  	"pid":"-1",
 *  	"device_id":"hgfhxirjitub jf"
 *  	"pt":["1243","3413"]
 * 	}
 */
public class ContactPhotoRestoreRequest extends ContactProtocol{
	
	JSONObject requestBody = new JSONObject();
	
	
	public ContactPhotoRestoreRequest(String deviceId,String pid) {
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}
	public ContactPhotoRestoreRequest() {
		
	}

	public ContactPhotoRestoreRequest(String deviceId) {
		this(deviceId,"-1");
	}
	
	
	public boolean hasRestoreData() {
		// True once the pt key exists, even while it is empty, since getPortraitSize and
		// clearPortraits both create it.
		return requestBody.opt("pt") != null ;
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

	public void addPortrait(String sid) {
		try {
			// Ids are stored as numbers; a non-numeric sid makes Long.valueOf throw, which is
			// caught and printed, so that id is skipped.
			this.getPortraitArray().put(Long.valueOf(sid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getPortraitSize() {
		try {
			return this.getPortraitArray().length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 恢复头像的多次请求共用同一个，增加这个REQUEST清空旧的REQUEST方法，清空后重新生成空数组
	 */
	public void clearPortraits() {
		try {
			requestBody.remove("pt");
			this.getPortraitArray();
		} catch (Exception e) {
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
		return this.requestBody.toString();
	}
	
}
