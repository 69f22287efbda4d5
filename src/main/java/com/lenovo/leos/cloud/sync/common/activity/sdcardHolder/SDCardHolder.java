/*
 * Runs one-key backup or restore jobs on local storage through an OnekeyTaskManager and keeps a
 * snapshot of their progress, so a UI listener can detach and reattach. Each start method resets
 * the snapshot, stores the caller's listener and hands the inner progressListener to the manager.
 * That inner listener records per-module progress and the finish state in taskStatus and forwards
 * events to activityListener when one is set. registerListener replays the snapshot to a newly
 * attached listener. taskStatus.taskStatus moves through 0 (fresh), 1 (running), 2 (finished) and
 * -1 (cancelled), and tmLock serialises the progress, finish and replay paths.
 */
package com.lenovo.leos.cloud.sync.common.activity.sdcardHolder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.OnekeyTaskManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDCardHolder implements TaskHolder {

    private OnekeyTaskManager taskManager = new OnekeyTaskManager(new OnekeyTaskManager.SDCardBuilder());
	/**
	 * UI listener taken from the start arguments or from registerListener; while it is null,
	 * events are only recorded in taskStatus, for a later replay.
	 */
	protected ProgressListener activityListener;
	// 任务状态
	protected SDCardTaskStatus taskStatus = initTaskStatus();
	// 同步锁
	private Lock tmLock = new ReentrantLock();

	// 任务创建的监听器
	protected ProgressListener progressListener = new ProgressListener() {

		@Override
		public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
			if (activityListener != null) {
                activityListener.onTransferProgress(status, progressFactor, bundle);
			}
		}

		@Override
		public void onProgress(int status, int[] progressFactor, Bundle bundle) {
			// Shares tmLock with onFinish and registerListener, so a replay never sees a
			// half-updated progress map.
			tmLock.lock();
			try {
				// 如果任务已完成
				if (taskStatus.taskStatus == 2) {
					return;
				}
				// Once the task has finished or is flagged as cancelled, further progress is
				// dropped without touching the snapshot.
				Boolean cancelStatus = bundle.getBoolean("task_iscanceled");
				// 如果正在取消，则直接返回
				if (cancelStatus != null && cancelStatus) {
					return;
				}
				// 模块的唯一标识
				int moduleKey = bundle.getInt("moduleKey");
				// Bundle.getInt gives 0 when the key is absent, so such a bundle is filed under
				// module 0. In every case that reaches the end, the status falls through to
				// running (1), even when nothing was forwarded.
				if (moduleKey > -1) {
					// 模块任务的实际进度
					int realTaskProgress = 0;
					// 模块任务的上次进度
					Bundle preBundle = taskStatus.taskIdentifiersProgress.get(moduleKey);
					// 判断上一次是否已经存放了
					if (preBundle != null) {
						realTaskProgress = preBundle.getInt("taskProgress");
					}
					// 说明该模块任务进度有所前进
					if (progressFactor[0] > realTaskProgress) {
						// Only forward movement counts: with 40 stored, a report of 35 is dropped,
						// while 50 writes taskProgress=50 into the incoming bundle, replaces the
						// stored one and is forwarded.
						bundle.putInt("taskProgress", progressFactor[0]);
						taskStatus.taskIdentifiersProgress.put(moduleKey, bundle);
						// 判断监听器
						if (activityListener != null) {
                            activityListener.onProgress(status, progressFactor, bundle);
						}
					}
				}
				// 说明该任务还或正常进行
				taskStatus.taskStatus = 1;
			} finally {
				tmLock.unlock();
			}
		}

		@Override
		public void onFinish(Bundle bundle) {
			tmLock.lock();
			try {
				// Stored before the listener is called, so registerListener can replay this bundle
				// with onFinish later.
				taskStatus.bundle = bundle;
				if (activityListener != null) {
                    activityListener.onFinish(bundle);
				}
				Boolean isFinish = bundle.getBoolean("task_isFinish");
				if (isFinish != null && isFinish) {
					Boolean isCanceled = bundle.getBoolean("task_iscanceled");
					if (isCanceled != null && isCanceled) {
						// A cancelled finish replaces the whole snapshot with a fresh one,
						// dropping the bundle just stored, so a later registerListener replays
						// nothing.
						SDCardHolder.this.clearTask();
					} else {
						// 说明该任务中所有的任务已经完成
						taskStatus.taskStatus = 2;
					}
				} else {
					// 说明该任务还或正常进行
					taskStatus.taskStatus = 1;
				}
			} finally {
				tmLock.unlock();
			}
		}
	};

	/**
	 * obj must hold, in order, the path array, the AppInfo list and the UI listener; the snapshot
	 * and the manager's task info are cleared first.
	 */
	@Override
	public void startBackupTask(Context contextLocal, Object... obj) {
        this.clearTask();
        taskManager.clearTaskInfo();
        if(obj != null) {
            String[] path = (String[]) obj[0];
            List<AppInfo> packages = (List<AppInfo>) obj[1];
            activityListener = (ProgressListener) obj[2];
            taskStatus.module = "onekey";

            taskStatus.taskType = 1;
            // Operation type 1 marks backup; startRestoreTask uses 2 with otherwise identical
            // setup.
            taskManager.setOperationType(1);
            // Tasks start only for an Activity context; with any other context the listener is
            // still stored, but no work runs.
            if(contextLocal instanceof Activity)
            taskManager.startTasks((Activity)contextLocal, path, packages,progressListener);
        }
	}

    public void setChecked(boolean[] checked){
        taskManager.setChecked(checked);
    }

    public TaskInfo[] getTaskList(){
        return taskManager.getTaskList();
    }

	@Override
	public void startRestoreTask(Context contextLocal, Object... obj) {
        this.clearTask();
        taskManager.clearTaskInfo();
        if(obj != null) {
            String[] path = (String[]) obj[0];
            List<AppInfo> packages = (List<AppInfo>) obj[1];
            activityListener = (ProgressListener) obj[2];
            taskStatus.module = "onekey";

            taskStatus.taskType = 1;
            taskManager.setOperationType(2);
            if(contextLocal instanceof Activity)
            taskManager.startTasks((Activity)contextLocal, path, packages,progressListener);
        }
	}

	/**
	 * Sets both status fields to -1 before asking the manager to cancel; registerListener replays
	 * nothing while the status is -1.
	 */
	@Override
	public void cancelTask() {
		taskStatus.bundleStatus = -1;
		taskStatus.taskStatus = -1;
		if (taskManager != null) {
			taskManager.cancel();
		}
	}

	/**
	 * Replaces the object rather than resetting it, so a TaskStatus returned earlier by
	 * getCurrentStatus keeps its old values.
	 */
	@Override
	public void clearTask() {
		taskStatus = initTaskStatus();
	}

	/**
	 * 初始化任务状态
	 * 
	 * @return 初始状态
	 */
	private SDCardTaskStatus initTaskStatus() {
		SDCardTaskStatus status = new SDCardTaskStatus();
		status.taskStatus = 0;
		status.bundleStatus = 0;
		status.progressFactor = null;
		status.bundle = null;
		// Starts with an empty map, so onProgress can get and put without a null check.
		status.taskIdentifiersProgress = new HashMap<Integer, Bundle>();
		return status;
	}

	/**
	 * The listener is set before the lock is taken. Status 1 replays every stored module bundle,
	 * status 2 replays the stored finish bundle, and 0 or -1 replays nothing.
	 */
	@Override
	public void registerListener(ProgressListener progressListener) {
		this.activityListener = progressListener;
		tmLock.lock();
		try {
			if (taskStatus.taskStatus == 1) {
				Collection<Bundle> bundleList = taskStatus.taskIdentifiersProgress.values();
				for (Bundle oneBundle : bundleList) {
					// Replayed progress carries status 0 and a one-element factor rebuilt from
					// taskProgress; HashMap order means modules arrive in no fixed order.
					progressListener.onProgress(0,
							new int[] { oneBundle.getInt("taskProgress") }, oneBundle);
				}
			} else if (taskStatus.taskStatus == 2) {
				progressListener.onFinish(taskStatus.bundle);
			}
		} finally {
			tmLock.unlock();
		}
	}

	@Override
	public void unRegisterListener() {
		if (activityListener != null) {
			activityListener = null;
		}
	}

	/**
	 * Returns the live snapshot, which the callbacks keep mutating.
	 */
	@Override
	public TaskStatus getCurrentStatus() {
		return taskStatus;
	}

    public int getOpType(){return taskManager.getOperationType();}
    public int getStep(){return taskManager.getStep();}

}
