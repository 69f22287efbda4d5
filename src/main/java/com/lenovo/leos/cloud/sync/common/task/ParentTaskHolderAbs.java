/*
 * Base holder for one backup or restore task at a time: subclasses create the task and supply the
 * module and listener, while this class keeps a TaskStatus that mirrors progress and outcome. The
 * inner progressListener records callbacks in taskStatus and forwards them to whichever listener
 * is registered at that moment, so a screen can unregister, re-register later and have the last
 * state replayed. A wake lock is taken when a task starts and released in onFinish.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;

public abstract class ParentTaskHolderAbs implements TaskHolder {
	/**
	 * 日志标签
	 */
	private static final String TAG = "ParentTaskHolderAbs";
	/** 观察者 */
	protected ProgressListener activityListener;
	protected Context context;
	protected TaskStatus taskStatus;
	/**
	 * Null until a start method returns; until then cancelTask only changes the status.
	 */
	protected ProgressableTask parentTask; 
	protected LCPSyncAPI syncAPI;
	/**
	 * Highest progress[0] forwarded since the last reset; it filters out repeats and backward
	 * steps.
	 */
	protected int oldProgress = 0;
	
	public ParentTaskHolderAbs() {
		this.taskStatus = this.initTaskStatus();
	}

	@Override
	public void startBackupTask(Context context, Object... params) {
		this.context = context;
		this.activityListener = this.getActivtiyListener(params); // 初始化监听器
		oldProgress = 0;
		// Status fields are filled before the task is created, so callbacks from it, even
		// immediate ones, see the right taskType and moduleId.
		taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;// 开始备份
		// 1 marks backup and 2 restore; onFinish copies the value into the bundle as taskTypeKey.
		taskStatus.taskType = 1;
		taskStatus.module = this.getTaskModule();
		taskStatus.moduleId = this.getTaskModuleId();
		// Released only by onFinish, so a task that never finishes keeps the wake lock held.
		WakeLockUtil.acquireWakeLock(context);// 申请不锁屏
		this.parentTask = this.onStartBackupTask(context, params);
		Log.i(TAG, "parentTask:" + parentTask);
	}

	protected abstract String getTaskModule();

	public abstract int getTaskModuleId();

	protected abstract ProgressableTask onStartBackupTask(Context context, Object... params);
	
	protected abstract ProgressableTask onStartRestoreTask(Context context, Object... params);

	@Override
	public void startRestoreTask(Context context, Object... params) {
		this.context = context;
		this.activityListener = this.getActivtiyListener(params);// 初始化监听器
		oldProgress = 0;
		taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;// 开始恢复
		taskStatus.taskType = 2;
		taskStatus.module = this.getTaskModule();
		taskStatus.moduleId = this.getTaskModuleId();
		WakeLockUtil.acquireWakeLock(context);// 申请不锁屏
		this.parentTask = this.onStartRestoreTask(context, params);// 开始执行线程

	}

	protected abstract ProgressListener getActivtiyListener(Object... params);

	/**
	 * Links the task to the current activityListener; transfer progress is forwarded without being
	 * recorded, so registerListener does not replay it.
	 */
	protected ProgressListener progressListener = new ProgressListener() {

		@Override
		public void onTransferProgress(int backupStatus, int[] sizes, Bundle bundle) {
			if (activityListener != null) {
				activityListener.onTransferProgress(backupStatus, sizes, bundle);
			}
		}

		@Override
		public void onProgress(int backupStatus, int[] progress, Bundle bundle) {
			ParentTaskHolderAbs.this.onProgressAction(backupStatus, progress, bundle);
		}

		@Override
		public void onFinish(Bundle bundle) {
			LogUtil.d("########","onFinish....,taskType:"
					+ taskStatus.taskType + ",moduleId:" + taskStatus.moduleId);
			// bundle must be non-null, since keys are added to it.
			bundle.putInt("taskTypeKey", taskStatus.taskType);
			bundle.putInt("taskModIntKey", taskStatus.moduleId);
			// Stored so registerListener can replay the finish to a listener that attaches later.
			taskStatus.bundle = bundle;

			// 1、调用外部注册者
			if (activityListener != null) {
				activityListener.onFinish(bundle);
			}
			// 2、跟踪流程埋点
			ParentTaskHolderAbs.this.trackFinishAction(bundle);
			// 3、跳转任务完成处理流程
			ParentTaskHolderAbs.this.otherFinishAction(bundle);
			WakeLockUtil.releaseWakeLock();
			
		}


	};

	protected void trackFinishAction(Bundle bundle) {
		
	}

	/**
	 * Finishes the task with the given result, posted to the UI thread even from it, so that a
	 * start that fails finishes after its caller has shown the progress dialog.
	 */
	protected void finishOnUiThread(final int result) {
		ThreadUtil.runOnUiThread(0, new Runnable() {
			@Override
			public void run() {
				// onFinish adds taskTypeKey and taskModIntKey to this bundle before passing it on.
				Bundle bundle = new Bundle();
				bundle.putInt("result", result);
				progressListener.onFinish(bundle);
			}
		});
	}

	/**
	 * 进度发生改变事件处理
	 * @param backupStatus
	 * @param progress
	 * @param bundle
	 */
	protected void onProgressAction(int backupStatus, int[] progress, Bundle bundle) {
		// State is stored on every call, even when nothing is forwarded, so a later
		// registerListener replays the latest values.
		taskStatus.bundleStatus = backupStatus;
		taskStatus.progressFactor = progress;
		taskStatus.bundle = bundle;
		// progress must hold at least one element. For example, after 40 was forwarded, a second
		// 40 is dropped, while 41 is forwarded and becomes oldProgress.
		if (activityListener != null && oldProgress < progress[0]) {
			activityListener.onProgress(backupStatus, progress, bundle);
			oldProgress = progress[0];
		}
		taskStatus.taskStatus = TaskStatus.STATUS_PROGRESS;// 正在执行
	}

	/**
	 * 结束备份后的状态处理
	 * @param bundle
	 */
	protected void otherFinishAction(Bundle bundle) {
		if (bundle.getInt("result") == 1) {
		}
		taskStatus.taskStatus = TaskStatus.STATUS_FINISH;// 结束已完成状态
	}

	@Override
	public void cancelTask() {
		// Set before the task is cancelled; a later onFinish from the task overwrites it with
		// STATUS_FINISH.
		taskStatus.taskStatus = TaskStatus.STATUS_CANCEL;
		Log.i(TAG, "parentTask:" + parentTask);
		if(parentTask!=null){
			parentTask.cancel();
		}
		
	}

	@Override
	public void clearTask() {
		// 结束后需要清空
		this.taskStatus = this.initTaskStatus(); 
		oldProgress = 0;
	}

	private TaskStatus initTaskStatus() {
		// Also resets oldProgress, so both the constructor and clearTask start filtering from 0.
		oldProgress = 0;
		TaskStatus taskStatus = new TaskStatus();
		taskStatus.taskStatus = TaskStatus.STATUS_NOT_START;
		return taskStatus;
	}

	@Override
	public void registerListener(ProgressListener listener) {
		// Reset so the replayed or next progress value is forwarded, whatever the previous
		// listener saw.
		oldProgress = 0;
		activityListener = listener;
		// listener must be non-null in these two states; STATUS_CANCEL and STATUS_NOT_START replay
		// nothing.
		if (taskStatus.taskStatus == TaskStatus.STATUS_PROGRESS) { // 正在执行
			activityListener.onProgress(taskStatus.bundleStatus, taskStatus.progressFactor, taskStatus.bundle);
		} else if (taskStatus.taskStatus == TaskStatus.STATUS_FINISH) { // 已完成，取消,失败
			activityListener.onFinish(taskStatus.bundle);
		}

	}

	@Override
	public void unRegisterListener() {
		oldProgress = 0;
		if (activityListener != null) {
			activityListener = null;
		}
	}

	@Override
	public TaskStatus getCurrentStatus() {
		return taskStatus;
	}

	public LCPSyncAPI getCloudSyncAPI() {
		// Uses the context saved by the last start call, so before any start it passes null; each
		// call also overwrites syncAPI.
		syncAPI = LCPSyncAPICloudImpl.getInstance(context);
		return syncAPI;
	}
	public LCPSyncAPI getLocalSyncAPI() {
		syncAPI = LCPSyncAPILocalImpl.getInstance(context);
		return syncAPI;
	}

}
