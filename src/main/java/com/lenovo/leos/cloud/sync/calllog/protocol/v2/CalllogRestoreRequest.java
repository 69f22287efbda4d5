/*
 * Builds the JSON body of a call-log restore request: device id and pid at construction, then
 * restore items copied into a data array created on first use. The body is sent as UTF-8 bytes,
 * like the backup request.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话记录恢复请求
 * 
 * 数据格式:<br>
 * {<br>
 * "device_id":"",<br>
 * "pid":"",<br>
 * "data":[{object},{object},{object},...]<br>
 * }
 * 
 */
public class CalllogRestoreRequest implements Protocol {

	JSONObject requestBody = new JSONObject();

	public CalllogRestoreRequest(String device_id, String pid) {

		try {
			requestBody.put(KEY_DEVICE_ID, device_id);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends after items from earlier calls; the data array is created even when the given array
	 * is empty, which makes hasRestoreData true.
	 */
	public void addRestoreBody(JSONArray jsonArray) throws JSONException {
		JSONArray array = getDataArray();
		int len = jsonArray.length();
		for(int i = 0; i < len; ++i) {
			array.put(jsonArray.get(i));
		}
	}
	
	private JSONArray getDataArray() throws JSONException {

		JSONArray array = requestBody.optJSONArray(Protocol.KEY_DATA);
		if (null == array) {
			array = new JSONArray();
			requestBody.put(Protocol.KEY_DATA, array);
		}
		return array;
	}

	public boolean hasRestoreData() {
		return null != requestBody.opt(KEY_DATA);
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {

		String val = toString();

		byte[] bytes = null;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = val.getBytes();
		}

		return bytes;
	}

}
