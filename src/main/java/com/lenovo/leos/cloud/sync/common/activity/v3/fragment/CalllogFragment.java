/*
 * Call-log page of the home screen. A tap on the sync view starts a backup, and the right-hand
 * button starts a restore. Both go through the inherited login check and TaskHoldersManager, using
 * the shared progressListener. The state field chosen at that point decides which progress texts
 * getStatusDiscription returns. A finished task reloads the call-log statistics, which
 * onRefreshNumber shows as the local and cloud counts.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Locale;
import java.util.Map;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

/**
 * 
 * 通话记录备份恢复fragment;
 *
 */
public class CalllogFragment extends SimpleHomeFragment {

	/**
	 * Built by initListeners from onCreateView and set as the right-button handler, so it is null
	 * until the view is created.
	 */
	private View.OnClickListener syncButtonRestoreClickListener;

	/**
	 * 初始化事件；
	 */
	private void initListeners() {
		syncButtonRestoreClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs only while OperationEnableTimer reports enabled, and disables it before the
				// asynchronous login check begins.
				if (OperationEnableTimer.isEnable()) {
					OperationEnableTimer.disableOperation();
					checkLoginState(new CheckLoginStateListener() {
						@Override
						public void onSuccess() {
							// 1: restore
							state = STATE_RESTORE;
							// state must be set before onTaskStart and the task start, because
							// getStatusDiscription reads it to pick the restore texts for every
							// progress update.
							onTaskStart();
							ReaperUtil.trackUserAction("calllogRestoreBtn", "calllogMain");
							// Configures the task holder with the restore type and the call-log
							// module, then starts it with the shared listener and the application
							// context.
							TaskHoldersManager.init(TaskManager.TASK_TYPE_RESTORE, TaskManager.TASK_MOD_INT_CALLLOG);
							TaskHoldersManager.start(getAppContext(), progressListener);
						}
					}, true);
				}
			}

		};
	}

	@Override
	protected int getTitleRes() {
		return R.string.head_calllog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewGroup = super.onCreateView(inflater, container,
				savedInstanceState);
		this.initListeners();
		syncView.setSyncTipVisible(true);
		syncView.setSyncTitle(R.drawable.main_sync_view_title_calllog, true);
		setOnRightButtonClickListener(syncButtonRestoreClickListener);
		// A default language code containing "en" gets the generic recovery label; every other
		// locale gets the call-log-specific label.
		if (Locale.getDefault().getLanguage().contains("en")) {
			changeRightButton(R.string.action_recovery);
		} else  {
			changeRightButton(R.string.regain_calllog);
		}
		return viewGroup;
	}

	/**
	 * 数据刷新时进行的UI刷新；
	 * 
	 * @param statisticsData
	 *            数据；
	 */
	@Override
	protected void onRefreshNumber(Map<String, String> statisticsData) {
		// A key missing from the map yields null, which is passed unchanged to the setter.
		setLocalNumber(statisticsData.get("CALLLOG_LOCAL"));
		setCloudNumber(statisticsData.get("CALLLOG_REMOTE"));
	}

	private Context getAppContext() {
		Activity activity = getActivity();
		// Returns null once the fragment is no longer attached to an activity.
		return activity == null ? null : activity.getApplicationContext();
	}

	@Override
	protected void onStartChooseBackup(int rquestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onStartChooseRestore(int rquestCode, int resultCode, Intent data) {
		// do nothing
	}

	@Override
	protected void syncViewClicked() {
		// Same timer gate and login flow as the restore button, but it sets the backup state and
		// the backup task type.
		if (OperationEnableTimer.isEnable()) {
			OperationEnableTimer.disableOperation();
			checkLoginState(new CheckLoginStateListener() {
				@Override
				public void onSuccess() {
					// 0: backup
					state = STATE_BACKUP;
					onTaskStart();
					ReaperUtil.trackUserAction("calllogBackupBtn", "calllogMain");
					TaskHoldersManager.init(TaskManager.TASK_TYPE_BACKUP, TaskManager.TASK_MOD_INT_CALLLOG);
					TaskHoldersManager.start(getAppContext(), progressListener);
				}
			}, true);
		}

	}

	@Override
	public void onTaskFinish(Bundle bundle) {
		// Ignores null bundles and results that arrive after the fragment was removed; super
		// repeats the same check before it fills the result view.
		if(bundle!=null&&isAdded()){
			super.onTaskFinish(bundle);
			// Reloads the call-log statistics once the result has been shown.
			StatisticsInfoDataSource.getInstance(getActivity()).reloadCalllogData();
		}
	}

	@Override
	protected int getPagePosition() {
		return MenuFragment.POSITION_CALLLOG;
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources res = mContext.getResources();
		// Any state other than STATE_BACKUP uses the restore texts. Codes 51 and 52 share the
		// check text, and 55 and 56 share the in-progress text; for example, 54 during a backup
		// yields the backup gzip string.
		if(state==STATE_BACKUP){
			switch(progressStatus){
				case 51:
				case 52:
					return res.getString(R.string.progress_calllog_backup_check);
				case 53:
					return res.getString(R.string.progress_calllog_backup_encrpty);
				case 54:
					return res.getString(R.string.progress_calllog_backup_gzip);

				case 55:
				case 56:
					return res.getString(R.string.progress_calllog_backup_doing);
			}
		}else{
			switch(progressStatus){
				case 51:
				case 52:
					return res.getString(R.string.progress_calllog_restore_check);
				case 53:
					return res.getString(R.string.progress_calllog_restore_encrpty);
				case 54:
					return res.getString(R.string.progress_calllog_restore_gzip);

				case 55:
				case 56:
					return res.getString(R.string.progress_calllog_restore_doing);
			}
		}
		// Any other code returns an empty string, which SimpleProgressListener treats as leaving
		// the current progress text unchanged.
		return "";
	}

}
