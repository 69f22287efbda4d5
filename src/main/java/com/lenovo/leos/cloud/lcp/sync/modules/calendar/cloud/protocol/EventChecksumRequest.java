package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checksum request of one kind of item (calendar, event or partevent):
 * {"type":..., "data":[{"cid", "sid" (when the item has a cloud copy), "checksum" (now),
 * "last" (when the phone and the cloud last agreed)}], "deleted":[sid of each item deleted on the
 * phone since]}.
 */
public class EventChecksumRequest extends BaseCalendarProtocol {

	private final JSONObject root = new JSONObject();
	private final JSONArray data = new JSONArray();
	private final JSONArray deleted = new JSONArray();

	public EventChecksumRequest(String type) throws JSONException {
		root.put("type", type);
		root.put("data", data);
		root.put("deleted", deleted);
	}

	public void addItem(Long cid, Long sid, String checksum, String last) throws JSONException {
		JSONObject item = new JSONObject();
		item.put("cid", cid);
		if (sid != null) {
			item.put("sid", sid);
		}
		item.put("checksum", checksum);
		if (last != null) {
			item.put("last", last);
		}
		data.put(item);
	}

	public void addDeleted(Long sid) {
		deleted.put(sid);
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
