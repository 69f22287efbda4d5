/*
 * Reuses MainEventBackupResponse unchanged, parsing the same result and data layout.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONException;

public class SubEventBackupResponse extends MainEventBackupResponse{
	
	public SubEventBackupResponse(String jsonResp) throws JSONException{
		super(jsonResp);
	}

}
