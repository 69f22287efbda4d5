/*
 * Starts backup and restore tasks on background threads and keeps at most one launch of each task
 * object in flight. Subclasses supply the task. Each start call attaches the given listener and
 * returns that task, whether it was just launched or was already running.
 */
package com.lenovo.leos.cloud.sync.app.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.task.AppTaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;

public abstract class AppManager implements OperateManager {

	protected AppTaskAdapter backupTask;
	protected AppTaskAdapter restoreTask;

	private AppTaskAdapter launchedBackupTask;
	private AppTaskAdapter launchedRestoreTask;

	@Override
	public synchronized ProgressableTask startBackup(final Context context, ProgressListener listener) {

		final AppTaskAdapter task = getAppBackupTask(context);

		// The listener is replaced on every call, so the latest caller receives progress from a
		// task that is already running.
		task.setProgressListener(listener);

		// 0: task not started yet
		if (task.getProgressStatus() == ProgressableTask.STATUS_BEFORE_START && launchedBackupTask != task) {
			// launchedBackupTask blocks a second launch in the window after t.start() but before
			// the task leaves its before-start status.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						task.start();
					} finally {
						// The slot is cleared under the same lock, and only if no newer task has
						// taken it.
						synchronized (AppManager.this) {
							if (launchedBackupTask == task) {
								launchedBackupTask = null;
							}
						}
					}
				}
			});
			launchedBackupTask = task;
			t.start();
		}
		return task;
	}

	@Override
	public synchronized ProgressableTask startRestore(final Context context, ProgressListener listener) {

		final AppTaskAdapter task = getAppRestoreTask(context);

		task.setProgressListener(listener);

		if (task.getProgressStatus() == ProgressableTask.STATUS_BEFORE_START && launchedRestoreTask != task) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						task.start();
					} finally {
						synchronized (AppManager.this) {
							if (launchedRestoreTask == task) {
								launchedRestoreTask = null;
							}
						}
					}
				}
			});
			launchedRestoreTask = task;
			t.start();
		}
		return task;
	}

	protected abstract AppTaskAdapter getAppBackupTask(Context context);

	protected abstract AppTaskAdapter getAppRestoreTask(Context context);
}
