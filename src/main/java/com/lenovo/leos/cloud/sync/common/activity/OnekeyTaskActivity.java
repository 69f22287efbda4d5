/*
 * Drives a one-key screen that copies selected data groups to or from SD card storage. Subclasses
 * supply the operation type (1 runs a backup through startBackupTask, 2 a restore), the file
 * names, the item list and the result text. initView loads the selection list, and the confirm
 * button records the checked groups and calls startTask, which hands the work to a static
 * SDCardHolder shared by every instance. Progress and finish callbacks from the holder are posted
 * to the UI thread to drive a multi-progress dialog that moves from a progress view to a finished
 * view. onResume re-registers the listener and rebuilds the dialog from the holder's status, and
 * onPause unregisters it.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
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
import com.lenovo.leos.cloud.sync.common.view.SDcardAppExpandableAdatper;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardMulitProgressDialog;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Map;

/**
 * Subclasses implement the abstract hooks. getOperationType is read once in onCreate and the
 * stored value is used elsewhere, except initTaskResultMessage, which calls it again.
 */
public abstract class OnekeyTaskActivity extends SingleTaskActivity {
    protected OnekeyProgressView onekeyProgressView;
    protected OnekeyFinishedView onekeyFinishedView;
    protected SDcardMulitProgressDialog sdcardMultiProgressDialog;
    /**
     * Static, so the running task, its status and its task list outlive any single activity
     * instance; clearTask and cancelTask calls here affect every screen that shares it.
     */
    protected static final SDCardHolder sdcardHolder = new SDCardHolder();

    protected Button backupButton;
    protected String[] fileNames;
    /**
     * 1 selects backup and 2 restore; set once from getOperationType in onCreate. Other values
     * fall through to the restore branch in onCreate and startTask, and get no tracking or dialog
     * title.
     */
    private int operationType;
    protected Button comfirmButton;
    protected Button topLeftButton;
    protected Button topRightButton;
    protected TextView timeBar;
    protected RelativeLayout listLayout;
    protected LinearLayout bottomLayout;
    protected LinearLayout selectList;
    protected RelativeLayout progressLoadingLayout;
    protected SDcardAppExpandableAdatper appAdatper;
    protected ExpandableListView appList;
    /**
     * True from the start of a task until onFinish; while set, the back key and onBackPressed are
     * ignored. It is written from listener callbacks as well as from the UI thread.
     */
    private boolean isWorking = false;
    /**
     * Last created instance; used as the context for the dialog and toasts.
     */
    protected static Context mContext;
    protected TextView newContact;
    protected TextView newDial;
    protected TextView newSMS;
    protected TextView newApp;
    protected TextView sdLocation;
    /**
     * Static, so the chosen backup location is kept across instances and reapplied in onResume.
     */
    protected static String sdCardName;
    /**
     * Result of the last location lookup; the cancel, confirm and finish paths show the top-right
     * button again only when this is true.
     */
    private boolean showRightButton = false;
    protected TextView topTitle;
    protected View topTitleCenterLine;

