/*
 * Runs SMS backup and restore through the cloud sync API for the shared task holder framework.
 * Starting a task first installs a ProblemResolver that answers the API's questions about what to
 * process. The resolver is chosen by the task type in params[1] and fed the payload in params[2].
 * Backup or restore then starts with sdkProgressListener attached. That listener turns the API's
 * progress and finish events into the framework's progress calls and finish bundle, while the
 * cancel, finish and reload hooks report under the sms module.
 */
package com.lenovo.leos.cloud.sync.smsv2.task.taskholder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmsV2TaskHolder extends SimpleTaskHolder {

	/**
	 * Task types read from params[1]. The conversation type carries a conversation payload in
	 * params[2], and the other two carry an SmsChooseResult.
	 */
	public static final int SMSV2_CONVERSION_TASK = 1;
	public static final int SMSV2_SELECT_TIME_TASK = 2;
	public static final int SMSV2_SEARCH_KEYWORD_TASK = 3;

	@Override
	protected ProgressableTask onStartBackupTask(Context context,
			Object... params) {
		backupByLCPSyncAPI(TaskID.BackupTaskID.SMS, params);
		// Null is returned because progress and completion come through sdkProgressListener, not a
		// ProgressableTask.
		return null;
	}

	private void backupByLCPSyncAPI(TaskID taskId, Object... params) {
		// The resolver is installed before the start call, so it is already in place when the task
		// runs.
		setSyncAPIProblemResolver(taskId, params);
		startSyncAPI(taskId);
	}

	private void setSyncAPIProblemResolver(final TaskID taskId,
			final Object[] params) {
		// params[0] holds the activity listener. An unknown type installs no resolver, but the
		// task still starts.
		int taskType = (Integer) params[1];
		switch (taskType) {
		case SmsV2TaskHolder.SMSV2_CONVERSION_TASK:
			setContactProblemResolver(taskId, params);
			break;
		case SmsV2TaskHolder.SMSV2_SELECT_TIME_TASK:
		case SmsV2TaskHolder.SMSV2_SEARCH_KEYWORD_TASK:
			setSmsItemListProblemResolver(taskId, params);
			break;
		default:
			break;
		}
	}

	/**
	 * 该方法用来设置按比选择和按关键字搜索的类型的问题解决器
	 * 
	 * @param taskId
	 * @param params
	 */
	private void setSmsItemListProblemResolver(final TaskID taskId,
			final Object[] params) {
		final SmsChooseResult smsChooser = (SmsChooseResult) params[2];
		// With no keyword and no time window, the scope is every message. If select-all is also
		// on, only the unticked messages are sent, as ids to exclude; otherwise the whole
		// SmsChooseResult is handed over.
		boolean isEmptyKeyword = TextUtils.isEmpty(smsChooser.getKeyword())
				&& smsChooser.getStartTime() == null
				&& smsChooser.getEndTime() == null;
		if (isEmptyKeyword && smsChooser.isSelectedAll()) {
			setSelectAllAndExcludeSmsIds(taskId, smsChooser);
		} else {
			setSmsItemList(taskId, smsChooser);
		}
	}

	private void setSmsItemList(final TaskID taskId,
			final SmsChooseResult smsChooser) {
		getCloudSyncAPI().setProblemResolver(taskId, new ProblemResolver() {

			@Override
			public Object resolve(String problemName,
					Map<String, Object> problmenContext) {
				if ("PROBLEM_GET_SMS_OPERATE_TYPE".equals(problemName)) {
					// 2: backup operation, 4: restore operation
					return (taskId instanceof TaskID.BackupTaskID) ? Integer.valueOf(2)
							: Integer.valueOf(4);
				} else if ("PROBLEM_GET_SMS_CHOOSE_RESULT"
						.equals(problemName)) {
					return smsChooser;
				}
				return null;
			}
		});
	}

	private void setSelectAllAndExcludeSmsIds(final TaskID taskId,
			final SmsChooseResult smsChooser) {
		getCloudSyncAPI().setProblemResolver(taskId, new ProblemResolver() {

			@Override
			public Object resolve(String problemName,
					Map<String, Object> problmenContext) {

				// Any other question gets null.
				if (smsChooser.isSelectedAll()
						&& "PROBLEM_GET_SMS_EXCLUDE_IDS"
								.equals(problemName)) {
					return getSmsIds(smsChooser.getSmsList());
				}
				return null;
			}

			private List<Integer> getSmsIds(List<Sms> smsList) {
				List<Integer> smsIds = new ArrayList<Integer>();
				for (Sms smsItem : smsList) {
					// The API receives only ids, taken from each excluded Sms.
					smsIds.add(Integer.valueOf(smsItem.getId()));
				}
				return smsIds;
			}
		});
	}

	private void setContactProblemResolver(final TaskID taskId,
			final Object[] params) {
		getCloudSyncAPI().setProblemResolver(taskId, new ProblemResolver() {

			@Override
			public Object resolve(String problemName,
					Map<String, Object> problmenContext) {
				if ("PROBLEM_GET_SMS_CONVERSATION".equals(problemName)) {
					// The params[2] payload is passed through unchanged.
					return params[2];
				}
				return null;
			}
		});
	}

	private void startSyncAPI(TaskID taskId) {
		LCPSyncAPI syncAPI = getCloudSyncAPI();
		try {
			// The progress listener is registered under the SMS id for the matching direction
			// before the call starts; any exception from the API ends the task on the UI thread.
			if (taskId instanceof TaskID.BackupTaskID) {
				syncAPI.setProgressListenter(TaskID.BackupTaskID.SMS,
						sdkProgressListener);
				syncAPI.backup((TaskID.BackupTaskID) taskId);
			} else {
				syncAPI.setProgressListenter(TaskID.RestoreTaskID.SMS,
						sdkProgressListener);
				syncAPI.restore((TaskID.RestoreTaskID) taskId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 2 is a failure other than the network.
			finishOnUiThread(2);
		}
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context,
			Object... params) {
		backupByLCPSyncAPI(TaskID.RestoreTaskID.SMS, params);
		return null;
	}

	@Override
	protected com.lenovo.leos.cloud.sync.common.task.ProgressListener getActivtiyListener(Object... params) {
		// The caller supplies the UI listener as params[0].
		return (com.lenovo.leos.cloud.sync.common.task.ProgressListener) params[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		// taskType 1 is tracked as backup, and any other value is tracked as restore.
		if (taskStatus.taskType == 1) {
			ReaperUtil.trackUserAction(
					"smsBackupCancel",
					"smsBackupSelect");
		} else {
			ReaperUtil
					.trackUserAction(
							"smsRestoreCancel",
							"smsRestoreSelect");
		}
	}

	@Override
	protected void trackTaskFinishAction() {
		if (taskStatus.taskType == 1) {
			ReaperUtil.trackUserAction(
					"smsBackupFinish",
					"smsBackupSelect");
		} else {
			ReaperUtil.trackUserAction(
					"smsRestoreFinish",
					"smsRestoreSelect");
		}
	}

	@Override
	protected String getTaskModule() {
		return "sms";
	}

	@Override
	public int getTaskModuleId() {
		return 1;
	}

	@Override
	public void cancelTask() {
		super.cancelTask();
		// Besides the framework's own cancel, the sync API is told to cancel its current run.
		LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
		syncAPI.cancel();
	}

	ProgressListener sdkProgressListener = new ProgressListener() {
		@Override
		public void onStart(Bundle result) {
		}

		@Override
		public void onProgress(long current, long total, Bundle result) {
			// Current and total go into slots 0 and 2 of the array, with slot 1 set to zero; both
			// values are narrowed from long to int.
			onProgressAction(0, new int[] { (int) current, 0, (int) total },
					result);
		}

		@Override
		public void onSubProgress(long current, long total, Bundle result) {
		}

		@Override
		public void onFinish(Bundle result) {
			Log.d("########", "onFinish....,taskType:" + taskStatus.taskType
					+ ",moduleId:" + taskStatus.moduleId);
			// The bundle is tagged with the task type and module. real_flow is copied to the flow
			// and realFlow keys, and the counts are written back under their own keys; Bundle
			// getters return 0 for missing keys, so absent values become explicit zeros.
			result.putInt("taskTypeKey", taskStatus.taskType);
			result.putInt("taskModIntKey", taskStatus.moduleId);
			Long real_flow = result.getLong("real_flow");
			Integer countOfAdd = result
					.getInt("countOfAdd");
			Integer countOfUpdate = result
					.getInt("countOfUpdate");
			Integer countOfDel = result.getInt("countOfDel");
			result.putLong("flow", real_flow);
			result.putLong("realFlow", real_flow);
			result.putInt("countOfAdd",
					countOfAdd);
			result.putInt("countOfUpdate",
					countOfUpdate);
			result.putInt("countOfDel", countOfDel);
			// The bundle is kept on taskStatus and also passed to the activity listener when one
			// is attached. Tracking and the other finish work follow, and the wake lock is
			// released last.
			taskStatus.bundle = result;
			if (activityListener != null) {
				activityListener.onFinish(result);
			}
			trackFinishAction(result);
			otherFinishAction(result);
			WakeLockUtil.releaseWakeLock();
		}
	};

	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadSmsData();
	}
}
