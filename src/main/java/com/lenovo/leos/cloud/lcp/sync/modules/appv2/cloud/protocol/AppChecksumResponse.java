package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The app server's answers to v3/backupcheck ({"result", "not_exist":[pn], "exist":[pn],
 * "backuped":[{"pn","dbt"}], "new_version":[pn]}) and v3/appquery ({"result", "applist":[app],
 * "datalist":[app]}). Each traverse passes the entries in order with the share visited so far.
 */
public class AppChecksumResponse {

	private final JSONObject root;

	public AppChecksumResponse(String json) throws IOException {
		try {
			root = new JSONObject(json);
		} catch (JSONException e) {
			throw new IOException("the app server answered no JSON object", e);
		}
	}

	public int getResult() {
		return root.optInt("result", -1);
	}

	public void traverseAppExist(Visitor visitor) {
		traverseNames(root.optJSONArray("exist"), visitor);
	}

	public void traverseAppNotExist(Visitor visitor) {
		traverseNames(root.optJSONArray("not_exist"), visitor);
	}

	public void traverseAppBackuped(Visitor visitor) {
		JSONArray list = root.optJSONArray("backuped");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject app = list.optJSONObject(i);
				if (app != null) {
					visitor.onVisitBackuped((i + 1f) / list.length(), app.optString("pn"), app.optString("dbt", null));
				}
			}
		}
	}

	/** Passes each entry of applist as JSON text. */
	public void traverseRestoreAppList(Visitor visitor) {
		JSONArray list = root.optJSONArray("applist");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject app = list.optJSONObject(i);
				if (app != null) {
					visitor.onVisitPkname((i + 1f) / list.length(), app.toString());
				}
			}
		}
	}

	private static void traverseNames(JSONArray list, Visitor visitor) {
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				String pn = list.optString(i, null);
				if (pn != null) {
					visitor.onVisitPkname((i + 1f) / list.length(), pn);
				}
			}
		}
	}

	public interface Visitor {
		void onVisitPkname(float progress, String pkname);

		void onVisitBackuped(float progress, String pkname, String datetime);
	}
}
