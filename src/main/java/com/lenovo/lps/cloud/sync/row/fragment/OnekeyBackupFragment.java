/*
 * Backs up selected local data (contact, SMS, dial and app rows) to an SD card through one static
 * SDCardHolder, and shows per-module progress and results in a multi-progress dialog. onCreateView
 * builds the top bar, the dialog and the list, loads installed apps in the background and queries
 * how many backup locations exist. The confirm button collects four checked flags and starts the
 * holder's backup unless another SD, manager or auto task is active. The ProgressListener sends
 * progress and finish callbacks to the UI thread. onResume re-registers that listener and rebuilds
 * the progress or finished view from the holder's status, and onPause unregisters it.
 */
package com.lenovo.lps.cloud.sync.row.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SDCardTaskStatus;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.message.DateFormat;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressView;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppBackupExpandableAdatper;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppExpandableAdatper;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardMulitProgressDialog;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OnekeyBackupFragment extends DialogFragment {
	
	protected View root;
	protected Context context;
	protected SDcardMulitProgressDialog sdcardMultiProgressDialog;
	protected RelativeLayout listLayout;
	protected RelativeLayout progressLoadingLayout;
	protected LinearLayout selectList;
	protected ExpandableListView appList;
	protected LinearLayout bottomLayout;
	protected String[] fileNames;
	protected Button comfirmButton;
	protected TextView newContact;
	protected TextView newDial;
	protected TextView newSMS;
	protected TextView newApp;
	protected OnekeyProgressView onekeyProgressView;
	protected OnekeyFinishedView onekeyFinishedView;
	/**
	 * True only when the location callback reports two or more backup locations; each
	 * dialog-closing path reads it to decide whether to show the top-right button again.
	 */
	private boolean showRightButton = false;
	/**
	 * Set when a task starts and on every progress callback, and cleared in onFinish.
	 */
	private boolean isWorking = false;
	/**
	 * Resolves views against the inflated root, so it only works after onCreateView has set root.
	 */
	private View findViewById(int id){
    	return root.findViewById(id);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.one_key_comfirm_restore_layout, container, false);
		// This context is used later for dialogs, toasts, the app loader and the holder's backup
		// task.
		context = container.getContext();
		initMainTopBar();
		
		// Order matters: the dialog listeners and the location callback use fields set by
		// initMainTopBar and initView. findBackupLocation runs last because its callback touches
		// the top button, sdLocation and appAdatper.
		initMultiProgressDialog();
		initView();
		findBackupLocation(false);
		return root;
	}
	
	//********initMainTopBar************
	protected Button topRightButton;
	protected TextView topTitle;
	
	protected TextView sdLocation;
	protected TextView timeBar;
	protected Button backupButton;
	
    protected void initMainTopBar(){
    	findViewById(R.id.sd_left_btn).setVisibility(View.GONE);
    	topRightButton = (Button)findViewById(R.id.sd_right_btn);
    	topRightButton.setOnClickListener(topBarOnclClickListener);
    	topTitle = (TextView)findViewById(R.id.sd_title);
    }
    private View.OnClickListener topBarOnclClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Debounces taps. A click is ignored while OperationEnableTimer is disabled, and every
			// accepted click disables it again.
			if(!OperationEnableTimer.isEnable())
				return;
			switch (v.getId()) {
			case R.id.sd_right_btn:
				break;
			}
			OperationEnableTimer.disableMuiltyClick();
		}
	};
	protected View topTitleCenterLine;
	protected void initView(){
		long star = System.currentTimeMillis();
		initFileNames();
		timeBar=(TextView) findViewById(R.id.time_bar);
		setTimeBarText();
		topTitleCenterLine = findViewById(R.id.top_center_line);
		sdLocation = (TextView)findViewById(R.id.sd_location);
		backupButton=(Button)findViewById(R.id.backupButton);
		backupButton.setOnClickListener(confirmButtonListener);
		setBottomButtonText();
		listLayout = (RelativeLayout)findViewById(R.id.list_layout);
		bottomLayout = (LinearLayout)findViewById(R.id.retrive_bottom);
		selectList = (LinearLayout)findViewById(R.id.select_list);
		progressLoadingLayout = (RelativeLayout)findViewById(R.id.progress_loading);
		appList = (ExpandableListView)findViewById(R.id.app_list);
		// The list and bottom bar stay hidden and the loading layout stays visible until
		// getAppList's onPostExecute calls showListView.
		listLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		progressLoadingLayout.setVisibility(View.VISIBLE);
		getAppList();
		long end = System.currentTimeMillis();
		Log.d("####","init view time"+(end-star));
	}
	
	protected void initMultiProgressDialog(){
		long star = System.currentTimeMillis();
		// Reuses an existing dialog, so repeated calls (for example from onResume) keep one dialog
		// instance.
		if(sdcardMultiProgressDialog == null)
			sdcardMultiProgressDialog = createMultiProgressDialog(context);
		onekeyFinishedView = (OnekeyFinishedView) sdcardMultiProgressDialog.getContentAfterView();
		onekeyProgressView = (OnekeyProgressView) sdcardMultiProgressDialog.getContentProgressView();
		// On cancel, a dismiss failure is swallowed. If the holder is still in progress, a waiting
		// dialog is shown until the cancel takes effect. doFinishView's cancelled branch or the
		// 5-second timer in onResume dismisses it.
		onekeyProgressView.setOnCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					sdcardMultiProgressDialog.dismiss();
				} catch (Exception e) {
				} finally {
					SDCardTaskStatus status = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
					if (status != null) {
						if (status.taskStatus == TaskStatus.STATUS_PROGRESS) {
							DialogUtil.showProgressDialog(context, null, getString(R.string.click_sync_cancle_watting_tips), null, null, true);
						}
					}
				}
				sdcardHolder.cancelTask();
				appAdatper.updateSDAvailable();
				ReaperUtil.trackUserAction("sdcardBackupCancel", "sdcardBackupSelect");
				if(showRightButton)
					setTopRightButtonVisible(true);
			}
		});
		comfirmButton = (Button)onekeyFinishedView.findViewById(R.id.finished_comfirm_button);
		// Confirm on the finished view closes the dialog, shows the bottom bar again, clears the
		// holder's task and refreshes SD availability in the adapter.
		comfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					sdcardMultiProgressDialog.dismiss();
				} catch (Exception e) {
				}
				if(showRightButton)
					setTopRightButtonVisible(true);
				bottomLayout.setVisibility(View.VISIBLE);
				initBottom();
				sdcardHolder.clearTask();
				appAdatper.updateSDAvailable();
				sdcardMultiProgressDialog.dismiss();
				
			}
		});
		
		newContact = (TextView)onekeyFinishedView.findViewById(R.id.new_contact);
		newDial = (TextView)onekeyFinishedView.findViewById(R.id.new_dial);
		newSMS = (TextView)onekeyFinishedView.findViewById(R.id.new_message);
		newApp = (TextView)onekeyFinishedView.findViewById(R.id.new_app);
		long end = System.currentTimeMillis();
		Log.d("####","init progress dialog time"+(end-star));
	}
	
