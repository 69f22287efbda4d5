package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import org.json.JSONException;

import java.util.Map;

/**
 * Builds the single events' backup and restore requests from the checksum answer (see
 * SyncSupport for the direction rules). Events go to the cloud with their calendar's cloud id.
 */
public class MainEventSyncRequestBuilder implements SyncRequestBuilder {
	protected final Context context;
	protected final Task task;

	public MainEventSyncRequestBuilder(Context context, Task task) {
		this.context = context;
		this.task = task;
	}

	protected String type() {
		return PrivateDBHelper.TYPE_EVENT;
	}

	protected MainEventBackupRequest newBackupRequest() throws JSONException {
		return new MainEventBackupRequest();
	}

	@Override
	public BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumRes, StepProgressListener listener)
			throws Exception {
		String type = type();
		String user = SyncSupport.user(context);
		MainEventBackupRequest request = newBackupRequest();
		Map<Long, Event> local = SyncSupport.local(type);
		for (Long cid : checksumRes.getIds(type, EventChecksumResponse.KEY_C_ADD)) {
			add(request, user, local.get(cid));
		}
		for (long[] pair : checksumRes.getPairs(type, EventChecksumResponse.KEY_C_DIFF)) {
			modify(request, user, pair[1], local.get(pair[0]));
		}
		if (!SyncSupport.isTwoWay(task)) {
			for (long[] pair : checksumRes.getPairs(type, EventChecksumResponse.KEY_S_DIFF)) {
				modify(request, user, pair[1], local.get(pair[0]));
			}
			for (Long cid : checksumRes.getIds(type, EventChecksumResponse.KEY_S_DEL)) {
				add(request, user, local.get(cid));
			}
		}
		for (Long sid : checksumRes.getIds(type, EventChecksumResponse.KEY_C_DEL)) {
			request.deleteEvent(sid);
		}
		SyncSupport.progress(listener, 1, 1);
		return request;
	}

	private void add(MainEventBackupRequest request, String user, Event event) throws JSONException {
		if (event != null) {
			Long calendarId = event.getCalendarId();
			event.setCalendarId(SyncSupport.calendarSid(context, user, calendarId));
			try {
				request.addEvent(event);
			} finally {
				event.setCalendarId(calendarId);
			}
		}
	}

	private void modify(MainEventBackupRequest request, String user, Long sid, Event event) throws JSONException {
		if (event != null) {
			Long calendarId = event.getCalendarId();
			event.setCalendarId(SyncSupport.calendarSid(context, user, calendarId));
			try {
				request.modifyEvent(sid, event);
			} finally {
				event.setCalendarId(calendarId);
			}
		}
	}

	@Override
	public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumRes, StepProgressListener listener)
			throws Exception {
		String type = type();
		CommonRestoreRequest request = new CommonRestoreRequest();
		for (Long sid : checksumRes.getIds(type, EventChecksumResponse.KEY_S_ADD)) {
			request.addSid(sid);
		}
		for (long[] pair : checksumRes.getPairs(type, EventChecksumResponse.KEY_S_DIFF)) {
			request.addSid(pair[1]);
		}
		if (SyncSupport.isTwoWay(task)) {
			String user = SyncSupport.user(context);
			int deleted = 0;
			for (Long cid : checksumRes.getIds(type, EventChecksumResponse.KEY_S_DEL)) {
				CalendarUtils.getDao(context).deleteEventById(cid);
				PrivateDBHelper.removeByCid(context, user, type, cid);
				deleted++;
			}
			TaskCache.put(SyncSupport.deletedKey(type), deleted);
		} else {
			for (long[] pair : checksumRes.getPairs(type, EventChecksumResponse.KEY_C_DIFF)) {
				request.addSid(pair[1]);
			}
			for (Long sid : checksumRes.getIds(type, EventChecksumResponse.KEY_C_DEL)) {
				request.addSid(sid);
			}
		}
		SyncSupport.progress(listener, 1, 1);
		return request;
	}
}
