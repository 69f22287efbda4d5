package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

/**
 * Records what the cloud did with backed up calendars, and writes restored calendars to the
 * phone (a calendar new to the phone goes to its local account).
 */
public class CalendarSyncResponseHandler implements SyncResponseHandler {
	private static final String TYPE = PrivateDBHelper.TYPE_CALENDAR;

	private final Context context;
	private final Task task;

	public CalendarSyncResponseHandler(Context context, Task task) {
		this.context = context;
		this.task = task;
	}

	@Override
	public TaskResult handleBackupResponse(BaseCalendarProtocol resp, StepProgressListener listener) throws Exception {
		TaskResult result = new TaskResult();
		CalendarBackupResponse response = (CalendarBackupResponse) resp;
		result.result = response.getResult();
		response.tranverseResponse(SyncSupport.backupRecorder(context, task, TYPE, result));
		SyncSupport.progress(listener, 1, 1);
		return result;
	}

	@Override
	public TaskResult handleRestoreResponse(BaseCalendarProtocol resp, StepProgressListener listener) throws Exception {
		final TaskResult result = new TaskResult();
		CalendarRestoreResponse response = (CalendarRestoreResponse) resp;
		result.result = response.getResult();
		final String user = SyncSupport.user(context);
		final CalendarDao dao = CalendarUtils.getDao(context);
		final Exception[] failure = new Exception[1];
		response.tranverseResponse(new CalendarRestoreResponse.CalendarRestoreVisitor() {
			@Override
			public boolean onVisit(Calendar calendar) {
				try {
					long sid = calendar.getSid();
					String sum = CalendarUtils.checksum(calendar);
					PrivateDBHelper.Item record = PrivateDBHelper.findBySid(context, user, TYPE, sid);
					Long cid;
					if (record != null && dao.queryCalendarById(record.cid) != null) {
						calendar.set_id(record.cid);
						cid = dao.updateCalendar(calendar);
						result.opUpdate++;
					} else {
						calendar.setAccountName(null);
						calendar.setAccountType(null);
						calendar.setOwnerAccount(null);
						cid = dao.insertCalendar(calendar);
						result.opAdd++;
					}
					PrivateDBHelper.put(context, user, TYPE, cid, sid, sum);
				} catch (Exception e) {
					failure[0] = e;
					return false;
				}
				return !task.isCancelled();
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		Integer deleted = TaskCache.get(SyncSupport.deletedKey(TYPE));
		result.opDelete += deleted == null ? 0 : deleted;
		SyncSupport.progress(listener, 1, 1);
		return result;
	}
}
