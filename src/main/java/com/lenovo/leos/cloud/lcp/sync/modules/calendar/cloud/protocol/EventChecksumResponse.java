package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud's comparison, under the kind's key ("calendar", "event" or "partevent"):
 * - c_add: cids of phone items the cloud lacks;
 * - c_diff: [{cid, sid}] changed on the phone since they last agreed (also when both changed);
 * - s_diff: [{cid, sid}] changed in the cloud only;
 * - s_add: sids of cloud items the phone does not know;
 * - s_del: cids of phone items whose cloud copy is gone;
 * - c_del: sids of cloud items deleted on the phone.
 */
public class EventChecksumResponse extends BaseCalendarProtocol {

	public static final String KEY_C_ADD = "c_add";
	public static final String KEY_C_DIFF = "c_diff";
	public static final String KEY_S_DIFF = "s_diff";
	public static final String KEY_S_ADD = "s_add";
	public static final String KEY_S_DEL = "s_del";
	public static final String KEY_C_DEL = "c_del";

	private final JSONObject root;

	public EventChecksumResponse(String json) throws JSONException {
		root = new JSONObject(json);
	}

	/** 0 is success; 2 when the cloud sent no result. */
	public int getResult() {
		return root.optInt("result", 2);
	}

	public boolean isCheckSumHaveChangedItems(String type) {
		JSONObject diff = root.optJSONObject(type);
		if (diff == null) {
			return false;
		}
		for (String key : new String[] {KEY_C_ADD, KEY_C_DIFF, KEY_S_DIFF, KEY_S_ADD, KEY_S_DEL, KEY_C_DEL}) {
			JSONArray list = diff.optJSONArray(key);
			if (list != null && list.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** The ids of c_add, s_add, s_del or c_del. */
	public List<Long> getIds(String type, String key) {
		List<Long> ids = new ArrayList<Long>();
		JSONObject diff = root.optJSONObject(type);
		JSONArray list = diff == null ? null : diff.optJSONArray(key);
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				ids.add(list.optLong(i));
			}
		}
		return ids;
	}

	/** The {cid, sid} pairs of c_diff or s_diff. */
	public List<long[]> getPairs(String type, String key) {
		List<long[]> pairs = new ArrayList<long[]>();
		JSONObject diff = root.optJSONObject(type);
		JSONArray list = diff == null ? null : diff.optJSONArray(key);
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject pair = list.optJSONObject(i);
				if (pair != null) {
					pairs.add(new long[] {pair.optLong("cid"), pair.optLong("sid")});
				}
			}
		}
		return pairs;
	}

	@Override
	protected Object getProtocolRoot() {
		return root;
	}
}
