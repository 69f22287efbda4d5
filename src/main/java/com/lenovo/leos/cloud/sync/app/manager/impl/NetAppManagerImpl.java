/*
 * Network-backed AppManager held as one eager singleton, which creates network backup and restore
 * tasks on demand.
 */
package com.lenovo.leos.cloud.sync.app.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.app.task.AppNetBackupTask;
import com.lenovo.leos.cloud.sync.app.task.AppNetRestoreTask;
import com.lenovo.leos.cloud.sync.app.task.AppTaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

public class NetAppManagerImpl extends AppManager {

	private static final NetAppManagerImpl appManager = new NetAppManagerImpl();

	private NetAppManagerImpl() {}

	public static NetAppManagerImpl getInstance() {
		return appManager;
	}
	
	// 10000: previous task has finished, so a new one is created
	@Override
	public synchronized AppTaskAdapter getAppBackupTask(Context context) {
		// An existing task is reused while it is pending or running. A null, cancelled or ended
		// task is replaced, so a finished backup can run again. Synchronizing on this instance
		// matches the lock that startBackup already holds.
		if (backupTask == null || backupTask.isCancelled() || backupTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			backupTask = new AppNetBackupTask(context);
		}
		return backupTask;
	}

	@Override
	public synchronized AppTaskAdapter getAppRestoreTask(Context context) {
		if (restoreTask == null || restoreTask.isCancelled() || restoreTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			restoreTask = new AppNetRestoreTask(context);
		}
		return restoreTask;
	}
}
