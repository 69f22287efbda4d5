/*
 * Holds a photo's sid, path and length and serializes them into a JSON object whose length key is
 * named photolength.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import org.json.JSONException;
import org.json.JSONObject;

public class PortraitInfo {
	private String sid;
	private String path;
	private long length;

	public PortraitInfo(String sid, String path, long length) {
		this.sid = sid;
		this.path = path;
		this.length = length;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("sid", sid);
		jo.put("path", path);
		jo.put("photolength", length);
		return jo;
	}
}
