package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * Records backed up repeating events and writes restored ones to the phone.
 */
public class SubEventSyncResponseHandler extends MainEventSyncResponseHandler {

	public SubEventSyncResponseHandler(Context context, Task task) {
		super(context, task);
	}

	@Override
	protected String type() {
		return PrivateDBHelper.TYPE_PART_EVENT;
	}
}
