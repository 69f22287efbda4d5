/*
 * Base for fragments that list SMS data and run backup, restore and delete tasks, with shared
 * lifecycle wiring, network-error buttons, dialogs and a JSON request builder. A subclass builds
 * its body in createBodyView, and onActivityCreated then calls its init hooks in a fixed order.
 * Task callbacks reach NewTaskProgressListener, which moves work to the UI thread and updates
 * progressDialog. On finish it builds a TaskInfo from the bundle and the current
 * TaskHoldersManager holder to pick a result dialog. The progressDialog, resultDialog and
 * confirmDialog fields are shared by the listeners and replaced rather than stacked, and
 * result-dialog buttons clear the current task.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.common.view.SystemExceptionDialog;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsTaskInfoBuilder;
import com.lenovo.lps.cloud.sync.row.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply the body view, the init hooks, the progress title and the task hooks;
 * this class holds the shared dialog and task plumbing.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach; hideKeyboard, getStatusDiscriptionMessage, processAuthFail, batchDelete and
     * startDelete all dereference it, so they need the fragment to have been attached.
     */
    protected Activity context;
    /**
     * One instance per fragment, created at construction so it exists before attach; its callbacks
     * check for a null activity or context before touching UI.
     */
    protected NewTaskProgressListener progressListeners = new NewTaskProgressListener();
    
    protected ListView listView;
    protected ImageView smsBG;
    protected RelativeLayout progressLayout;
    /**
     * Created lazily by showProgressDialog and reused for later tasks; changeProgress does nothing
     * while it is null.
     */
    protected LeProgressDialog progressDialog;
    protected LoadingDialog loadingDialog;
    /**
     * Holds the result dialog currently shown; the button listeners dismiss this field, not the
     * dialog argument they receive.
     */
    protected ResultDialog resultDialog;
    protected LoginAuthenticator loginAuthenticator;
    protected RelativeLayout blankLayout;
    protected LinearLayout networkLayout;
    /**
     * Read only once, when initNetButton runs in onCreateView, so setOnNetButtonClicked must be
     * called before the view is built.
     */
    private View.OnClickListener onNetClickListener;
    protected TextView blankText;
    protected TextView refreshButton;
    protected TextView openNetSettingButton;
    protected LinearLayout operationLayout;
    protected Button backupButton;
    protected Button cancelButton;
    
    protected int taskModuleValue;
    protected int taskTypeValue;
    
    protected AdapterView.OnItemLongClickListener itemLongClickListener;
    protected Context applicationContext;
    
    static final int DIALOG_LOADING = 1;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        
        // Filled only on the first attach; a later re-attach keeps the application context already
        // stored.
        if (applicationContext == null) {
            if(context != null) {
                this.applicationContext = context.getApplicationContext();
            } 
        }
    }
    
    /**
     * Both buttons take the given visibility, while the container is first forced visible. Passing
     * GONE then makes the container INVISIBLE, so it keeps its space; VISIBLE or INVISIBLE leave
     * it visible.
     */
    public void setBottomLayoutVisibility(int visibility){
        operationLayout.setVisibility(View.VISIBLE);
        backupButton.setVisibility(visibility);
        cancelButton.setVisibility(visibility);
        if(View.GONE == visibility)
            operationLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Empty default; subclasses may override it.
     */
    public void onBottomClicked(){
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built per onCreate with the hosting activity and used by the backup success dialog's
        // negative button.
        loginAuthenticator = new LoginAuthenticator(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container or inflater throws, so this fragment cannot be shown without a parent
        // view.
        if(container == null || inflater == null)
            throw new IllegalArgumentException("fragment container is null");
        View root = createBodyView(inflater, container, savedInstanceState);
        // Runs after the body is built so the shared network-error ids can be found inside it.
        initNetButton(root);
        return root;
    }
    
    /**
     * Any of these ids may be missing from a subclass layout, which is why each button is
     * null-checked before the listener is attached.
     */
    private void initNetButton(View root) {
        
        networkLayout = (LinearLayout) root.findViewById(R.id.app_group_error_tab);
        openNetSettingButton = (TextView) root.findViewById(R.id.app_list_set);
        refreshButton = (TextView) root.findViewById(R.id.app_list_refresh);
        
        if(onNetClickListener == null)
            return;
        if(refreshButton != null) 
            refreshButton.setOnClickListener(onNetClickListener);
        if(openNetSettingButton != null) 
            openNetSettingButton.setOnClickListener(onNetClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views from createBodyView exist. Hooks run in this
        // order: view, progress, network error, blank, operation.
        initView();
        initProgressLayout();
        initNetworkErrorLayout();
        initBlankLayout();
        initOperationLayout();
    }
    
    protected abstract View createBodyView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);
    
    protected abstract void initBlankLayout();
    public abstract void initData();
    protected abstract void initProgressLayout();
    protected abstract void initNetworkErrorLayout();
    protected abstract void initOperationLayout();
    protected abstract void initView();
    protected abstract CharSequence getProgressDialogTitle();
    protected abstract void startTask();
    public abstract void notifyChangeName();
    
    /**
     * Starts true, is set true in onResume and false in onPause, so it reports whether the
     * fragment is currently resumed.
     */
    boolean stackTop = true;

    public boolean isStackTop(){
        return stackTop;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        stackTop = true;
        hideKeyboard();
    }
    
    @Override
    public void onPause() {
        stackTop = false;
        hideKeyboard();
        super.onPause();
    }

    protected abstract int getTaskType();
    
    /**
     * Empty hook run on the UI thread as the last step of onFinish handling, after any result
     * dialog has been shown.
     */
    protected void afterFinish(Bundle bundle) {
    }
    
    /**
     * Callbacks may arrive off the UI thread; onProgress and onFinish post their UI work through
     * runOnUiThread.
     */
    public class NewTaskProgressListener implements ProgressListener {
        @Override
        public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
        }

        @Override
        public void onProgress(int status, int[] progressFactor, Bundle bundle) {
            if (bundle != null) {
                // The "progressstate" int selects the message, and progressFactor[0] is passed on
                // as the progress value, so the array needs at least one element.
                int progressState = bundle.getInt("progressstate");
                final String msg = getStatusDiscriptionMessage(progressState);
                final int progress = progressFactor[0];
                Activity activity = getActivity();
                // After detach getActivity returns null and the update is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        changeProgress(progress, msg);
                    }
                });
                
            }
        }

        @Override
        public void onFinish(final Bundle bundle) {
            // Nothing happens without a bundle or before attach.
            if (bundle != null && context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Forces the bar to 100; the null message leaves the previous text in
                        // place.
                        changeProgress(100, null);
                        hideProgressDialog();
                        hideLoadingDialog();
                        // A TaskInfo is built only when a current holder exists, using its module
                        // id and task type. Result 1 shows no dialog, and every other result goes
                        // through createResultDialog.
                        if (TaskHoldersManager.getCurrent() != null) {
                            TaskInfo taskInfo = SmsTaskInfoBuilder.build(bundle,
                                    TaskHoldersManager.getCurrent().getCurrentStatus().moduleId,
                                    TaskHoldersManager.getCurrent().getCurrentStatus().taskType);
                            if(taskInfo.result != 1) {
                                newShowResultDialog(taskInfo);
                            }
                        }
                        // Runs whether or not a holder existed or a dialog was shown.
                        afterFinish(bundle);
                    }
                });
            }
        }

        /**
         * Maps a state code to a string resource. Codes 1 and 100 to 102 depend on the current
         * task type: type 1 gives the backup check text, any other type the restore check text.
         * 103 and 104 give encrypt and gzip, 105 and 106 backup in progress, 107 and 108 restore
         * in progress. Any other code gives "", which changeProgress treats as keep the old
         * message. Example: 106 gives the backup-doing string.
         */
        private String getStatusDiscriptionMessage(int progressStep) {
            Resources res = context.getResources();
            String s;
            switch (progressStep) {
            case 1:
            case 100:
            case 101:
            case 102:
                if (TaskHoldersManager.getCurrent().getCurrentStatus().taskType == 1) {
                    s = res.getString(R.string.progress_sms_backup_check);
                } else {
                    s = res.getString(R.string.progress_sms_restore_check);
                }
                break;
            case 103:
                s = res.getString(R.string.progress_sms_backup_encrpty);
                break;
            case 104:
                s = res.getString(R.string.progress_sms_backup_gzip);
                break;
            case 105:
            case 106:
                s = res.getString(R.string.progress_sms_backup_doing);
                break;
            case 107:
            case 108:
                s = res.getString(R.string.progress_sms_restore_doing);
                break;
            default:
                s = "";
            }
            return s;
        }
    }

    
    /**
     * Change progress dialog progress value.
     */
    public void changeProgress(int progres, String msg) {
        if (progressDialog != null) {
            // A null or empty message leaves the dialog's current text unchanged; only the
            // progress value moves.
            if (!TextUtils.isEmpty(msg)) {
                progressDialog.setMessage(msg);
            }
            progressDialog.changeProgress(progres);
        }
    }
    
    protected void toast(int resId, int duration) {
        ToastUtil.showMessage(getActivity(), resId, duration);
    }
    
    protected void toast(String text, int duration) {
        ToastUtil.showMessage(getActivity(), text, duration);
    }

    private LeProgressDialog createProgressDialog() {
        LeProgressDialog onekeyProgressDialog = new LeProgressDialog(getActivity());
        // Confirming cancel in the progress dialog runs progressCancelListener.
        onekeyProgressDialog.setOnCancelYesClickListener(progressCancelListener);
        return onekeyProgressDialog;
    }
    
    /**
     * Shows the cancelling message, cancels and clears the current task, then dismisses both
     * dialog fields. dismissDialog swallows each failure, so a null entry does not stop the other
     * dismissal.
     */
    private View.OnClickListener progressCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showLoadingDialog(R.string.cancel_dialog_text);
            TaskHoldersManager.cancelCurrentTask();
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(progressDialog, loadingDialog);

        }
    };

    /**
     * Runs every time the dialog is shown from hidden. It makes the dialog non-cancelable, resets
     * progress, blanks the message and takes the title from the subclass.
     */
    public void initProgressDialog(LeProgressDialog progressDialog) {
        progressDialog.setCancelable(false);
        progressDialog.initProgress();
        progressDialog.setMessage("");
        CharSequence title = getProgressDialogTitle();
        progressDialog.setTitle(title); 
    }

    /**
     * Hides progress first and dismisses any earlier result dialog before replacing the field.
     * Title and message are set only when the builder returns non-empty text, and any exception is
     * caught, so the dialog may not appear.
     */
    public void newShowResultDialog(TaskInfo taskInfo) {
        try {
            hideProgressDialog();
            if (resultDialog != null) {
                resultDialog.dismiss();
            }
            resultDialog = createResultDialog(taskInfo);
            TaskMessageBuilder taskMsgBuilder = new TaskMessageBuilder(getActivity(), taskInfo.operationType);
            String message = taskMsgBuilder.buildResultMessage(taskInfo);
            String title = taskMsgBuilder.buildResultTitle(taskInfo);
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

    /**
     * Each dialog is dismissed in its own try, so an exception from one, including a null entry,
     * does not skip the rest.
     */
    public void dismissDialog(DialogInterface... dialogs) {
        if (dialogs != null) {
            for (DialogInterface dialog : dialogs) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Maps the result code to a dialog: -2, 2 and 4 give a system-exception dialog, 3 and 6 a
     * network tip, 0 a success dialog, and any other code a finish dialog. Example: result 6
     * yields a network tip with its default message.
     */
    private ResultDialog createResultDialog(TaskInfo taskInfo) {
        ResultDialog dialog;
        switch (taskInfo.result) {
        case -2:
        case 2:
        case 4:
            dialog = createSystemExceptionDialog();
            break;
        case 3:
        case 6:
            dialog = createNetworkTipDialog(taskInfo.result);
            break;
        case 0:
            SingleTaskSuccessDialog successDialog = createSuccessDialog(taskInfo.taskType, taskInfo.operationType); 
            dialog = successDialog;
            break;

        default:
            dialog = createFinishDialog();
            break;
        }
        
        return dialog;
    }
    
    private SystemExceptionDialog createSystemExceptionDialog() {
        SystemExceptionDialog sysExceptionDialog = new SystemExceptionDialog(getActivity());
        sysExceptionDialog.setButtonClickListener(resultDialogClick);
        sysExceptionDialog.setOnCancelListener(resultDialogCancelListener);
        return sysExceptionDialog;
    }

    private NetworkTipDialog createNetworkTipDialog(int netErrCode) {
        NetworkTipDialog networkTipDialog = new NetworkTipDialog(getActivity());
        // Only code 3 replaces the message; code 6 keeps the dialog's default text.
        if (netErrCode == 3) {
            networkTipDialog.setMessage(getString(R.string.photo_network_failure));
        }
        networkTipDialog.setButtonClickListener(networkErrDialogClick);
        networkTipDialog.setOnCancelListener(resultDialogCancelListener);
        return networkTipDialog;
    }

    private SingleTaskSuccessDialog createSuccessDialog(int taskType, int operationType) {
        SingleTaskSuccessDialog successDialog = new SingleTaskSuccessDialog(getActivity(), taskType, operationType);
        // Operation type 1 gets the backup listener; every other type gets the restore listener.
        if (operationType == 1) {
            successDialog.setButtonClickListener(backupSuccessDialogClickListener);
        } else {
            successDialog.setButtonClickListener(restoreSuccessDialogClickListener);
        }
        successDialog.setOnCancelListener(resultDialogCancelListener);
        return successDialog;
    }

    private FinishDialog createFinishDialog() {
        FinishDialog finishDialog = new FinishDialog(getActivity());
        finishDialog.setButtonClickListener(resultDialogClick);
        finishDialog.setOnCancelListener(resultDialogCancelListener);
        return finishDialog;
    }
    
    /**
     * Clears the task without cancelling it, since the task has already finished.
     */
    private DialogInterface.OnClickListener resultDialogClick =  new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichBtn) {
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(resultDialog);
        }
    };
    
    /**
     * Cancelling a result dialog cancels and clears the current task, then dismisses both the
     * progress and the result dialogs.
     */
    private DialogInterface.OnCancelListener resultDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            TaskHoldersManager.cancelCurrentTask();
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(progressDialog, resultDialog);
        }
    }; 
    
    /**
     * Clears the task, closes the dialog, then opens the system network settings screen.
     */
    private DialogInterface.OnClickListener networkErrDialogClick =  new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichBtn) {
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(resultDialog);
            Networks.opentNetworkSettingActivity(getActivity());
        }
    };
    
    private DialogInterface.OnClickListener backupSuccessDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichBtn) {
            // Only the negative button starts the login check; on success the cloud page is opened
            // with the returned token, failures go to processAuthFail, and an unreachable server
            // is ignored. For any button the task is cleared and the dialog dismissed at once,
            // without waiting for the login callback.
            if (whichBtn == DialogInterface.BUTTON_NEGATIVE) {
                loginAuthenticator.hasLogin("contact.cloud.sync.example",
                new LoginAuthenticator.Callback() {
                        @Override
                        public void onSuccess(String lpsust, String realmId) {
                            AppManagerUtil.requestCloud(getActivity(), lpsust);
                        }
            
                        @Override
                        public void onFail(int errCode, String errMsg) {
                            processAuthFail(errCode, errMsg);
                        }
            
                        @Override
                        public void onServerUnReachable() {
                        }
                });
            }
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(resultDialog);
        }
    };
    
    private DialogInterface.OnClickListener restoreSuccessDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichBtn) {
            // The negative button opens the default messaging app through a MAIN intent typed for
            // SMS/MMS; the task is cleared for any button.
            if (whichBtn == DialogInterface.BUTTON_NEGATIVE) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("vnd.android-dir/mms-sms");
                startActivity(intent);
            }
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(resultDialog);
        }
    };


    /**
     * Reuses one dialog; it is re-initialized and shown only when not already visible, so repeated
     * calls do not reset a running bar. A failure to create the dialog is printed and otherwise
     * ignored.
     */
    public void showProgressDialog() {
        try {
            if(progressDialog == null) {
                progressDialog = createProgressDialog();
            }
            if (!progressDialog.isShowing()) {
                initProgressDialog(progressDialog);
                progressDialog.show();
            }
        } catch (Exception e) {
            // if can not create new Dialog
            e.printStackTrace();
        }
    }
    
    public void hideProgressDialog() {
        try {
            // Safe to call when no dialog was ever created; exceptions from dismissal are
            // swallowed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Shows the message through DialogUtil rather than the loadingDialog field; hideLoadingDialog
     * closes it through DialogUtil as well. Nothing is shown once detached.
     */
    public void showLoadingDialog(int msgResId) {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                DialogUtil.showProgressDialog(activity, null, activity.getString(msgResId), null, null, true);
            }
        } catch (Exception e) {
        }
    }
    
    public void hideLoadingDialog() {
        DialogUtil.dismissDialog();
    }
    
    /**
     * Runs on the UI thread. Code 2 toasts a fixed resource message and also falls into the else
     * branch, toasting errMsg when it is non-empty. Code 1 shows the network dialog, and other
     * codes toast errMsg. Example: code 2 with a non-empty message gives two toasts.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
    final Activity activity = getActivity();
    if (activity == null) {
        return;
    }
    activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                    String message = context.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(context, message);
                }
                if (errCode == 1) {
                    Utility.getNetDialog(activity).show();
                } else {
                    if (!TextUtils.isEmpty(errMsg)) {
                        ToastUtil.showMessage(context, errMsg);
                    }
                }
            }
        });
    }
    
    /**
     * Called from onResume, onPause and onStop; it uses the focused view's window token and does
     * nothing when no view has focus.
     */
    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Format: void
        // InputMethodManager.hideSoftInputFromWindow(IBinder windowToken, int
        // flags)
        View currView = context.getCurrentFocus();
        if (inputMethodManager != null && currView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        currView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
    
    /**
     * Runs the delete task only on the positive button and dismisses confirmDialog for any button.
     * setTask lets one listener be pointed at a fresh task.
     */
    public class DeleteOnClickListener implements DialogInterface.OnClickListener {
        private AsyncTask delTask;
        
        public DeleteOnClickListener(AsyncTask delTask) {
            this.delTask = delTask; 
        }

        public void setTask(AsyncTask delTask) {
            this.delTask = delTask; 
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (delTask != null) {
                    try {
                        // An AsyncTask runs only once; a second execute throws, which is caught
                        // and printed.
                        delTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }    
                break;
            }
            // Dismisses the dialog stored by batchDelete, so this listener is meant for that
            // dialog.
            confirmDialog.dismiss();
        }
    }
    
    private Dialog confirmDialog;
    
    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }
    
    protected void batchDelete(DeleteOnClickListener dialogsListener) {
        // Each call builds a new confirm dialog and overwrites the field that
        // DeleteOnClickListener later dismisses.
        confirmDialog = Dialogs.createDeleteConfirmDialog(context, dialogsListener, R.string.action_operate, R.string.operate_batch_delete_sms_message);
        confirmDialog.show();
    }
    
    protected void setOnNetButtonClicked(View.OnClickListener onClickListener) {
        this.onNetClickListener = onClickListener;
    }

    /**
     * Each non-null array is added under its key. The time range is added only when both bounds
     * are non-null, and the keyword only when non-empty. Example: only sid set gives
     * {"sid":[...]}; all null or empty gives "{}".
     */
    protected String buildRequestData(JSONArray sid, JSONArray phones,
            JSONArray rejectSid, JSONArray rejectPhones, Long stime, Long etime, String keyword)
            throws JSONException {
        JSONObject reqJson = new JSONObject();

        if (sid != null) {
            reqJson.put("sid", sid);
        }
        if (phones != null) {
            reqJson.put("phones", phones);
        }
        if (rejectSid != null) {
            reqJson.put("reject_sid", rejectSid);
        }
        if (rejectPhones != null) {
            reqJson.put("reject_phone", rejectPhones);
        }
        if (stime != null && etime != null) {
            reqJson.put("stime", stime);
            reqJson.put("etime", etime);
        }
        if (!TextUtils.isEmpty(keyword)) {
            reqJson.put("keyword", keyword);
        }
        return reqJson.toString();
    }
    
    protected void startDelete(final AsyncTask deleteTask) {
        // Shows an HTML-formatted confirm prompt; no reference to this dialog is kept, unlike
        // batchDelete.
        DialogUtil.showTipDialog(context, context.getString(R.string.action_operate), Html
                .fromHtml(context.getString(R.string.operate_batch_delete_message)), context
                .getString(R.string.exit_dialog_confirm), context.getString(R.string.exit_dialog_cancel), false,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Other buttons leave the task unstarted.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (deleteTask != null) {
                                try {
                                    // Executing a task that already ran throws; the exception is
                                    // caught and printed so the dialog callback completes.
                                    deleteTask.execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }
}
