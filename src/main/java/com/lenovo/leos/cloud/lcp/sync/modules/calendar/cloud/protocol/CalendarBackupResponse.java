package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONException;

/**
 * Parses the same response format as the main event backup response: {"result", "data":[{cid,
 * sid, op}]}.
 */
public class CalendarBackupResponse extends MainEventBackupResponse {

	public CalendarBackupResponse(String jsonResp) throws JSONException {
		super(jsonResp);
	}
}
