/*
 * Runs one backup or restore task at a time through TaskHoldersManager and reports its progress
 * and outcome in dialogs. startTask(int, int) checks the network and the operation timer, then
 * calls execute; the String overload starts the task holder with a progress listener and shows the
 * progress dialog, or opens a dedicated SMS screen instead. The listeners move each progress and
 * finish callback onto the UI thread, update the progress dialog, rebuild a TaskInfo from the
 * finish bundle and show a result dialog chosen by its result code. The taskTypeValue and
 * taskModuleValue fields are shared by all of these steps and are refreshed from the current task
 * holder when the title is built and when a task finishes. Every result-dialog button and cancel
 * clears the current task.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.common.view.SystemExceptionDialog;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsBackupActivity;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsOperateActivity;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivity;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * Subclasses must set taskTypeValue and taskModuleValue before calling startTask, because the
 * checks, execute and the String overload all read these fields.
 */
public abstract class SingleTaskActivity extends AbstractSyncActivity{
    
    /**
     * This one instance is passed to TaskHoldersManager.start for module 2 tasks. It updates the
     * progress dialog and builds the result message with the generic TaskMessageBuilder.
     */
    public NewTaskProgressListener  progressListeners = new NewTaskProgressListener();
    /**
     * Used for module 0 tasks so that the finish path can pass the whole bundle to
     * ContactTaskMessageBuilder.
     */
    protected ContactTaskProgressListener contactProgressListener = new ContactTaskProgressListener();

    protected LeProgressDialog progressDialog = null;
    protected ResultDialog resultDialog = null;

    /**
     * A value of 1 counts as backup in the title choice and in the success dialog. The finish
     * handlers and getProgressDialogTitile overwrite both fields from the current holder's status.
     */
    protected int taskTypeValue;
    protected int taskModuleValue;
    
    protected void startTask(int operationType,int  taskTypeId) {
        // The network check comes first and the running guard second; either failure returns
        // before the timer is disabled or anything is executed.
        if (!Utility.isNetworkConnected(this)) {
            Utility.getNetDialog(this).show();
            return;
        }
        if(!canRunning(taskTypeValue, taskModuleValue)){
            ToastUtil.showMessage(this, getString( R.string.task_state_runing_message));
            return;
        }
        // The timer is disabled only after both checks pass. A second tap then finds canRunning
        // false for modules other than 3 and 4 until OperationEnableTimer reports enabled again.
        OperationEnableTimer.disableOperation();
        execute(taskTypeValue, taskModuleValue);
    }
    
    // Modules 3 and 4 may always run; the others wait for the operation timer.
    protected boolean canRunning(int taskTypeValue , int taskModuleValue) {
        return (taskModuleValue == 3  || taskModuleValue == 4 ) ? true : OperationEnableTimer.isEnable();
    }
    
    /**
     * Chooses how the task starts from taskModuleValue. Modules 0 and 2 start a holder and show
     * progress; module 1 only opens an SMS screen; any other module does nothing.
     */
    @Override
    protected void startTask(String realm, String lpsust) {
        if(taskModuleValue == 0) {
            // init must come before start so that start runs the holder created for this type and
            // module.
            TaskHoldersManager.init(taskTypeValue, taskModuleValue);
            TaskHoldersManager.start(getApplicationContext(), contactProgressListener);
            showProgressDialog();
        } else if (taskModuleValue == 2){
            TaskHoldersManager.init(taskTypeValue, taskModuleValue);
            TaskHoldersManager.start(getApplicationContext(), progressListeners);
            showProgressDialog();
        } else if (taskModuleValue == 1) {
            // No holder is started for SMS here. taskTypeValue 1 opens SmsBackupActivity, 2 opens
            // SmsRestoreActivity and 4 opens SmsOperateActivity; any other value opens nothing.
            if(taskTypeValue == 1) {
                Intent intent = new Intent(this, SmsBackupActivity.class);
                startActivity(intent);
            } else if(taskTypeValue == 2) {
                Intent intent = new Intent(this, SmsRestoreActivity.class);
                startActivity(intent);
            } else if( taskTypeValue == 4){
                Intent intent = new Intent(this, SmsOperateActivity.class);
                startActivity(intent);
            }
            
        }
    }