public SDcardMulitProgressDialog createMultiProgressDialog(Context mContext){
		
		// Assigns the field as well as returning the dialog. The overridden show() sets the window
		// width to WRAP_CONTENT each time the dialog appears.
		return sdcardMultiProgressDialog = new SDcardMulitProgressDialog(mContext){
			@Override
			public void show() {
				super.show();
				 Window w = getWindow(); 
	             WindowManager.LayoutParams ps = w.getAttributes();
	             ps.width =  WindowManager.LayoutParams.WRAP_CONTENT;
	             w.setAttributes(ps);
			}
		};
	}
	
	protected void setTopRightButtonVisible(boolean b){
		topRightButton.setVisibility(b ? View.VISIBLE:View.INVISIBLE);
	}
	
	protected void initBottom(){
		bottomLayout.setVisibility(View.VISIBLE);
	}
	protected void initFileNames(){
		// Four entries, one per module, passed unchanged to startBackupTask.
		fileNames = new String[]{"0","0","0","0"};
	}
	
	protected void setTimeBarText(){
		// Shows the backup_time label followed by the current time, formatted by DateFormat.
		timeBar.setText(getString(R.string.backup_time) + new DateFormat(getActivity()).dateTimeFormat(getTime()));
	}
	
	protected Date getTime(){
		return new Date();
	}
	protected View.OnClickListener confirmButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Without any selection only a toast is shown. Otherwise the four flags are stored in
			// the holder and drive the tracking string, the progress rows and the task.
			if(appAdatper.isItemSelected()){
				boolean[] hasCheckeds = getAdapterChecked();
				sdcardHolder.setChecked(hasCheckeds);
				StringBuilder itemBuilder = new StringBuilder();
				// Only indices 0 to 2 are encoded, as 1, 2 and 3. For example, flags
				// {true,false,true,true} build "1,3,", which is trimmed to "1,3". With only the
				// app flag set the builder stays empty and selectString is "".
				if(hasCheckeds[0])
					itemBuilder.append(1).append(",");
	            if(hasCheckeds[1])
	            	itemBuilder.append(2).append(",");
	            if(hasCheckeds[2])
	            	itemBuilder.append(3).append(",");
	            String selectString;
	            if(itemBuilder.length() > 1){
	            	selectString = itemBuilder.substring(0,itemBuilder.length() - 1);
	            } else {
	            	selectString = "";
	            }
				reaperRecord(selectString);
				// Both views are reset before only the rows of checked modules are made visible
				// again. Operations are then disabled and the task starts.
				onekeyFinishedView.invisibleAll();
				onekeyProgressView.invisibleAll();
				setVisibilityOfProgress(hasCheckeds);
				OperationEnableTimer.disableOperation();
				startTask(null, null);
			} else {
				ToastUtil.showMessage(context, getString(R.string.muti_choose_tip), Toast.LENGTH_LONG);
			}
		}
		
	};
	
	/**
	 * Returns the adapter's flags for indices 0 to 3, the same order setVisibilityOfProgress
	 * reads.
	 */
	private boolean[] getAdapterChecked(){
		return appAdatper.getHasChecked();
	}
	
	private void reaperRecord(String selectString){
		ReaperUtil.trackUserAction("sdcardBackupStart", "sdcardBackupSelect");
		ReaperUtil.setParam(1, "userName", Utility.getUserName(context));
		ReaperUtil.setParam(2, "checkItems", selectString);
		ReaperUtil.trackEvent("PCMSDcard", "SDB", String.valueOf(-1), -1);
	}
	/**
	 * Index 0 controls the contact row, 1 SMS, 2 dial and 3 app. The array must have at least four
	 * entries.
	 */
	protected void setVisibilityOfProgress(boolean[] hasCheckeds){
		if(hasCheckeds[0]){
			onekeyProgressView.visibleContactProgress();
		}
		if(hasCheckeds[1]){
			onekeyProgressView.visibleSMSProgress();
		}
		if(hasCheckeds[2]){
			onekeyProgressView.visibleDialProgress();
		}
		if(hasCheckeds[3]){
			onekeyProgressView.visibleAppProgress();
		}
	}
	
	protected void setBottomButtonText(){
		backupButton.setText(R.string.backup_all);
	}
	
	protected SDcardAppExpandableAdatper appAdatper;
	protected void getAppList(){
		// An empty adapter is set at once, so listeners that call appAdatper work before the
		// background app load finishes.
		List<LocalAppInfo> empty = Collections.emptyList();
		appAdatper = new SDcardAppBackupExpandableAdatper(context, empty);
		new AsyncTask<Void, Void, List<LocalAppInfo>>(){

			@Override
			protected List<LocalAppInfo> doInBackground(Void... params) {
				long star = System.currentTimeMillis();
				// Runs off the UI thread and clears the selection on every loaded app, so nothing
				// starts checked.
				List<LocalAppInfo> appInfos = Devices.loadLocalApp(context, false);
				for(LocalAppInfo appInfo : appInfos){
					appInfo.setSelected(false);
				}
				long end = System.currentTimeMillis();
				Log.d("####","getApplistTime"+(end-star));
				return appInfos;
			}
			@Override
			protected void onPostExecute(List<LocalAppInfo> result) {
				// Replaces the placeholder adapter on the UI thread, then swaps the loading layout
				// for the list.
				appAdatper = new SDcardAppBackupExpandableAdatper(context, result);
				appList.setAdapter(appAdatper);
				showListView();
			}
			
		}.execute();

	}
	protected void showListView(){
		listLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		progressLoadingLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Static, so it is shared by every instance and by the static status checks, and its status
	 * outlives a recreated fragment for onResume to restore.
	 */
	protected static final SDCardHolder sdcardHolder = new SDCardHolder();
	
	protected void startTask(String realm, String lpsust) {
		// Refuses to start while the holder or the current manager task is in progress, or while
		// any auto task holder exists.
		if (isSdcardTaskRunning() || isAutoTaskRunning()) {
			ToastUtil.showMessage(context, getString(R.string.onekey_running_msg));
			return;
		}
		showMultiProgressDialog();
		
		appAdatper.updateSDAvailable();
		
		// Acquired before the task starts and released in the listener's onFinish.
		WakeLockUtil.acquireWakeLock(context);
		
		sdcardHolder.startBackupTask(context, fileNames, appAdatper.getSelectedApp(),
				progressListener);
		 
		try {
			// Warns when the resolved backup root is the internal SD directory. A
			// FileNotFoundException from the lookup is only printed, and the backup still
			// proceeds.
			if(SDCardBackupUtil.getFileRootRetry().getAbsolutePath().equals(ExternalStorage.getInternalSDDirectory()))
				ToastUtil.showMessage(context, getString(R.string.internal_sdcard_warning));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		isWorking = true;
		// Clears the list's check state after the selected apps have already been handed to the
		// holder.
		appAdatper.clearCheckState();
		
	}
	
	/**
	 * True when the holder's status is in progress or the manager's current task is; the two
	 * LogUtil calls only log which case applied.
	 */
	public static boolean isSdcardTaskRunning() {
		SDCardTaskStatus status = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
		if(isManagerTaskRunning())
			LogUtil.d("isManagerTaskRunning....");
		if(status.taskStatus == TaskStatus.STATUS_PROGRESS)
			LogUtil.d("TaskStatus.STATUS_PROGRESS...");
		if(status.taskStatus == TaskStatus.STATUS_PROGRESS||isManagerTaskRunning()){
			return true;
		}
		return false;
	}
	
	public static boolean isAutoTaskRunning(){
		return AutoTaskHoldersManager.getCurrent() != null;
	}
	
	private void showMultiProgressDialog(){
		onekeyProgressView.initTitle(1);
		sdcardMultiProgressDialog.showProgressView();
		// Passes false, so the dialog is not put in custom-dismiss mode.
		showMultiProgressDialog(context, getSDProgressDialogTitle(), false);
	}
	
protected String getSDProgressDialogTitle(){
		
		return context.getString(R.string.one_key_title);
	}
	
	public void showMultiProgressDialog(Context mContext, String title,
			boolean isCustomActionDismiss) {

		if (sdcardMultiProgressDialog == null) {
			
			sdcardMultiProgressDialog = createMultiProgressDialog(mContext);
			
		}

		sdcardMultiProgressDialog.setTitle(title);
		sdcardMultiProgressDialog.setCustomDismissAction(isCustomActionDismiss);
		// If show() throws, the dialog is dismissed instead of propagating the error.
		try {
			sdcardMultiProgressDialog.show();
		} catch (Exception e) {
			sdcardMultiProgressDialog.dismiss();
		}
	}
	/**
	 * False when there is no current manager holder or its status is null; otherwise true only for
	 * STATUS_PROGRESS.
	 */
	private static boolean isManagerTaskRunning() {
		TaskHolder currentTaskHolder = TaskHoldersManager.getCurrent();
		if (currentTaskHolder != null) {
			TaskStatus currentStatus = currentTaskHolder.getCurrentStatus();
			if (currentStatus != null) {
				return currentStatus.taskStatus == TaskStatus.STATUS_PROGRESS;
			}
		}
		return false;
	}
	
	/**
	 * Callbacks may arrive off the UI thread, so view updates are posted through ThreadUtil.
	 * Transfer progress is ignored.
	 */
	private ProgressListener progressListener = new ProgressListener() {
		
		@Override
		public void onTransferProgress(int type, int[] begins,
				Bundle progressBundle) {
		}
		
		@Override
		public void onProgress(int type, final int[] progressFactor,
				Bundle progressBundle) {
			isWorking = true;
			// "moduleKey" picks the progress row, and progressFactor[0] is passed on as that row's
			// progress value.
			final int taskId = progressBundle.getInt("moduleKey");
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeProgress(taskId, progressFactor[0]);
				}

			});

		}
		
		
		@Override
		public void onFinish(final Bundle bundle) {
			
			WakeLockUtil.releaseWakeLock();
			isWorking = false;
			ThreadUtil.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					doFinishView(bundle);
				}
			});
		}
		
	};
	
	/**
	 * A bundle whose "task_iscanceled" is true resets the views and dismisses the waiting dialog.
	 * Any other bundle, including the null passed from onResume, shows the finished view with
	 * per-module results.
	 */
	private void doFinishView(Bundle bundle){
		appAdatper.updateSDAvailable();
		if(bundle != null && bundle.getBoolean("task_iscanceled", false)){
			//when canceled, recover to origin view
			onekeyProgressView.clearProgress();
			onekeyProgressView.invisibleAll();
			onekeyFinishedView.invisibleAll();
			DialogUtil.dismissDialog();
		} else {
			showFinishDialog();
			initTaskResultMessage();
			initFinshBar();
		}
		if(showRightButton)
			setTopRightButtonVisible(true);
	}
	
	public void changeProgress(int taskId, int progress) {
		onekeyProgressView.setProgressing(taskId, progress);
	}
	
	/**
	 * Moves focus to the selection list, and creates the dialog if it is missing before switching
	 * it to the finished view.
	 */
	protected void showFinishDialog(){
		selectList.requestFocus();
		DialogUtil.setDialogTitle(getString(R.string.backup_to_sd_success));
		if(sdcardMultiProgressDialog!=null){
			sdcardMultiProgressDialog.showFinisedView();
		}else{initMultiProgressDialog(); sdcardMultiProgressDialog.showFinisedView();}
	}
	/**
	 * Only checked tasks get a message. Result 0 shows the success text; 7, 110, 8 and 2 each map
	 * to their own message plus the error code; 1 shows the cancel text; any other code shows the
	 * unknown-exception text with the code.
	 */
	protected void initTaskResultMessage(){
		TaskInfo[] taskInfos = sdcardHolder.getTaskList();
		for(TaskInfo taskInfo : taskInfos){
			if(taskInfo.checked){
				TextView taskView = getTaskView(taskInfo.taskType);
				if (taskInfo.result == 0) {
					updateOperationMsg(taskInfo,taskView);
				}else if (taskInfo.result == 7) {
					String errorMsg = getString(R.string.file_not_exist) + ","
							+ getString(R.string.error_code)+taskInfo.result;
					taskView.setText(errorMsg);
				} else if (taskInfo.result == 110) {
					taskView.setText(getString(R.string.no_data_exist1,getString(taskInfo.titleResource)) + "," + getString(R.string.error_code)
							+ taskInfo.result);
				} else if (taskInfo.result == 8) {
					taskView.setText(getString(R.string.file_noexist) + "," + getString(R.string.error_code)
							+ taskInfo.result);
				} else if (taskInfo.result == 2) {
					taskView.setText(getString(R.string.unknown_exception) + "," + getString(R.string.error_code)
							+ taskInfo.result);
				} else if (taskInfo.result == 1) {
					taskView.setText(R.string.photo_finish_dialog_cancel);
				} else {
					taskView.setText(getString(R.string.unknown_exception) + "," + getString(R.string.error_code)
							+ taskInfo.result);
				}
			}
		}
	
	}
	
	/**
	 * Makes visible the finished-view row for each checked task type from 0 to 3; other types are
	 * ignored.
	 */
	protected void initFinshBar(){
		TaskInfo[] taskInfos = sdcardHolder.getTaskList();
		for(TaskInfo taskInfo : taskInfos){
			if(taskInfo.checked){
				switch (taskInfo.taskType) {
				case 0:
					onekeyFinishedView.visibleContactRow();
					break;
				case 1:
					onekeyFinishedView.visibleSMSRow();
					break;
				case 2:
					onekeyFinishedView.visibleDialRow();
					break;
				case 3:
					onekeyFinishedView.visibleAppRow();
					break;
				}
			}
		}
	}
	
	/**
	 * Maps a task type to its result TextView, in the same 0 to 3 order as the finished rows. Any
	 * other type yields null.
	 */
	protected TextView getTaskView(int taskType){
	  TextView taskView = null;
	  switch(taskType){
	  case 0:
		  taskView = newContact;
		  break;
	  case 1:
		  taskView = newSMS;
		  break;
	  case 2:
		  taskView = newDial;
		  break;
	  case 3:
		  taskView = newApp;
		  break;
	  }
	  return taskView;
	}
	
	/**
	 * Builds the success text from the module title and countOfAdd. For type 0 with local merges
	 * it appends the merge text and then drops the last character of the combined string.
	 */
	protected void updateOperationMsg(TaskInfo taskInfo, TextView taskView) {
		String text = getString(R.string.backup_info_in_sdcard, getString(taskInfo.titleResource),
				taskInfo.countOfAdd);
		if(taskInfo.taskType == 0 && taskInfo.countOfLocalMerge > 0){
			text = text +","+ getString(R.string.tip_auto_backup_contact_success_desc_local_merge, taskInfo.countOfLocalMerge);
			text = text.substring(0, text.length() - 1);
		}
		taskView.setText(text);
	}
	
    /**
     * Static, so the chosen SD card name survives a recreated fragment and onResume can restore
     * the location label.
     */
    protected static String sdCardName;
    @Override
	public void onResume() {
		super.onResume();
		if(!TextUtils.isEmpty(sdCardName)){
			sdLocation.setText(getString(R.string.sdcard_backup_location)+":"+sdCardName);
		}
		SDCardTaskStatus status = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
		boolean bSdcardTaskRunning = isSdcardTaskRunning();
		// Three cases: an in-progress task of op type 1 rebuilds the progress dialog; a finished
		// task of op type 1 shows the results; otherwise any open dialog is closed and failures
		// are ignored.
		if(bSdcardTaskRunning && isSelfTask()){
			initMultiProgressDialog();
			showMultiProgressDialog();
			onekeyProgressView.invisibleAll();
			resumeTaskStatus(status);
		}else if(isSdcardTaskFinish() && isSelfTask()){
			doFinishView(null);
		}else{
			try {
				sdcardMultiProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
			
		// Registered on every resume and unregistered in onPause, so paused screens get no
		// callbacks and rebuild their state from the holder's status here.
		sdcardHolder.registerListener(progressListener);
		// Five seconds after resuming, any DialogUtil dialog, such as the cancel-waiting dialog,
		// is dismissed.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				DialogUtil.dismissDialog();
			}
		}, 5000);
	}
    /**
     * Only holder op type 1 counts as this screen's task; any other type leaves the dialog closed
     * on resume.
     */
    protected boolean isSelfTask() {
		int optType = sdcardHolder.getOpType();
    	return optType == 1 ;
	}
	
	/**
	 * Only an in-progress status is restored: it makes the checked rows visible from the holder's
	 * task list, then replays each module's saved "taskProgress" value.
	 */
	private void resumeTaskStatus(SDCardTaskStatus status){
		if(status.taskStatus == TaskStatus.STATUS_PROGRESS){
			if(appAdatper!=null){
				boolean[] hasChecked = getHolderChecked();
				setVisibilityOfProgress(hasChecked);
			}
			for(Map.Entry<Integer, Bundle> entry : status.taskIdentifiersProgress.entrySet()){
				changeProgress(entry.getKey(), entry.getValue().getInt("taskProgress"));
			}
		}
	}
    public static boolean isSdcardTaskFinish() {
		SDCardTaskStatus status = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
		if(status.taskStatus == TaskStatus.STATUS_FINISH){
			return true;
		}
		return false;
	}
    /**
     * Expects the holder's task list in module order with at most four entries; with fewer entries
     * the remaining flags stay false.
     */
    private boolean[] getHolderChecked(){
    	boolean[] hasChecked = new boolean[4];
    	int i =0;
    	TaskInfo[] taskInfos = sdcardHolder.getTaskList();
    	for(TaskInfo info : taskInfos){
    		hasChecked[i++] = info.checked;
    	}
    	return hasChecked;
    }
	@Override
	public void onPause() {
		super.onPause();
		sdcardHolder.unRegisterListener();
	}
	
