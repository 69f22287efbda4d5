package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar restore response: {"result", "data":[calendar, ...]}, each calendar in the form of the
 * backup request plus its sid.
 */
public class CalendarRestoreResponse extends BaseCalendarProtocol {

	private final JSONObject root;

	public CalendarRestoreResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}

	/** 2 when the cloud sent no result. */
	public int getResult() {
		return root.optInt("result", 2);
	}

	public void tranverseResponse(CalendarRestoreVisitor visitor) {
		JSONArray data = root.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.optJSONObject(i);
				if (json == null) {
					continue;
				}
				Calendar calendar = new Calendar();
				calendar.set_id(json.optLong("cid"));
				calendar.setSid(json.optLong("sid"));
				calendar.setName(json.optString("name", null));
				calendar.setDisplayName(json.optString("display_name", null));
				calendar.setColor(json.optInt("color"));
				calendar.setAccountName(json.optString("account_name", null));
				calendar.setAccountType(json.optString("account_type", null));
				calendar.setOwnerAccount(json.optString("owner_account", null));
				calendar.setAccessLevel(json.optInt("access_level"));
				calendar.setVisible(json.optInt("visible"));
				calendar.setTimezone(json.optString("tz", null));
				if (!visitor.onVisit(calendar)) {
					break;
				}
			}
		}
	}

	/** Return true to go on with the next calendar. */
	public interface CalendarRestoreVisitor {
		boolean onVisit(Calendar calendar);
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
