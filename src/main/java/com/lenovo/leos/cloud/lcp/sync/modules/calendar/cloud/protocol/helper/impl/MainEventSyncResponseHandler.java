package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

import java.util.List;

/**
 * Records what the cloud did with backed up single events, and writes restored ones to the
 * phone: into the calendar that is the cloud's calendar on this phone, or else into the phone's
 * first calendar (a local one is made when the phone has none).
 */
public class MainEventSyncResponseHandler implements SyncResponseHandler {
	protected final Context context;
	protected final Task task;
	private Long defaultCalendarId;

	public MainEventSyncResponseHandler(Context context, Task task) {
		this.context = context;
		this.task = task;
	}

	protected String type() {
		return PrivateDBHelper.TYPE_EVENT;
	}

	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol resp, StepProgressListener listener) throws Exception {
		TaskResult result = new TaskResult();
		MainEventBackupResponse response = (MainEventBackupResponse) resp;
		result.result = response.getResult();
		response.tranverseResponse(SyncSupport.backupRecorder(context, task, type(), result));
		SyncSupport.progress(listener, 1, 1);
		return result;
	}

	@Override
	public TaskResult handleRestoreResponse(BaseCalendarProtocol resp, StepProgressListener listener) throws Exception {
		final TaskResult result = new TaskResult();
		final String type = type();
		final String user = SyncSupport.user(context);
		final CalendarDao dao = CalendarUtils.getDao(context);
		final Exception[] failure = new Exception[1];
		MainEventRestoreResponse.EventRestoreVisitor visitor = new MainEventRestoreResponse.EventRestoreVisitor() {
			@Override
			public boolean onVisit(Event event) {
				if (event == null) {
					return true;
				}
				try {
					long sid = event.getSid();
					long calendarSid = event.getCalendarId() == null ? 0 : event.getCalendarId();
					String sum = CalendarUtils.checksum(event, calendarSid);
					event.setCalendarId(localCalendar(dao, user, calendarSid));
					PrivateDBHelper.Item record = PrivateDBHelper.findBySid(context, user, type, sid);
					Long cid;
					if (record != null && dao.queryEventById(record.cid) != null) {
						event.set_id(record.cid);
						cid = dao.updateEvent(event);
						result.opUpdate++;
					} else {
						cid = dao.insertEvent(event);
						result.opAdd++;
					}
					PrivateDBHelper.put(context, user, type, cid, sid, sum);
				} catch (Exception e) {
					failure[0] = e;
					return false;
				}
				return !task.isCancelled();
			}
		};
		if (resp instanceof SubEventRestoreResponse) {
			SubEventRestoreResponse response = (SubEventRestoreResponse) resp;
			result.result = response.getResult();
			response.tranverseResponse(visitor);
		} else {
			MainEventRestoreResponse response = (MainEventRestoreResponse) resp;
			result.result = response.getResult();
			response.tranverseResponse(visitor);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		Integer deleted = TaskCache.get(SyncSupport.deletedKey(type));
		result.opDelete += deleted == null ? 0 : deleted;
		SyncSupport.progress(listener, 1, 1);
		return result;
	}

	private Long localCalendar(CalendarDao dao, String user, long calendarSid) throws Exception {
		PrivateDBHelper.Item record = PrivateDBHelper.findBySid(context, user, PrivateDBHelper.TYPE_CALENDAR, calendarSid);
		if (record != null && dao.queryCalendarById(record.cid) != null) {
			return record.cid;
		}
		if (defaultCalendarId == null) {
			List<Calendar> calendars = dao.queryCalendars();
			if (!calendars.isEmpty()) {
				defaultCalendarId = calendars.get(0).get_id();
			} else {
				Calendar phone = new Calendar();
				phone.setName("phone");
				phone.setDisplayName("Phone");
				phone.setVisible(1);
				phone.setAccessLevel(android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER);
				defaultCalendarId = dao.insertCalendar(phone);
			}
		}
		return defaultCalendarId;
	}
}
