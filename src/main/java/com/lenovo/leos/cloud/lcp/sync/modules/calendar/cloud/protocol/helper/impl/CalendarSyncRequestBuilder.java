package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import java.util.Map;

/**
 * Builds the calendar backup and restore requests from the checksum answer (see SyncSupport for
 * the direction rules).
 */
public class CalendarSyncRequestBuilder implements SyncRequestBuilder {
	private static final String TYPE = PrivateDBHelper.TYPE_CALENDAR;

	private final Context context;
	private final Task task;

	public CalendarSyncRequestBuilder(Context context, Task task) {
		this.context = context;
		this.task = task;
	}

	@Override
	public BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumRes, StepProgressListener listener)
			throws Exception {
		CalendarBackupRequest request = new CalendarBackupRequest();
		Map<Long, Calendar> local = SyncSupport.local(TYPE);
		for (Long cid : checksumRes.getIds(TYPE, EventChecksumResponse.KEY_C_ADD)) {
			request.addCalendar(local.get(cid));
		}
		for (long[] pair : checksumRes.getPairs(TYPE, EventChecksumResponse.KEY_C_DIFF)) {
			request.modifyCalendar(pair[1], local.get(pair[0]));
		}
		if (!SyncSupport.isTwoWay(task)) {
			for (long[] pair : checksumRes.getPairs(TYPE, EventChecksumResponse.KEY_S_DIFF)) {
				request.modifyCalendar(pair[1], local.get(pair[0]));
			}
			for (Long cid : checksumRes.getIds(TYPE, EventChecksumResponse.KEY_S_DEL)) {
				request.addCalendar(local.get(cid));
			}
		}
		for (Long sid : checksumRes.getIds(TYPE, EventChecksumResponse.KEY_C_DEL)) {
			request.deleteCalendar(sid);
		}
		SyncSupport.progress(listener, 1, 1);
		return request;
	}

	@Override
	public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumRes, StepProgressListener listener)
			throws Exception {
		CommonRestoreRequest request = new CommonRestoreRequest();
		for (Long sid : checksumRes.getIds(TYPE, EventChecksumResponse.KEY_S_ADD)) {
			request.addSid(sid);
		}
		for (long[] pair : checksumRes.getPairs(TYPE, EventChecksumResponse.KEY_S_DIFF)) {
			request.addSid(pair[1]);
		}
		if (SyncSupport.isTwoWay(task)) {
			String user = SyncSupport.user(context);
			int deleted = 0;
			for (Long cid : checksumRes.getIds(TYPE, EventChecksumResponse.KEY_S_DEL)) {
				CalendarUtils.getDao(context).deleteCalendarById(cid);
				PrivateDBHelper.removeByCid(context, user, TYPE, cid);
				deleted++;
			}
			TaskCache.put(SyncSupport.deletedKey(TYPE), deleted);
		} else {
			for (long[] pair : checksumRes.getPairs(TYPE, EventChecksumResponse.KEY_C_DIFF)) {
				request.addSid(pair[1]);
			}
			for (Long sid : checksumRes.getIds(TYPE, EventChecksumResponse.KEY_C_DEL)) {
				request.addSid(sid);
			}
		}
		SyncSupport.progress(listener, 1, 1);
		return request;
	}
}
