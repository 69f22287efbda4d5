package com.lenovo.leos.cloud.sync.app.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.task.AppTaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;

/**
 * Subclasses supply and reuse the task, and this class starts it on a new thread.
 */
public abstract class AppManager implements OperateManager {

	protected AppTaskAdapter backupTask;
	protected AppTaskAdapter restoreTask;

	@Override
	public ProgressableTask startBackup(final Context context, ProgressListener listener) {

		final AppTaskAdapter task = getAppBackupTask(context);

		// The listener is attached before starting, and it replaces any earlier one on a reused
		// task.
		task.setProgressListener(listener);

		// 0: task not started yet
		if (task.getProgressStatus() == 0) {
			// Only a task with status 0 is started, so repeated calls never start a running task
			// twice.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			});
			t.start();
		}
		return task;
	}

	@Override
	public ProgressableTask startRestore(final Context context, ProgressListener listener) {

		final AppTaskAdapter task = getAppRestoreTask(context);

		task.setProgressListener(listener);

		// Same rule as backup: a task already started is just returned.
		if (task.getProgressStatus() == 0) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			});
			t.start();
		}
		return task;
	}

	protected abstract AppTaskAdapter getAppBackupTask(Context context);

	protected abstract AppTaskAdapter getAppRestoreTask(Context context);
}
