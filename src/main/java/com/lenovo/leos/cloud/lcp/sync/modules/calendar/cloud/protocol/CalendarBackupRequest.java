package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar backup request: {"data":[entry, ...]}, one entry per add, update or delete. An entry
 * carries cid, name, display_name, color, account_name, account_type, owner_account,
 * access_level, visible, tz and op; updates and deletes carry sid, deletes nothing else.
 */
public class CalendarBackupRequest extends BaseCalendarProtocol {

	private final JSONObject root = new JSONObject();
	private final JSONArray data = new JSONArray();

	public CalendarBackupRequest() throws JSONException {
		root.put("data", data);
	}

	public void addCalendar(Calendar calendar) throws JSONException {
		if (calendar != null) {
			data.put(toJson(calendar, "add"));
		}
	}

	public void modifyCalendar(Long sid, Calendar calendar) throws JSONException {
		if (sid != null && calendar != null) {
			JSONObject json = toJson(calendar, "update");
			json.put("sid", sid);
			data.put(json);
		}
	}

	public void deleteCalendar(Long sid) throws JSONException {
		if (sid != null) {
			JSONObject json = new JSONObject();
			json.put("sid", sid);
			json.put("op", "delete");
			data.put(json);
		}
	}

	private JSONObject toJson(Calendar calendar, String op) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", calendar.get_id());
		json.put("name", calendar.getName());
		json.put("display_name", calendar.getDisplayName());
		json.put("color", calendar.getColor());
		json.put("account_name", calendar.getAccountName());
		json.put("account_type", calendar.getAccountType());
		json.put("owner_account", calendar.getOwnerAccount());
		json.put("access_level", calendar.getAccessLevel());
		json.put("visible", calendar.getVisible());
		json.put("tz", calendar.getTimezone());
		json.put("op", op);
		return json;
	}

	public int getBackupReqSize() {
		return data.length();
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
