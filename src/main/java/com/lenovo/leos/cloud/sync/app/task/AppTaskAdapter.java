/*
 * Base for the SD-card app tasks: keeps the app list and start time, and maps the start and
 * ongoing statuses to one progress text. It turns status changes into 0 or 100 progress events and
 * reports each run's result and duration to the usage tracker.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;

public abstract class AppTaskAdapter extends TaskAdapter {

	private static final String TAG = "AppSDcardTask";
	public static final int STATUS_ONGOING_BACKUP_DOING = 1005;

	public static final String DFT_EXPORT_FORMAT = ".zip";
	public static final String MODE_NAME = "APP-";
	
	protected List<AppInfo> appInfos;
	protected long startTime;

	public AppTaskAdapter(Context context, List<AppInfo> appInfos) {
		super(context);
		this.appInfos = appInfos;
	}
	
	@Override
	public String getStatusDiscription(int status) {
		Resources res = context.getResources();
		String disc = "";
		switch (status) {
		case STATUS_START:
		// Both statuses share one string; any other status yields an empty description.
		case STATUS_ONGOING_BACKUP_DOING:
			disc = res.getString(R.string.progress_sms_backup_doing);
			break;
		}
		return disc ;
	}
	
	protected void setProgressStatus(int newProgressStatus) {
		Log.d(TAG, "change progress status : " + newProgressStatus);
		// The old status is checked before it changes, so in the tasks' START then ONGOING
		// sequence the 0 is sent by the second call; for STATUS_END, the repeat call after the
		// change sends 100.
		notifySubProgress(1.0F);
		this.progressStatus = newProgressStatus;
		if (newProgressStatus == STATUS_END) {
			notifySubProgress(1.0F);
		}
	}

	protected void notifySubProgress(float progress) {
		// Only START (0) and END (100) send progress; other statuses send nothing.
		switch (progressStatus) {
		case STATUS_START:
			notifyProgress(0);
			break;
		case STATUS_END:
			notifyProgress(100);
			break;
		}
	}
	
	protected void reaperRecord(String feature) {
		String userName = Utility.getUserName(context);
		ReaperUtil.setParam(1, "userName", userName);
		// Reports the result code as text and the milliseconds since startTime, cast to int.
		ReaperUtil.setParam(2, "appNum", String.valueOf(appInfos.size()));
		ReaperUtil.trackEvent("PCMSDcardApp", feature, String.valueOf(result), 
				(int) (System.currentTimeMillis() - startTime));
	}
	
}
