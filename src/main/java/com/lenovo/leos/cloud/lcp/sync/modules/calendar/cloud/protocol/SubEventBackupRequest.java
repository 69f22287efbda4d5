/*
 * Reuses MainEventBackupRequest unchanged and adds no fields or methods.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONException;

public class SubEventBackupRequest extends MainEventBackupRequest{
	
	public SubEventBackupRequest()throws JSONException{
		super();
	}

}
