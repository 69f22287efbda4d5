package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import org.json.JSONException;

/**
 * Builds the repeating events' backup and restore requests.
 */
public class SubEventSyncRequestBuilder extends MainEventSyncRequestBuilder {

	public SubEventSyncRequestBuilder(Context context, Task task) {
		super(context, task);
	}

	@Override
	protected String type() {
		return PrivateDBHelper.TYPE_PART_EVENT;
	}

	@Override
	protected MainEventBackupRequest newBackupRequest() throws JSONException {
		return new SubEventBackupRequest();
	}
}