    /**
     * Dialogs are dismissed and the holder's listener is dropped so that no callback touches this
     * paused screen. The task itself is not cancelled here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dimissDialogs();
        if(TaskHoldersManager.getCurrent()!= null){
             TaskHoldersManager.getCurrent().unRegisterListener();
        }
    }

    /**
     * Unlike hideResultDialog, this keeps both references, so showProgressDialog can reuse the
     * same progress dialog later. Exceptions from dismiss are swallowed.
     */
    private void dimissDialogs() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog != null) {
                resultDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Updates are dropped while no progress dialog exists. A null or empty msg keeps the message
     * already shown, which is how onFinish sets 100 without changing the text.
     */
    public void changeProgress(int progres,String msg){
        if(progressDialog!= null){
            if(!TextUtils.isEmpty(msg))
                progressDialog.setMessage(msg);
            progressDialog.changeProgress(progres);}
    }

    
    /**
     * Called on every show, not just at creation, so a reused dialog restarts at 0, cannot be
     * cancelled by back, and gets a title for the task that is current now.
     */
    public void initProgressDialog(LeProgressDialog progressDialog) {
        progressDialog.setCancelable(false);
        progressDialog.changeProgress(0, true);
        progressDialog.setMessage(getProgressDialogMessage());
        progressDialog.setTitle(getProgressDialogTitile());
    }

    
    private String getProgressDialogMessage() {
        return "";
    }

    /**
     * The current holder's status wins over the fields and is written back into them. For example,
     * type 1 with module 2 gives backup_calllog, type 2 with module 6 gives regain_mms, and module
     * 3 gives an empty title.
     */
    protected String getProgressDialogTitile() {
       
        boolean isBackup;
        TaskHolder taskHolder = TaskHoldersManager.getCurrent();
        if(taskHolder != null){
            taskTypeValue = taskHolder.getCurrentStatus().taskType;
            taskModuleValue = taskHolder.getCurrentStatus().moduleId;
        }
        
        // Any type other than 1, such as 2 or 4, picks the restore ("regain") string.
        isBackup = taskTypeValue == 1;
        int titleResId = 0;
        switch (taskModuleValue) {
        case 0:
            titleResId = isBackup ? R.string.backup_contact : R.string.regain_contact;
            break;
        case 1:
            titleResId = isBackup ? R.string.backup_sms : R.string.regain_sms;
            break;
        case 6:
            titleResId = isBackup ? R.string.backup_mms : R.string.regain_mms;
            break;
        case 2:
            titleResId = isBackup ? R.string.backup_calllog : R.string.regain_calllog;
            break;
        default:
            return "";
        }

        return getString(titleResId);
    }
    
    /**
     * The dialog's cancel-yes button goes to getProgressCancelListener, which subclasses may
     * override to change what cancelling does.
     */
    private LeProgressDialog createProgressDialog() {
        LeProgressDialog onekeyProgressDialog = new LeProgressDialog(this);
        onekeyProgressDialog.setOnCancelYesClickListener(getProgressCancelListener());
        initProgressDialog(onekeyProgressDialog);
        return onekeyProgressDialog;
    }

    private SystemExceptionDialog createSystemExceptionDialog() {
        SystemExceptionDialog sysExceptionDialog = new SystemExceptionDialog(this);
        sysExceptionDialog.setButtonClickListener(resultDialogClick);
        sysExceptionDialog.setOnCancelListener(resultDialogCancelListener);
        return sysExceptionDialog;
    }

    /**
     * Only code -3 replaces the default message; codes 3 and 6 keep whatever NetworkTipDialog
     * shows by default.
     */
    private NetworkTipDialog createNetworkTipDialog(int netErrCode) {
        NetworkTipDialog networkTipDialog = new NetworkTipDialog(this);
        if (netErrCode == -3) {
            networkTipDialog.setMessage(getString(R.string.photo_network_failure));
        }
        networkTipDialog.setButtonClickListener(networkErrDialogClick);
        networkTipDialog.setOnCancelListener(resultDialogCancelListener);
        return networkTipDialog;
    }

    /**
     * Passes both the finished task's type and the screen's taskTypeValue; the negative-button
     * logic in successDialogClickListener also branches on taskTypeValue.
     */
    private SingleTaskSuccessDialog createSuccessDialog( int taskType) {
        SingleTaskSuccessDialog successDialog = new SingleTaskSuccessDialog(this, taskType , taskTypeValue);
        successDialog.setButtonClickListener(successDialogClickListener);
        successDialog.setOnCancelListener(resultDialogCancelListener);
        return successDialog;
    }

    protected FinishDialog createFinishDialog() {
        FinishDialog finishDialog = new FinishDialog(this);
        finishDialog.setButtonClickListener(resultDialogClick);
        finishDialog.setOnCancelListener(resultDialogCancelListener);
        return finishDialog;
        
    }
    
    /**
     * Maps the result code to a dialog: -3, 3 and 6 give a network tip, -2, 2 and 4 a
     * system-exception dialog, and 0 a success dialog. Any other code, for example 5, falls
     * through to a FinishDialog.
     */
    protected ResultDialog createResultDialog(TaskInfo taskInfo){
        int result = taskInfo.result;
        ResultDialog dialog ;
        switch (result) {
        case -3:
        case 3:
        case 6:
            dialog = createNetworkTipDialog(result);
            break;
        case -2:
        case 2:
        case 4:
            dialog = createSystemExceptionDialog();
            break;
        case 0:
            dialog = createSuccessDialog( taskInfo.taskType);
            break;
        default:
            dialog = createFinishDialog();
            break;
        }
        
        return  dialog ;
    }

    /**
     * The loading dialog shown here is hidden by hideLoadingDialog in the onFinish handlers. The
     * holder is cancelled before it is cleared so the cancel reaches the running task.
     */
    protected void progressCancelAction() {
        showLoadingDialog(R.string.cancel_dialog_text);
        TaskHoldersManager.cancelCurrentTask();
        TaskHoldersManager.clearCurrentTask();
        hideProgressDialog();
    }

    protected View.OnClickListener getProgressCancelListener() {
        return progressCancelListener;
    }
    
    /**
     * Only the negative button does something beyond closing. For a backup (type 1) it opens the
     * cloud after a login check; otherwise it opens the system app for the restored data.
     */
    private DialogInterface.OnClickListener successDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            if (whichBtn == DialogInterface.BUTTON_NEGATIVE) {
                if(taskTypeValue == 1) {
                    String contactDomain = "contact.cloud.lps.lenovo.com";
                    // A failed login goes to processAuthFail, and onServerUnReachable does
                    // nothing, so the dialog still closes without any feedback.
                    loginAuthenticator.hasLogin(contactDomain, new LoginAuthenticator.Callback() {
                        @Override
                        public void onSuccess(String lpsust, String realmId) {
                            AppManagerUtil.requestCloud(SingleTaskActivity.this, lpsust);
                        }
                        
                        @Override
                        public void onServerUnReachable() {
                        }
                        
                        @Override
                        public void onFail(int errCode, String errMsg) {
                            processAuthFail(errCode, errMsg);
                        }
                    });
                    
                } else {
                    Intent intent = null;
                    String actionTitle = "";
                    // Modules 1 and 6 share the SMS view. Any module other than 0, 1, 2 or 6
                    // leaves intent null, so nothing is launched.
                    switch (taskModuleValue) {
                    case 1:
                    case 6:
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setType("vnd.android-dir/mms-sms");
                        actionTitle = getString(R.string.dialog_button_show_sms);
                        break;

                    case 2:
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType("vnd.android.cursor.dir/calls");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionTitle = getString(R.string.query_calllog);
                        break;
                        
                    case 0:
                        intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionTitle = getString(R.string.dialog_button_show_contact);
                        break;
                    default:
                        break;
                    }

                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            String toastText = actionTitle + getString(R.string.dialog_fail_title);
                            ToastUtil.showMessage(SingleTaskActivity.this, toastText);
                        }
                    }
                }
                
            }
            // Runs for every button, including after an async login check has only been requested,
            // so the current task is always released when this dialog closes.
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
        }
    };
    /**
     * Back or cancel on a result dialog also cancels the holder before clearing it; button clicks
     * only clear it.
     */
    private DialogInterface.OnCancelListener resultDialogCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            TaskHoldersManager.cancelCurrentTask();
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
        }
    };
    
    private DialogInterface.OnClickListener resultDialogClick = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
        }
    };
    /**
     * Every button of the network dialog opens the system network settings after the task is
     * cleared.
     */
    private DialogInterface.OnClickListener networkErrDialogClick = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
            Networks.opentNetworkSettingActivity(SingleTaskActivity.this);
        }
    };
    protected View.OnClickListener progressCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            progressCancelAction();
        }
    };

    
     /**
      * Receives callbacks from the task holder, which may come from another thread; every UI
      * change is posted with runOnUiThread.
      */
     public class NewTaskProgressListener implements ProgressListener {

        @Override
        public void onProgress(final int status, final int[] progressFactor, final Bundle bundle) {
            // Without a bundle no update is shown. Only progressFactor[0] is read, so the array
            // must have at least one element.
            if(bundle != null){
                final String msg = bundle.getString("message");
                final int progress = progressFactor[0];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeProgress(progress,msg);
                    }
                });
            }
        }

        @Override
        public void onFinish(final Bundle bundle) {
            // Progress is forced to 100 and both dialogs are hidden before the result is built.
            // TaskInfo is built from the holder's moduleId and taskType, which are also copied
            // into the fields first.
            if(bundle != null){
                runOnUiThread(new Runnable(){
                    public void run(){
                        changeProgress(100,null);
                        hideProgressDialog();
                        hideLoadingDialog();
                        if(TaskHoldersManager.getCurrent() != null){
                            taskModuleValue  = TaskHoldersManager.getCurrent().getCurrentStatus().moduleId;
                            taskTypeValue = TaskHoldersManager.getCurrent().getCurrentStatus().taskType;
                            TaskInfo taskInfo = TaskInfoBuilder.build(bundle, TaskHoldersManager.getCurrent().getCurrentStatus().moduleId,
                                                                      TaskHoldersManager.getCurrent().getCurrentStatus().taskType);
                            // The result dialog is shown only when isStackTop() is true; otherwise
                            // the task stays current with no dialog shown.
                            if(isStackTop()){
                                newShowResultDialog(taskInfo);
                            }
                        }
                    }
                });
               
            }
      
        }

        /**
         * Transfer progress is ignored; only onProgress moves the dialog.
         */
        @Override
        public void onTransferProgress(int status, int[] progressFactor, Bundle arg) {
        
        }
        
    }

    /**
     * Nulling the field lets newShowResultDialog and the other callers tell that no result dialog
     * is open. Dismiss errors are swallowed.
     */
    public void hideResultDialog() {
        try {
            if(resultDialog != null){
                resultDialog.dismiss();
                resultDialog = null;
            }
            
        } catch (Exception e) {
        }
    }

    /**
     * The dialog is created once and reused. Exceptions are printed, not thrown, so a failed show
     * does not stop the task that was just started.
     */
    public void showProgressDialog() {
        try {
            if(progressDialog == null){
                progressDialog = createProgressDialog();
            }
            initProgressDialog(progressDialog);
            progressDialog.show();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            
        } catch (Exception e) {
        }
    }

    /**
     * A one-slot flag shared across threads through the two synchronized methods below.
     */
    private boolean showDlgSemaphore = true;
    
    /**
     * Returns true to exactly one caller until releaseShowDlgSemaphore runs; every other call in
     * between returns false and leaves the flag unchanged.
     */
    protected synchronized boolean acquireShowDlgSemaphore() {
        boolean acquired = false;
        if (showDlgSemaphore) {
            showDlgSemaphore = false;
            acquired = true;
        }

        return acquired;
    }

    protected synchronized void releaseShowDlgSemaphore() {
        showDlgSemaphore = true;
    }
    
    /**
     * Shows the result dialog for a finished task.
     * @param taskInfo
     */
    public void newShowResultDialog(TaskInfo taskInfo) {
        try {
            // A dialog that is already open is dismissed before its reference is replaced, so two
            // result dialogs never stack.
            if(resultDialog != null){
                resultDialog.dismiss();
            }
            resultDialog = createResultDialog(taskInfo);
            TaskMessageBuilder taskMsgBuilder = new TaskMessageBuilder(SingleTaskActivity.this, taskInfo.operationType);
            String message = taskMsgBuilder.buildResultMessage(taskInfo);
            String title = taskMsgBuilder.buildResultTitle(taskInfo);
            // The title and message are set only when non-empty, so the dialog's own defaults stay
            // when the builder returns nothing. Any exception, including one from show, is
            // swallowed.
            if (!TextUtils.isEmpty(title)) {
                resultDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)) {
                resultDialog.setMessage(message);
            }
            resultDialog.show();
            
        } catch (Exception e) {
        }
    }
    
    public void resetUIAfterFinish(){
        
    }
    
    /**
     * Inherits onProgress unchanged; only the finish path differs, passing the finish bundle on to
     * ContactTaskMessageBuilder.
     */
    public class ContactTaskProgressListener extends NewTaskProgressListener {
        @Override
        public void onFinish(final Bundle bundle) {
            if (bundle != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        changeProgress(100, null);
                        hideProgressDialog();
                        hideLoadingDialog();
                        if(TaskHoldersManager.getCurrent() != null){
                            taskModuleValue  = TaskHoldersManager.getCurrent().getCurrentStatus().moduleId;
                            taskTypeValue = TaskHoldersManager.getCurrent().getCurrentStatus().taskType;
                            TaskInfo taskInfo = TaskInfoBuilder.build(bundle, TaskHoldersManager.getCurrent().getCurrentStatus().moduleId,
                                    TaskHoldersManager.getCurrent().getCurrentStatus().taskType);
                            if(isStackTop()){
                                showContactResultDialog(taskInfo,bundle);
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * Same steps as newShowResultDialog, but the message also reads the bundle, and failures
         * are logged with LogUtil rather than dropped silently.
         */
        public void showContactResultDialog(TaskInfo taskInfo, Bundle bundle) {
            try {
                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
                resultDialog = createResultDialog(taskInfo);
                ContactTaskMessageBuilder taskMsgBuilder = new ContactTaskMessageBuilder(SingleTaskActivity.this, taskInfo.operationType);
                String message = taskMsgBuilder.buildResultMessage(taskInfo, bundle);
                String title = taskMsgBuilder.buildResultTitle(taskInfo);
                if (!TextUtils.isEmpty(title)) {
                    resultDialog.setTitle(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    resultDialog.setMessage(message);
                }
                resultDialog.show();

            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Returns true and shows a toast only when the running auto task matches mode: 0 with a
     * contact holder, 1 with SMS and 2 with call log. With no auto task, or a different one, it
     * returns false.
     */
    protected boolean checkExistsAutoTask(int mode) {
        boolean result = true;
        if(AutoTaskHoldersManager.getCurrent() != null){
            TaskHolder th = AutoTaskHoldersManager.getCurrent();
            boolean isExists = false;
            StringBuilder sb = new StringBuilder();
            if(mode == 0 && th instanceof  ContactSyncTaskHolder){
                sb.append(getString(R.string.head_contact));
                isExists = true;
            } else if(mode == 1 && th instanceof SmsV2TaskHolder ){
                sb.append(getString(R.string.onekey_module_sms));
                isExists = true;
            } else if(mode == 2 && th instanceof CalllogTaskHolder){
                sb.append(getString(R.string.onekey_module_calllog));
                isExists = true;
            } 
            // The toast reads as the module name followed by the two "auto backup in progress"
            // strings, in that order.
            if (isExists) {
                sb.append(getString(R.string.tip_auto_backup_doing))
                        .append(getString(R.string.tip_auto_backup_doing_pls_wait));
                ToastUtil.showMessage(this, sb.toString());
                return result;
            }
        }
        return false;
    }

}
