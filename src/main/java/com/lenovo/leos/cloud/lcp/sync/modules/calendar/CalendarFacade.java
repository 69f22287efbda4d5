package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;

import org.json.JSONObject;

/**
 * Entry to the calendar module for the dispatcher: its three tasks and the cloud's event count.
 */
public class CalendarFacade {
	private final Context context;

	public CalendarFacade(Context context) {
		this.context = context;
	}

	public CloudTask newBackupTask() {
		return new CalendarBackupTask(TaskID.BackupTaskID.CALENDAR, context);
	}

	public CloudTask newRestoreTask() {
		return new CalendarRestoreTask(TaskID.RestoreTaskID.CALENDAR, context);
	}

	public CloudTask newSyncTask() {
		return new CalendarSyncTask(TaskID.SyncTaskID.CALENDAR, context);
	}

	/**
	 * The number of events (single and repeating) the user keeps in the cloud, from
	 * v1/count.action ({"result":0,"count":n}); -1 when it cannot be had.
	 */
	public int doQueryCloudCount() {
		try {
			BizURIRoller roller = new BizURIRoller(LDSUtil.getCalendarsServer(context), "v1/count.action",
					LcpConfigHub.init(context).getLenovoId(), "contact.cloud.example");
			JSONObject json = new JSONObject(new HttpRequestMachine().getForText(roller));
			return json.optInt("result", -1) == 0 ? json.optInt("count", -1) : -1;
		} catch (Exception e) {
			LogUtil.e(e);
			return -1;
		}
	}
}
