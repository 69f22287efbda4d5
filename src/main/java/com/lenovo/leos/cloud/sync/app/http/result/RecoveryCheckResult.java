/*
 * Parses a recovery-check reply into two lists of app entries, one from "applist" and one from
 * "datalist", each entry built by CloudAppInfo.fromJson after the base fields are read.
 */
package com.lenovo.leos.cloud.sync.app.http.result;

import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryCheckResult extends HttpResult {

	private List<AppInfo> baklist;

	private List<AppInfo> dataBaklist;

	public List<AppInfo> getBaklist() {
		return baklist;
	}

	public void setBaklist(List<AppInfo> baklist) {
		this.baklist = baklist;
	}

	public List<AppInfo> getDataBaklist() {
		return dataBaklist;
	}

	public void setDataBaklist(List<AppInfo> dataBaklist) {
		this.dataBaklist = dataBaklist;
	}

	@Override
	public HttpResult parse(JSONObject json) throws JSONException {
		super.parse(json);
		String key = "applist";
		// When the key is absent the list keeps its previous value, null on a fresh object, so
		// callers must null-check it.
		if (json.has(key)) {
			// getJSONArray throws if the value is not an array, which fails the whole parse; the
			// datalist branch uses optJSONArray, which returns null and skips the list instead.
			JSONArray jsonArray = json.getJSONArray(key);
			if (jsonArray != null) {
				baklist = new ArrayList<AppInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each entry is guarded on its own, so a malformed element is logged and
					// skipped while the rest are kept.
					try {
						JSONObject bean = jsonArray.getJSONObject(i);
						baklist.add(CloudAppInfo.fromJson(bean));
					} catch (Exception e) {
						Log.e("Json", e.getMessage(), e);
					}
				}
			}
		}

		String dataKey = "datalist";
		if (json.has(dataKey)) {
			JSONArray jsonArray = json.optJSONArray(dataKey);
			if (jsonArray != null) {
				dataBaklist = new ArrayList<AppInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject bean = jsonArray.getJSONObject(i);
						dataBaklist.add(CloudAppInfo.fromJson(bean));
					} catch (Exception e) {
						Log.e("Json", e.getMessage(), e);
					}
				}
			}
		}

		return this;
	}
}
