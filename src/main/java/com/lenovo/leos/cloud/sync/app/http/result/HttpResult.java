/*
 * Holds the common fields of a JSON server reply and offers lenient readers that fall back to a
 * default when a key is absent. Subclasses override parse, call super.parse first for the shared
 * fields, then read their own keys.
 */
package com.lenovo.leos.cloud.sync.app.http.result;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult {
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILURE = 1;
	public static final int RESULT_NONE_ENOUGH_SPACE = 2;
	public static final int RESULT_INSTALLING = 3;
	public static final int RESULT_INSTALL_FINISH = 4;
	public static final int RESULT_ERROR_UNAUTHENTICATION = 5;
	public static final int RESULT_INSTALL_ERROR = 6;
	public boolean upIcon = false;
	private int result;

	private String error;

	private int offset = 0;

	private int count = 0;
	private int dataCount = 0;

	public HttpResult() {
		// -1 matches no RESULT_ constant, so a result that was never parsed or set counts as
		// unsuccessful.
		result = -1;
		offset = 0;
		count = 0;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getCount() {
		return count;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int count) {
		this.dataCount = count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Absent keys get defaults: result -1, error null, offset and both counts 0, upIcon false. A
	 * key that is present but holds the wrong type still throws JSONException.
	 */
	public HttpResult parse(JSONObject json) throws JSONException {
		result = getInt(json, "result", -1);
		error = getString(json, "error", null);
		offset = getInt(json, "remain_offset", 0);
		count = getInt(json, "count", 0);
		upIcon = getBoolean(json, "up_icon", false);
		dataCount = getInt(json, "data_count", 0);
		return this;
	}

	public static boolean getBoolean(JSONObject json, String name,
			boolean defaultValue) throws JSONException {
		return json.has(name) ? json.getBoolean(name) : defaultValue;
	}

	public static String getString(JSONObject json, String name,
			String defaultValue) throws JSONException {
		return json.has(name) ? json.getString(name) : defaultValue;
	}

	public static long getLong(JSONObject json, String name, long defaultValue)
			throws JSONException {
		return json.has(name) ? json.getLong(name) : defaultValue;
	}

	public static int getInt(JSONObject json, String name, int defaultValue)
			throws JSONException {
		return json.has(name) ? json.getInt(name) : defaultValue;
	}

	/**
	 * A null reply counts as failure, as does any result other than 0.
	 */
	public static boolean isSuccessful(HttpResult result) {
		return result != null && result.getResult() == RESULT_SUCCESS;
	}
}
