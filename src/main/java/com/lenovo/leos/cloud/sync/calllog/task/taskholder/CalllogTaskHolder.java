/*
 * Runs call log backup and restore through the cloud sync API and relays the SDK's progress and
 * finish callbacks to the activity's listener. Starting a task records a user-action event,
 * fetches the sync API, registers sdkProgressListener for the matching task ID and launches the
 * run. On finish the result bundle is completed, stored on taskStatus and passed on before
 * tracking and wake lock release. Cancel and tracking branch on taskStatus.taskType, where 1
 * selects backup.
 */
package com.lenovo.leos.cloud.sync.calllog.task.taskholder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;

public class CalllogTaskHolder extends SimpleTaskHolder{
	/**
	 * Adapts SDK callbacks to the holder; sub-progress and start events are ignored.
	 */
	ProgressListener sdkProgressListener = new ProgressListener() {

		@Override
		public void onSubProgress(long current, long subMax, Bundle data) {
			
		}

		@Override
		public void onStart(Bundle data) {
			
		}

		@Override
		public void onProgress(long current, long max, Bundle data) {
			// Progress becomes a three-slot array with the middle slot zero, for example current 5
			// of max 20 gives {5, 0, 20} with first argument 0; both longs are narrowed to int.
			onProgressAction(0, new int[] {(int) current, 0, (int) max},data);
		}

		@Override
		public void onFinish(Bundle data) {
			Log.d("########","onFinish...."+",taskType:"+taskStatus.taskType+",moduleId:"+taskStatus.moduleId);
			// Tags the bundle with the task type and module id so receivers can tell which run
			// finished.
			data.putInt("taskTypeKey", taskStatus.taskType);
			data.putInt("taskModIntKey", taskStatus.moduleId);
			
			// Missing keys read as 0, so after this block "flow", "realFlow", "countOfAdd" and
			// "countOfUpdate" are always present; the raw "real_flow" value is copied under both
			// flow keys.
			Long real_flow = data.getLong("real_flow");
			Integer countOfAdd = data.getInt("countOfAdd");
			Integer countOfUpdate = data.getInt("countOfUpdate");
			data.putLong("flow", real_flow);
			data.putLong("realFlow",real_flow);
			data.putInt("countOfAdd", countOfAdd);
			data.putInt("countOfUpdate", countOfUpdate);
			
			taskStatus.bundle = data;
			
			// No activity may be attached, so the listener is optional.
			if(activityListener != null)
				activityListener.onFinish(data);
			
			trackFinishAction(data);
			otherFinishAction(data);
			// Released last, after tracking and the other finish steps have run.
			WakeLockUtil.releaseWakeLock();
		}
	};

	@Override
	protected String getTaskModule() {
		return "calllog";
	}

	@Override
	public int getTaskModuleId() {
		return 2;
	}

	@Override
	protected ProgressableTask onStartBackupTask(Context context,
			Object... params) {
		ReaperUtil.trackUserAction("calllogBackupBtn", "calllogMain");
		syncAPI = getCloudSyncAPI();
		try {
			// The listener is registered before backup() so that callbacks from the start of the
			// run reach it. Errors are printed, not thrown, and finish the task with result 2; the
			// result is always null. Progress arrives through sdkProgressListener.
			syncAPI.setProgressListenter(TaskID.BackupTaskID.CALLLOG, sdkProgressListener);
			syncAPI.backup(TaskID.BackupTaskID.CALLLOG);
		} catch (Exception e) {
			e.printStackTrace();
			finishOnUiThread(2);
		}
		return null;
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context,
			Object... params) {
		ReaperUtil.trackUserAction("calllogRestoreBtn", "calllogMain");
		syncAPI = getCloudSyncAPI();
		try {
			// Same sequence as backup, with the restore task ID.
			syncAPI.setProgressListenter(TaskID.RestoreTaskID.CALLLOG, sdkProgressListener);
			syncAPI.restore(TaskID.RestoreTaskID.CALLLOG);
		} catch (Exception e) {
			e.printStackTrace();
			finishOnUiThread(2);
		}
		return null;
	}

	@Override
	protected com.lenovo.leos.cloud.sync.common.task.ProgressListener getActivtiyListener(Object... params) {
		// params[0] must be the activity's listener; an empty array or another type throws.
		return (com.lenovo.leos.cloud.sync.common.task.ProgressListener) params[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		// Any type other than 1 is tracked as a restore.
		if(taskStatus.taskType == 1)
			ReaperUtil.trackUserAction("calllogBackupCancel", "calllogMain");
		else ReaperUtil.trackUserAction("calllogRestoreCancel", "calllogMain");
	}

	@Override
	protected void trackTaskFinishAction() {
		if(taskStatus.taskType == 1)
			ReaperUtil.trackUserAction("calllogBackupFinish", "calllogMain");
		else ReaperUtil.trackUserAction("calllogRestoreFinish", "calllogMain");
	}
	
	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadCalllogData();
	}

	
	@Override
	public void cancelTask() {
		super.cancelTask();
		// syncAPI stays null until a task has started; types other than 1 or 2 send no cancel to
		// the SDK.
		if (syncAPI != null){
			if (taskStatus.taskType == 1) {
				syncAPI.cancel(TaskID.BackupTaskID.CALLLOG);
			} else if (taskStatus.taskType == 2) {
				syncAPI.cancel(TaskID.RestoreTaskID.CALLLOG);
			}
		}
	}
}
