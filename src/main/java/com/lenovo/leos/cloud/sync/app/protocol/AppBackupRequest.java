/*
 * Builds a JSON request body that lists apps by package name and version code under "data", with
 * optional count, time and category fields at the root. The body is serialized as UTF-8 bytes.
 */
package com.lenovo.leos.cloud.sync.app.protocol;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.common.task.Protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupRequest implements Protocol {

	public static final String KEY_DATA = "data";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_VERSION_CODE = "version_code";
	public static final String LOCAL_CATOGARY = "local_catogary";
	public static final String LOCAL_TIME = "local_time";
	public static final String LOCAL_NUMBER = "local_number";
	
	// 请求内容
	JSONObject requestBody = new JSONObject();

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] b;
		String s = this.toString();
		try {
			// Falls back to the platform default charset only if UTF-8 is reported as unsupported.
			b = s.getBytes("UTF-8");// 使用UTF-8编码，失败时使用默认编码
		} catch (UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		return b;
	}

	public void addApp(AppInfo appInfo) {
		try {
			JSONArray data = getDataArray();
			JSONObject item = new JSONObject();
			// Each call appends one entry, so adding the same app twice yields two entries. On a
			// JSONException the entry is dropped and the error is printed.
			item.put(KEY_PACKAGE_NAME, appInfo.getPackageName());
			item.put(KEY_VERSION_CODE, appInfo.getVersionCode());
			data.put(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONArray getDataArray() throws JSONException {
		// The data array is created on first use, so a body with no apps has no "data" key.
		JSONArray data = requestBody.optJSONArray(KEY_DATA);
		if (data == null) {
			data = new JSONArray();
			requestBody.put(KEY_DATA, data);
		}
		return data;
	}

	public void clearData(){
		// Discards the root fields as well as the app list.
		requestBody = new JSONObject();
	}
	
	public void putNumberToJSONroot(int number) throws JSONException {
		// Repeated calls overwrite the previous value under the same key.
		requestBody.put(LOCAL_NUMBER, number);
	}
	
	public void putTimeToJSONroot(long curtime) throws JSONException {
		requestBody.put(LOCAL_TIME, curtime);
	}
	
	public void putCatogaryToJSONroot(String catogary) throws JSONException {
		requestBody.put(LOCAL_CATOGARY, catogary);
	}
}
