package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

/**
 * Checksums of the phone's repeating events ("part events").
 */
public class SubEventChecksumBuilder extends MainEventChecksumBuilder {

	public SubEventChecksumBuilder(Context context, Task task) {
		super(context, task);
	}

	@Override
	protected String type() {
		return PrivateDBHelper.TYPE_PART_EVENT;
	}

	@Override
	protected boolean covers(Event event) {
		return CalendarUtils.isPartEvent(event);
	}
}
