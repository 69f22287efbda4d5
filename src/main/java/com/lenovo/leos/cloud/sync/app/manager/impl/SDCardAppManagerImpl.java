/*
 * SD-card AppManager held as one singleton. Its task parameters are static fields that every
 * getInstance call overwrites.
 */
package com.lenovo.leos.cloud.sync.app.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.app.task.AppSDcardBackupTask;
import com.lenovo.leos.cloud.sync.app.task.AppSDcardRestoreTask;
import com.lenovo.leos.cloud.sync.app.task.AppTaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.util.List;

public final class SDCardAppManagerImpl extends AppManager {

	private static final SDCardAppManagerImpl appManager = new SDCardAppManagerImpl();
	private static String fileName = null;
	private static long curTime;
	private static List<AppInfo> appInfos;

	private SDCardAppManagerImpl() {
	}

	public static SDCardAppManagerImpl getInstance(long curTimeL,String curFileName,List<AppInfo> curInfos) {
		// These values reach a task only when getAppBackupTask or getAppRestoreTask creates a new
		// one. While an earlier task is still pending or running, that task is returned unchanged
		// and the new time and app list are not used.
		curTime=curTimeL;
		fileName = curFileName;
		appInfos=curInfos;
		return appManager;
	}
	
	@Override
	public synchronized AppTaskAdapter getAppBackupTask(Context context) {
		if (backupTask == null || backupTask.isCancelled() || backupTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			backupTask = new AppSDcardBackupTask(context, curTime,appInfos);
		}
		return backupTask;
	}

	@Override
	public synchronized AppTaskAdapter getAppRestoreTask(Context context) {
		if (restoreTask == null || restoreTask.isCancelled() || restoreTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			// Restore tasks get only the app list; the time is passed to backup tasks alone.
			restoreTask = new AppSDcardRestoreTask(context, appInfos);
		}
		return restoreTask;
	}
}
