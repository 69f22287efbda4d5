/*
 * Starts call-log backup and restore tasks on new threads, leaving subclasses to supply or reuse
 * the task objects. Each start method asks the subclass for a task and attaches the caller's
 * listener. It then launches a thread only for a task that has not begun and was not already
 * launched here. Both start methods are synchronized on the manager, and hasNewTask gives
 * subclasses the rule for when a task must be replaced.
 */
package com.lenovo.leos.cloud.sync.calllog.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.task.CalllogTaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Progressable;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;

/**
 * 操作管理中心
 */
public abstract class CalllogManager implements OperateManager {

	protected CalllogTaskAdapter backupTask;

	protected CalllogTaskAdapter restoreTask;

	/**
	 * Remembers the last task given a thread, so a second call that gets the same instance before
	 * its status changes does not start it twice; the restore field below works the same way.
	 */
	private CalllogTaskAdapter startedBackupTask;

	private CalllogTaskAdapter startedRestoreTask;

	@Override
	public synchronized ProgressableTask startBackup(final Context context,
			ProgressListener progressListener) {

		final CalllogTaskAdapter task = getCalllogBackupTask(context);
		// The listener is replaced on every call, even for a task already running, so the latest
		// caller receives progress.
		task.setProgressListener(progressListener);

		if (task.getProgressStatus() == Progressable.STATUS_BEFORE_START && task != startedBackupTask) { // 未执行
			startedBackupTask = task;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					task.start();
				}
			});
			thread.start();
		}

		return task;
	}

	@Override
	public synchronized ProgressableTask startRestore(final Context context,
			ProgressListener progressListener) {

		final CalllogTaskAdapter task = getCalllogRestoreTask(context);
		task.setProgressListener(progressListener);

		if (task.getProgressStatus() == Progressable.STATUS_BEFORE_START && task != startedRestoreTask) { // 未执行
			startedRestoreTask = task;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					task.start();
				}
			});
			thread.start();
		}

		return task;
	}
	
	public abstract CalllogTaskAdapter getCalllogBackupTask(Context context);
	public abstract CalllogTaskAdapter getCalllogRestoreTask(Context context);

	// 任务不存在、已取消或已完成(进度10000)时需要新建任务
	protected boolean hasNewTask(CalllogTaskAdapter backupTask) {
		return backupTask == null || backupTask.isCancelled()
				|| backupTask.getProgressStatus() == Progressable.STATUS_END;
	}

}