/**
 * The callback hides the location selector when fewer than two locations are found, and otherwise
 * shows it and remembers a non-empty card name. A null count changes nothing.
 */
private void findBackupLocation(boolean reSelect){
    	
    	long start = System.currentTimeMillis();  
    	BackupLocationHelper locationHelper = new BackupLocationHelper(context,true,new BackupLocationHelper.BackupLocationChangeListener() {
			
			@Override
			public void onChange(Integer locationCount,String sdName) {
				if(locationCount != null){
					if(locationCount.intValue() < 2){
						setTopRightButtonVisible(false);
						setSDLocationVisible(false);
						showRightButton = false;
					}else{
						setTopRightButtonVisible(true);
						setSDLocationVisible(true);
						if(!TextUtils.isEmpty(sdName)){
				    		sdCardName = sdName;
				    		sdLocation.setText(getString(R.string.sdcard_backup_location)+":"+sdName);
				    	}
						showRightButton = true;
					}	
					appAdatper.updateSDAvailable();
				}
			}
		});
    	locationHelper.findBackupLocation(context, reSelect);
    	long end = System.currentTimeMillis();
    	Log.d("####","findBackupLocation"+(end-start));
    }
	
	
	/**
	 * The center line and the location label are shown or hidden together.
	 */
	protected void setSDLocationVisible(boolean b){
		topTitleCenterLine.setVisibility(b ? View.VISIBLE : View.GONE);
		sdLocation.setVisibility(b ? View.VISIBLE : View.GONE);
	}
	
}