    private View.OnClickListener topBarOnclClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are handled only while OperationEnableTimer allows it; afterwards
            // disableMuiltyClick blocks rapid repeat taps.
            if(OperationEnableTimer.isEnable()){
                if (v.getId() == topLeftButton.getId()) {
                    clickBack();
                } else if (v.getId() == topRightButton.getId()) {
                    // choice backup place
                    findBackupLocation(true);
                }
                OperationEnableTimer.disableMuiltyClick();
            }
            
        }

    };

    /**
     * Asks BackupLocationHelper for the available backup roots; userSelect is true from the
     * top-right button and false from the automatic lookup in onCreate. The listener hides the
     * location switch and label when fewer than two paths exist (e.g. pathCount 1) and shows them
     * for 2 or more, storing a non-empty path in sdCardName. The elapsed time is logged.
     */
    private void findBackupLocation(boolean userSelect) {
    	long s = System.currentTimeMillis();
    	BackupLocationHelper bh =new BackupLocationHelper(this,true,new BackupLocationHelper.BackupLocationChangeListener() {
			@Override
			public void onChange(Integer pathCount,String path) {

                // A null count leaves the top bar, the flag and the adapter untouched.
                if(pathCount != null) {
                    if(pathCount < 2) {
                        setTopRightButtonVisible(false);
                        setSDLocationVisible(false);
                        showRightButton = false;
                    } else {
                        setTopRightButtonVisible(true);
                        setSDLocationVisible(true);
                        if(!TextUtils.isEmpty(path)) {
                        	sdCardName = path;
                        	sdLocation.setText(getString(R.string.sdcard_backup_location) + ":" + path);
                        }
                        showRightButton = true;
                    }
                    // Lets the list adapter re-check storage availability after the location
                    // result arrives.
                    appAdatper.updateSDAvailable();
                }

			}
		});
    	bh.findBackupLocation(this, userSelect);
    	long end = System.currentTimeMillis();
    	Log.d("####","findBackupLocation"+(end-s));
    }
    
    @Override
    public void onBackPressed() {
        // While a task is running the back press is swallowed entirely; otherwise the shared
        // holder is cleared before leaving.
        if (!isWorking) {
            sdcardHolder.clearTask();
            appAdatper.updateSDAvailable();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the init calls, which look up views by id.
        setContentView(R.layout.one_key_comfirm_restore_layout);
        operationType = getOperationType();
        // Must be assigned before initMultiProgressDialog, which builds the dialog with this
        // context.
        mContext = this;
        initMainTopBar();
        initMultiProgressDialog();
        initView();

        // Only backups look up a location, and they do it after initView so sdLocation and
        // topTitleCenterLine are already bound; restores keep the location controls as laid out.
        if (operationType == 1) {
            setActivityName("sdcardBackupSelect");
            findBackupLocation(false);
        } else {
            setActivityName("sdcardRestoreSelect");
        }
    }

    /**
     * Rebuilds the progress view for a task still at status 1. It shows one bar per group checked
     * in the holder's task list, then replays each saved value from taskIdentifiersProgress, keyed
     * by the same module id that onProgress passes to changeProgress. Other statuses change
     * nothing.
     */
    private void resumeTaskStatus(SDCardTaskStatus sdcardStatus) {
        if (sdcardStatus.taskStatus == 1) {
            if (appAdatper != null) {
                boolean[] hasChecked = getHolderChecked();
                setVisibilityOfProgress(hasChecked);
            }
            for (Map.Entry<Integer, Bundle> progresses : sdcardStatus.taskIdentifiersProgress.entrySet()) {
                Bundle progress = progresses.getValue();
                changeProgress(progresses.getKey(), progress.getInt("taskProgress"));
            }
        }
    }

    /**
     * Reports busy if either the shared SD holder's status is 1 or the current TaskHoldersManager
     * holder reports status 1; each source is logged separately. It casts the holder status to
     * SDCardTaskStatus.
     */
    public static boolean isSdcardTaskRunning() {
        SDCardTaskStatus sdcardStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        boolean isSdcardRunning = sdcardStatus.taskStatus == 1;
        boolean isManagerRunning = isManagerTaskRunning();
        if(isManagerRunning){
            LogUtil.d("isManagerTaskRunning....");
        }
        if(isSdcardRunning){
            LogUtil.d("TaskStatus.STATUS_PROGRESS...");
        }
        return isSdcardRunning || isManagerRunning;
    }
    /**
     * A missing holder or a null status counts as not running.
     */
    private static boolean isManagerTaskRunning() {
        TaskHolder tHolder = TaskHoldersManager.getCurrent();
        if (tHolder != null) {
            TaskStatus status = tHolder.getCurrentStatus();
            if (status != null) {
                return status.taskStatus == 1;
            }
        }
        return false;
    }
    /**
     * Any current auto task holder counts as running, whatever its status.
     */
    public static boolean isAutoTaskRunning() {
        return AutoTaskHoldersManager.getCurrent() != null;
    }

    /**
     * Status 2 is treated as finished; onResume uses this to show the result view again.
     */
    public static boolean isSdcardTaskFinish() {
        SDCardTaskStatus sdcardStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        return sdcardStatus.taskStatus == 2;
    }

    // activity resume
    @Override
    protected void onResume() {
        super.onResume();
        // Restores the location label from the static name, which may have been chosen in another
        // instance.
        if (!TextUtils.isEmpty(sdCardName)) {
            sdLocation.setText(getString(R.string.sdcard_backup_location) + ":" + sdCardName);
        }
        SDCardTaskStatus sdcardStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        boolean bSdcardTaskRunning = isSdcardTaskRunning();
        // Three cases. A running own task reopens the progress dialog and replays saved progress.
        // A finished one shows the result view with null params, so it is handled as not canceled.
        // Otherwise any leftover dialog is closed, ignoring errors from dismissing.
        if (bSdcardTaskRunning && isSelfTask()) {
            initMultiProgressDialog();
            showMultiProgressDialog();
            onekeyProgressView.invisibleAll();
            resumeTaskStatus(sdcardStatus);
        } else if (isSdcardTaskFinish() && isSelfTask()) {
            doFinishView(null);
        } else {
            try {
                sdcardMultiProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // Registered on every resume and removed in onPause, so callbacks reach only a visible
        // screen; after a pause, resumeTaskStatus reads progress from the holder's status instead.
        sdcardHolder.registerListener(progressListener);
        
    }

    /**
     * Subclasses can return false so a task started elsewhere is not shown in this screen's
     * dialog.
     */
    protected boolean isSelfTask() {
        return true;
    }

    // activity pause
    @Override
    protected void onPause() {
        super.onPause();
        sdcardHolder.unRegisterListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unless a task is working, the back key finishes and clears the task through clickBack,
        // then still passes the event on.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isWorking) {
            clickBack();
        }
        return super.onKeyDown(keyCode, event);
    };

    /**
     * Closes the screen and clears the shared task; used by the top-left button and by the back
     * key when idle.
     */
    public void clickBack() {
        finish();
        sdcardHolder.clearTask();
    }

    /**
     * Receives holder callbacks. progress[0] is the value for the module named by the moduleKey
     * bundle entry, so moduleKey 2 with progress {40} moves that module's bar to 40. Work that
     * touches views is posted to the UI thread.
     */
    private ProgressListener progressListener = new ProgressListener() {

        @Override
        public void onProgress(int operType, final int[] progress, final Bundle params) {
            // Set on every progress event, so a screen resumed mid-task also blocks back.
            isWorking = true;
            final int taskId = params.getInt("moduleKey");
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeProgress(taskId, progress[0]);
                }
            });
        }

        @Override
        public void onFinish(final Bundle params) {
            // Releases the wake lock taken in startTask before updating the UI.
            WakeLockUtil.releaseWakeLock();
            isWorking = false;
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doFinishView(params);
                }
            });
        }

		// Transfer progress is ignored by this screen.
		@Override
		public void onTransferProgress(int operType, int[] progress,
				Bundle params) {
		}
    };

    @Override
    protected void initMainTopBar() {
        // Binds the SD-specific top bar and routes both buttons through the shared click listener.
        topLeftButton = (Button) findViewById(R.id.sd_left_btn);
        topRightButton = (Button) findViewById(R.id.sd_right_btn);
        topLeftButton.setOnClickListener(topBarOnclClickListener);
        topRightButton.setOnClickListener(topBarOnclClickListener);
        topTitle = (TextView) findViewById(R.id.sd_title);
    }

    @Override
    protected void initLeftForMainTopBar() {
    }

    @Override
    protected void initRightForMainTopBar() {
    }

    protected void setTopRightButtonVisible(boolean visible) {
        topRightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setTopLeftButtonVisible(boolean visible) {
        topLeftButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setTopTitle(String title) {
        topTitle.setText(title);
    }

    /**
     * Creates the dialog only once, but rebinds its finished and progress content views and their
     * listeners on every call, so it can safely run again from onResume or showFinishDialog. The
     * elapsed time is logged.
     */
    protected void initMultiProgressDialog() {
        long star = System.currentTimeMillis();
        if (sdcardMultiProgressDialog == null) {
            sdcardMultiProgressDialog = createMultiProgressDialog(mContext);
        }
        onekeyFinishedView = (OnekeyFinishedView) sdcardMultiProgressDialog.getContentAfterView();
        onekeyProgressView = (OnekeyProgressView) sdcardMultiProgressDialog.getContentProgressView();

        onekeyProgressView.setOnCancelListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dismiss is tried first and its errors are ignored. The finally block then
                // shows a waiting dialog if the task is still at status 1; doFinishView closes
                // that dialog when onFinish reports task_iscanceled.
                try {
                    sdcardMultiProgressDialog.dismiss();
                } catch (Exception e) {
                } finally {
                    SDCardTaskStatus sdcardStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
                    if (sdcardStatus != null && sdcardStatus.taskStatus == 1) {
                        DialogUtil.showProgressDialog(OnekeyTaskActivity.this, null, OnekeyTaskActivity.this
                                .getResources().getString(R.string.click_sync_cancle_watting_tips), null, null, true);
                    }
                }
                sdcardHolder.cancelTask();
                appAdatper.updateSDAvailable();
                
                // Tracks the cancel under the matching backup or restore names; other operation
                // types are not tracked.
                if (operationType == 1) {
                    ReaperUtil.trackUserAction("sdcardBackupCancel", "sdcardBackupSelect");
                } else if (operationType == 2) {
                    ReaperUtil.trackUserAction("sdcardRestoreCancel", "sdcardRestoreSelect");
                }
                if (showRightButton) {
                    setTopRightButtonVisible(true);
                }
            }
        });
        comfirmButton = (Button) onekeyFinishedView.findViewById(R.id.finished_comfirm_button);
        // Confirming the result closes the dialog, restores the bottom bar, clears the shared task
        // and finishes the screen.
        comfirmButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    sdcardMultiProgressDialog.dismiss();
                } catch (Exception e) {
                }
                if (showRightButton) {
                    setTopRightButtonVisible(true);
                }
                bottomLayout.setVisibility(View.VISIBLE);
                initBottom();
                sdcardHolder.clearTask();
                appAdatper.updateSDAvailable();
                finish();
            }
        });
        newContact = (TextView) onekeyFinishedView.findViewById(R.id.new_contact);
        newDial = (TextView) onekeyFinishedView.findViewById(R.id.new_dial);
        newSMS = (TextView) onekeyFinishedView.findViewById(R.id.new_message);
        newApp = (TextView) onekeyFinishedView.findViewById(R.id.new_app);

        long end = System.currentTimeMillis();
        Log.d("####","init progress dialog time"+(end-star));
    }

    
    /**
     * Also stores the new dialog in the field, so callers that ignore the return value still see
     * it.
     */
    public SDcardMulitProgressDialog createMultiProgressDialog(Context mContext) {
        sdcardMultiProgressDialog = new SDcardMulitProgressDialog(mContext);
        return sdcardMultiProgressDialog;
    }

    /**
     * If show throws, the dialog is dismissed instead of letting the error escape;
     * isCustomActionDismiss goes to setCustomDismissAction, and this class always passes false.
     */
    public void showMultiProgressDialog(Context mContext, String title, boolean isCustomActionDismiss) {
        if (sdcardMultiProgressDialog == null) {           
            sdcardMultiProgressDialog = createMultiProgressDialog(mContext);
        }
        sdcardMultiProgressDialog.setTitle(title);
        sdcardMultiProgressDialog.setCustomDismissAction(isCustomActionDismiss);
        try {
            sdcardMultiProgressDialog.show();
        } catch (Exception e) {
            sdcardMultiProgressDialog.dismiss();
        }
    }

    protected void initBottom() {
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Must fill fileNames, which startTask passes to the holder.
     */
    protected abstract void initFileNames();

    protected abstract int getOperationType();

    /**
     * Called at the end of initView while only the loading layout is visible; showListView swaps
     * the list in.
     */
    protected abstract void getAppList();

    /**
     * Supplies the date that formattedTime renders.
     */
    protected abstract Date getTime();

    protected void setTimeBarText() {
    }

    /**
     * The starting state shows only the loading layout, with the list and bottom bar hidden;
     * initFileNames runs first so fileNames is set before any task can start. The elapsed time is
     * logged.
     */
    protected void initView() {
    	long star = System.currentTimeMillis();
        initFileNames();
        timeBar = (TextView) findViewById(R.id.time_bar);
        setTimeBarText();
        topTitleCenterLine = findViewById(R.id.top_center_line);
        sdLocation = (TextView) findViewById(R.id.sd_location);
        backupButton = (Button) findViewById(R.id.backupButton);
        backupButton.setOnClickListener(confirmButtonListener);
        setBottomButtonText();
        listLayout = (RelativeLayout) findViewById(R.id.list_layout);
        bottomLayout = (LinearLayout) findViewById(R.id.retrive_bottom);
        selectList = (LinearLayout) findViewById(R.id.select_list);
        progressLoadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
        appList = (ExpandableListView) findViewById(R.id.app_list);
        listLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        progressLoadingLayout.setVisibility(View.VISIBLE);

        getAppList();
        long end = System.currentTimeMillis();
        Log.d("####","init view time"+(end-star));
    }

    @Override
    protected void setCustomContentView() {
    }

    @Override
    protected void showAccountName(String userName) {
    }

    protected void setBottomButtonText() {

    }

    @Override
    protected void initStatisticsData() {

    }

    /**
     * The center line and the location label are shown or removed together.
     */
    protected void setSDLocationVisible(boolean visible) {
        topTitleCenterLine.setVisibility(visible ? View.VISIBLE : View.GONE);
        sdLocation.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Formats getTime through the app's DateFormat with this activity as context.
     */
    protected final String formattedTime() {
        Date now = getTime();

        DateFormat format = new DateFormat(this);
        return format.dateTimeFormat(now);
    }

    @Override
    protected void refreshCloudData() {

    }

    @Override
    protected void initSyncButton() {

    }

    /**
     * Runs on the UI thread from onFinish, or from onResume with null. A task_iscanceled flag set
     * to true hides both dialog views, closes the waiting dialog opened by cancel and sets
     * RESULT_CANCELED. Anything else, including null params, shows the finished view with
     * per-group result text and sets RESULT_OK.
     */
    private void doFinishView(Bundle params) {
        appAdatper.updateSDAvailable();
        boolean canceled = false;
        if (params != null) {
            canceled = params.getBoolean("task_iscanceled", false);
        }
        if (canceled) {
            onekeyProgressView.clearProgress();
            onekeyProgressView.invisibleAll();
            onekeyFinishedView.invisibleAll();
            DialogUtil.dismissDialog();
            setResult(RESULT_CANCELED);
        } else {
            showFinishDialog();
            initTaskResultMessage();
            initFinshBar();
            setResult(RESULT_OK);
        }

        if (showRightButton) {
            setTopRightButtonVisible(true);
        }
    }

    protected abstract void initFinishedTitle();

    @Override
    protected void startTask(String accountRealm, String authst) {
        // Only one task runs at a time: if an SD, manager or auto task is running, a toast is
        // shown and nothing starts. The account arguments are not used here.
        if (isSdcardTaskRunning() || isAutoTaskRunning()) {
            ToastUtil.showMessage(mContext, getString(R.string.onekey_running_msg));
        } else {
            showMultiProgressDialog();
            appAdatper.updateSDAvailable();
            // Held until onFinish releases it.
            WakeLockUtil.acquireWakeLock(mContext);
            if (operationType == 1) {
                sdcardHolder.startBackupTask(this, fileNames, appAdatper.getSelectedApp(), progressListener);
                try {
                    // After a backup starts, a warning toast appears when the resolved root equals
                    // the internal SD directory; a missing root is only logged.
                    if (SDCardBackupUtil.getFileRootRetry().getAbsolutePath()
                            .equals(ExternalStorage.getInternalSDDirectory())) {
                        ToastUtil.showMessage(mContext, getString(R.string.internal_sdcard_warning));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                sdcardHolder.startRestoreTask(this, fileNames, appAdatper.getSelectedApp(), progressListener);
            }
            // Set right away rather than at the first progress event, so back is blocked
            // immediately.
            isWorking = true;
            // The adapter's check state is cleared after the holder has been given the selection.
            appAdatper.clearCheckState();
        }
    }

    /**
     * Prepares the progress view titled for the operation, then shows the dialog without custom
     * dismiss handling.
     */
    private void showMultiProgressDialog() {
        onekeyProgressView.initTitle(operationType);
        sdcardMultiProgressDialog.showProgressView();
        String progressTitle = getSDProgressDialogTitle();
        showMultiProgressDialog(mContext, progressTitle, false);
    }

    /**
     * Returns an empty title for operation types other than 1 and 2.
     */
    protected String getSDProgressDialogTitle() {
        String progressTitle = "";
        if (operationType == 1) {
            progressTitle = mContext.getString(R.string.one_key_title);
        } else if (operationType == 2) {
            progressTitle = mContext.getString(R.string.regain_sdcard);
        }
        return progressTitle;
    }

    protected View.OnClickListener confirmButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nothing starts until at least one item is selected; otherwise a long toast asks for
            // a choice.
            if (appAdatper.isItemSelected()) {
                boolean[] hasCheckeds = getAdapterChecked();
                // Stores the flags in the shared holder so getHolderChecked can rebuild the
                // progress view later.
                sdcardHolder.setChecked(hasCheckeds);

                StringBuilder itemBuilder = new StringBuilder();
                // Builds a comma list of the first three flags, numbered from 1. For example
                // {true,false,true,...} gives "1,3," and then "1,3" once the trailing comma is
                // cut. The fourth flag is not included, and no set flags give an empty string.
                if (hasCheckeds[0]) {
                    itemBuilder.append(1).append(",");
                }
                if (hasCheckeds[1]) {
                    itemBuilder.append(2).append(",");
                }
                if (hasCheckeds[2]) {
                    itemBuilder.append(3).append(",");
                }
                String selectString = "";
                if(itemBuilder.length() > 1){
                    selectString = itemBuilder.substring(0, itemBuilder.length() - 1);
                }
                reaperRecord(selectString);
                onekeyFinishedView.invisibleAll();
                onekeyProgressView.invisibleAll();

                // set visibility of progress
                setVisibilityOfProgress(hasCheckeds);
                // Blocks further taps before the task starts.
                OperationEnableTimer.disableOperation();
                startTask(null, null);
            } else {
                String tipText = getString(R.string.muti_choose_tip);
                ToastUtil.showMessage(OnekeyTaskActivity.this, tipText,Toast.LENGTH_LONG);
            }
        }

    };

    protected abstract void updateOperationMsg(TaskInfo taskInfo, TextView taskView);

    /**
     * taskId is passed straight to the progress view as the module key.
     */
    public void changeProgress(int taskId, int progress) {
        onekeyProgressView.setProgressing(taskId, progress);
    }

    /**
     * Sets the shared dialog title by operation type, then switches the dialog to its finished
     * view, building it first if it was never created.
     */
    protected void showFinishDialog() {
        selectList.requestFocus();
        if (operationType == 1) {
            DialogUtil.setDialogTitle(getString(R.string.backup_to_sd_success));
        } else if (operationType == 2) {
            DialogUtil.setDialogTitle(getString(R.string.restore_from_sd_success));
        }
        if (sdcardMultiProgressDialog != null) {
            sdcardMultiProgressDialog.showFinisedView();
        } else {
            initMultiProgressDialog();
            sdcardMultiProgressDialog.showFinisedView();
        }
    }

    /**
     * Index order is contact, SMS, dial, app; the array needs at least four entries.
     */
    protected void setVisibilityOfProgress(boolean[] hasCheckeds) {
        if (hasCheckeds[0]) {
            onekeyProgressView.visibleContactProgress();
        }
        if (hasCheckeds[1]) {
            onekeyProgressView.visibleSMSProgress();
        }
        if (hasCheckeds[2]) {
            onekeyProgressView.visibleDialProgress();
        }
        if (hasCheckeds[3]) {
            onekeyProgressView.visibleAppProgress();
        }
    }

    /**
     * Shows the finished row for each checked task, choosing by taskType: 0 contact, 1 SMS, 2
     * dial, 3 app. Other types show no row.
     */
    protected void initFinshBar() {
        setTopLeftButtonVisible(true);
        TaskInfo[] taskList = sdcardHolder.getTaskList();
        for (TaskInfo taskInfo : taskList) {
            if (taskInfo.checked) {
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
     * Copies each holder task's checked flag, in list order, into a four-slot array; the list must
     * hold at most four tasks.
     */
    private boolean[] getHolderChecked() {
        boolean[] hasChecked = new boolean[4];
        int i = 0;
        for (TaskInfo taskInfo : sdcardHolder.getTaskList()) {
            hasChecked[i++] = taskInfo.checked;
        }
        return hasChecked;
    }

    private boolean[] getAdapterChecked() {
        return appAdatper.getHasChecked();
    }

    /**
     * Sends the start action, the user name and the checked-item list, then an event whose action
     * name comes from the subclass.
     */
    private void reaperRecord(String selectString) {
        ReaperUtil.trackUserAction("sdcardBackupStart", "sdcardBackupSelect");
        ReaperUtil.setParam(1, "userName", Utility.getUserName(this));
        ReaperUtil.setParam(2, "checkItems", selectString);
        ReaperUtil.trackEvent("PCMSDcard", getReaperAction(), String.valueOf(-1), -1);
    }

    protected abstract String getReaperAction();

    /**
     * Writes a result line for each checked task into the view from getTaskView. Result 0 lets the
     * subclass write its summary; 7, 110, 8 and 2 get specific texts with the code appended; 1
     * shows the cancel text. Any other code gets the generic error, so 42 gives the
     * unknown-exception text, a comma, the error-code label and 42.
     */
    protected void initTaskResultMessage() {
        TaskInfo[] taskList = sdcardHolder.getTaskList();
        for (TaskInfo taskInfo : taskList) {
            if (taskInfo.checked) {
                TextView taskView = getTaskView(taskInfo.taskType);
                if (taskInfo.result == 0) {
                    updateOperationMsg(taskInfo, taskView);
                } else if (taskInfo.result == 7) {
                    String noFileExistTip;
                    // Restore uses a different missing-file wording from backup.
                    if (getOperationType() == 2) {
                        noFileExistTip = getString(R.string.file_not_exist1)+","+getString(R.string.error_code)+taskInfo.result;
                        taskView.setText(noFileExistTip);
                        
                    } else {
                        noFileExistTip = getString(R.string.file_not_exist)+","+getString(R.string.error_code)+taskInfo.result;
                        taskView.setText(noFileExistTip);
                    }

                } else if (taskInfo.result == 110) {
                    // The missing-data text is formatted with the task's own title resource.
                    String noDataExistTip = getString(R.string.no_data_exist1,getString(taskInfo.titleResource))+","+getString(R.string.error_code)+taskInfo.result;
                    taskView.setText(noDataExistTip);
                } else if (taskInfo.result == 8) {
                	String noDataExistTip = getString(R.string.file_noexist)+","+getString(R.string.error_code)+taskInfo.result;
                    taskView.setText(noDataExistTip);
                } else if(taskInfo.result == 2) {
                	String failedTip = getString(R.string.unknown_exception)+","+getString(R.string.error_code)+taskInfo.result;
                	taskView.setText(failedTip);
                } else if(taskInfo.result == 1) {
                	taskView.setText(R.string.photo_finish_dialog_cancel);
                }else {
                    String content = getString(R.string.unknown_exception)+","+getString(R.string.error_code)+taskInfo.result;
                	taskView.setText(content);
                }
            }
        }
    }

    /**
     * Swaps the loading layout for the list and bottom bar.
     */
    protected void showListView() {
        listLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        progressLoadingLayout.setVisibility(View.GONE);

    }

    /**
     * Maps task type 0 to contacts, 1 to SMS, 2 to dial and 3 to app; any other type returns null.
     */
    protected TextView getTaskView(int taskType) {
        TextView taskView = null;
        switch (taskType) {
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
    protected void showToast(String msg) {
        ToastUtil.showMessage(this, msg);
    }
}
