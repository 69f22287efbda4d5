package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the cloud for whole items: {"data":[sid, ...]}. Used for calendars, events and part
 * events alike.
 */
public class CommonRestoreRequest extends BaseCalendarProtocol {

	private final JSONObject root = new JSONObject();
	private final JSONArray data = new JSONArray();

	public CommonRestoreRequest() throws JSONException {
		root.put("data", data);
	}

	public void addSid(Long sid) {
		if (sid != null) {
			data.put(sid);
		}
	}

	public int getRestoreReqSize() {
		return data.length();
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
