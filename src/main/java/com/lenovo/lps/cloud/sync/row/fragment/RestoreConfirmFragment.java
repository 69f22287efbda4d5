/*
 * Shows the contents of one SD-card backup (contacts, SMS, call log and app packages, as given by
 * a FileReadFinishMessage) in a dialog fragment, lets the user pick items and restores them
 * through a static SDCardHolder shared by every instance. setData must be called before the view
 * is created, because onCreateView builds the views, reads the file names from that message and
 * starts a background load of the backed-up app list. Pressing the bottom button starts the
 * restore, but only if no SD-card, manager or auto task is running. A ProgressListener then moves
 * progress and the final per-item results onto the UI thread in a multi-progress dialog. Single
 * apps are installed on a worker thread after a signature check, and the result comes back through
 * installFinish.
 */
package com.lenovo.lps.cloud.sync.row.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lenovo.leos.cloud.sync.app.installer.AppInstaller;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SDCardTaskStatus;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.message.DateFormat;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressView;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppExpandableAdatper;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppRestoreExpandableAdatper;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardMulitProgressDialog;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class  RestoreConfirmFragment extends DialogFragment{
    /**
     * Static, so restore status outlives any one fragment instance; the static isSdcardTaskRunning
     * reads it without an instance.
     */
    protected static final SDCardHolder sdcardHolder = new SDCardHolder();
    protected static String sdCardName;

    protected TextView newContact,newDial,newSMS,newApp;

    protected TextView topTitle;
    protected TextView sdLocation;

    protected Button comfirmButton, backupButton;
    protected ExpandableListView appList;
    protected LinearLayout selectList;
    protected RelativeLayout listLayout,progressLoadingLayout;
    protected View topTitleCenterLine;

    protected TextView timeBar;
    protected SDcardAppExpandableAdatper appAdatper;
    protected LinearLayout bottomLayout;
    protected SDcardMulitProgressDialog sdcardMultiProgressDialog;
    protected OnekeyFinishedView onekeyFinishedView;
    protected OnekeyProgressView onekeyProgressView;

    protected Context context;
    protected View root;
    /**
     * Indexed 0 contacts, 1 SMS, 2 call log, 3 app package, filled by initFileNames; an empty
     * entry means the backup lacks that kind of data.
     */
    protected String[] fileNames;
    
    private AppInstallerProxy installer;
    
    /**
     * True from the start of an install thread until installFinish handles its result on the UI
     * thread.
     */
    private boolean isInstalling = false;
	/**
	 * Must be set through setData before onCreateView, since initFileNames dereferences it.
	 */
	private FileReadFinishMessage itemMessage;
    
    
    /**
     * Goes ahead only when the adapter reports a selection; otherwise it shows a tip and nothing
     * starts.
     */
    protected View.OnClickListener confirmButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if (appAdatper.isItemSelected()) {
                boolean[] hasCheckeds = getAdapterChecked();
                sdcardHolder.setChecked(hasCheckeds);
                StringBuilder itemBuilder = new StringBuilder();
                // Builds 1-based indices of the checked contact, SMS and call-log entries for
                // tracking; the app entry (index 3) is never added to this string.
                if(hasCheckeds[0] == true)
                    itemBuilder.append(1).append(",");
                if(hasCheckeds[1] == true)
                    itemBuilder.append(2).append(",");
                if(hasCheckeds[2] == true)
                    itemBuilder.append(3).append(",");
                String selectString;
                // Drops the trailing comma: checks [true,false,true] give "1,3," which becomes
                // "1,3"; with only apps checked the builder is empty and the result is "".
                if (itemBuilder.length()>1) {
                    selectString = itemBuilder.substring(0, itemBuilder.length() - 1);
                }else{
                    selectString = "";
                }
                reaperRecord(selectString);
                // Clears both views first so only rows for the current selection become visible
                // below.
                onekeyFinishedView.invisibleAll();
                onekeyProgressView.invisibleAll();
                setVisibilityOfProgress(hasCheckeds);
                OperationEnableTimer.disableOperation();
                // The realm and lpsust arguments are not read by startTask's body, so nulls are
                // passed.
                startTask(null, null);
            } else {
                ToastUtil.showMessage(context, getString(R.string.muti_choose_tip),Toast.LENGTH_LONG);
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container must be non-null here, as its context becomes the fragment's context for all
        // later view and dialog work.
        context = container.getContext();
        root = inflater.inflate(R.layout.one_key_comfirm_restore_layout, container, false);
        initMainTopBar();
        // The progress dialog is built before initView because the confirm flow and adapter
        // callbacks use its finished and progress views.
        initMultiProgressDialog();
        initView();
        installer = new AppInstallerProxy();
        // Runs after initView, which looks up the line and location views it hides.
        setSDLocationVisible(false);
        return root;
    }
    
    /**
     * Sets a placeholder adapter on an empty list at once so appAdatper is never null while the
     * background read runs; the list view itself only receives the later adapter.
     */
    protected void getAppList() {
    	
    	final List<LocalAppInfo> empty = Collections.emptyList();
    	
    	appAdatper = new SDcardAppRestoreExpandableAdatper(this,context,empty,itemMessage);
    	
    	new AsyncTask<Void, Void, List<LocalAppInfo>>(){

			@Override
			protected List<LocalAppInfo> doInBackground(Void... params) {
				AppPackageFileReaderV2 reader;
				List<LocalAppInfo> backupedApp = new ArrayList<LocalAppInfo>();
				try {
					// No app package name means no read; any reader failure is printed and the
					// empty list is returned, so the list still appears.
					if (!TextUtils.isEmpty(fileNames[3])) {
					reader = new AppPackageFileReaderV2(fileNames[3]);
					backupedApp = reader.readAppList(context.getApplicationContext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return backupedApp;
			
			}
			
			// Runs on the UI thread; it replaces the placeholder adapter with one over the read
			// apps and swaps the loading spinner for the list.
			protected void  onPostExecute(List<LocalAppInfo> result) {
				
				appAdatper = new SDcardAppRestoreExpandableAdatper(RestoreConfirmFragment.this,context,result,itemMessage);
				appList.setAdapter(appAdatper);
				showListView();
			}
    		
    	}.execute();
        
    }

    protected void initFileNames() {
        fileNames = new String[4];
        fileNames[0] = itemMessage.getContactFileName();
        fileNames[1] = itemMessage.getSmsFileName();
        fileNames[2] = itemMessage.getCalllogFileName();
        fileNames[3] = itemMessage.getAppFileName();
    }
    
    /**
     * Current time, shown in the time bar; kept as a method so a subclass can supply another time.
     */
    protected Date getTime() {
        return new Date();
    }
    

    
    /**
     * Picks text from the add and update counts: both zero gives the no-change message; add=3,
     * update=0 gives the added part only; both non-zero joins the two parts with a comma.
     */
    protected void updateOperationMsg(TaskInfo taskInfo,TextView taskView) {
        if (taskInfo.countOfAdd == 0 && taskInfo.countOfUpdate ==0) {
            taskView.setText(getString(R.string.no_change_in_phone,getString(taskInfo.titleResource)));
        }else {
        	String param1 = getString(taskInfo.titleResource);
        	String param2 = "";
        	String param3 = "";
        	String param4 = "";
        	if(taskInfo.countOfAdd != 0){
        		param2 = getString(R.string.new_in_phone1,taskInfo.countOfAdd);
        	}
            if (taskInfo.countOfUpdate != 0) {
            	param4 = getString(R.string.changed_in_phone1,taskInfo.countOfUpdate);
            }
            if(!TextUtils.isEmpty(param2) && !TextUtils.isEmpty(param4)){
            	param3 = ",";
            }
            taskView.setText(getString(R.string.in_phone,param1,param2,param3,param4));
        }



    }

	/**
	 * Only stores the message; it takes effect when the view is next created.
	 */
	public void setData(FileReadFinishMessage data) {
		itemMessage = data;

	}
     
    /**
     * Label followed by getTime formatted for the activity's locale; needs getActivity to be
     * non-null.
     */
    protected void setTimeBarText() {
        timeBar.setText(getString(R.string.restore_time) + new DateFormat(getActivity()).dateTimeFormat(getTime()));
    }
    

    
	/**
	 * Does nothing if the backed-up APK file is missing; all exceptions are printed and swallowed,
	 * so the caller gets no result.
	 */
	public void startInstall(final LocalAppInfo appInfo) {  
		try {
			final File apk = appInfo.asFile();
			if (apk.exists()) {
				// Key of the installed package. If none is found, the app is not installed and has
				// no signature to clash with.
				String localKey = SignatureUtil.getAPKPublicKey(
						context, appInfo.getPackageName());
				String APKKey = "";
				// The APK's own key is needed only when an installed copy exists to compare
				// against.
				if (!TextUtils.isEmpty(localKey)) {
					APKKey = SignatureUtil
							.getAPKPublicKey(context, apk);
				}
				if (TextUtils.isEmpty(localKey) || SignatureUtil.checkSignature(localKey, APKKey)) {
					// Installing blocks, so it runs on a separate thread and reports back through
					// installFinish. isInstalling is set only here, as only installFinish clears it.
					isInstalling = true;
					new Thread(new Runnable() {

						@Override
						public void run() {
							int resultCode = installer
									.normalInstallApk(context, apk);
							installFinish(resultCode);
						}
					}).start();
				}else{
					// Key mismatch: no install is attempted and the adapter is refreshed so the
					// row redraws.
					showToast(getString(R.string.app_recommend_duplicated));  
					appAdatper.notifyDataSetChanged();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when the app list is ready; initBottom may hide the bottom bar again right after it
	 * is shown.
	 */
	protected void showListView(){
		listLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		progressLoadingLayout.setVisibility(View.GONE);
		initBottom();
	}

	/**
	 * With no contact, SMS or call-log file the bottom restore bar stays hidden, as an app-only
	 * backup is handled per app in the list.
	 */
	protected void initBottom() {
		if (TextUtils.isEmpty(fileNames[0]) && TextUtils.isEmpty(fileNames[1]) && TextUtils.isEmpty(fileNames[2])) {
			if(bottomLayout != null){
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}

	protected void setBottomButtonText() {
            backupButton.setText(R.string.action_recovery);
	}
	
	/**
	 * Called on the install worker thread, so the state change, toast and adapter refresh are
	 * posted to the UI thread.
	 */
	protected void installFinish(final int resultCode) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isInstalling = false;  
				switch (resultCode) {
				case AppInstaller.INSTALL_RESULT_SUCCESS:
					showToast(getString(R.string.app_installed_success));
					break;
				case AppInstaller.INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE:
					showToast(getString(R.string.app_installed_insufficient_storage_fail));
					break;
				case AppInstaller.INSTALL_RESULT_FAILED_INVALID_APK:
					showToast(getString(R.string.app_installed_apk_invalid_fail));
					break;
				case AppInstaller.INSTALL_RESULT_FAILED_CONFLICTING_PROVIDER:
					showToast(getString(R.string.app_recommend_duplicated));
					break;
				// Other result codes give no toast, but the adapter is still refreshed below.
				default:
					break;
				}
				appAdatper.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Hides both side buttons of the top bar and sets the title.
	 */
	protected void initMainTopBar() {
        findViewById(R.id.sd_left_btn).setVisibility(View.GONE);
        findViewById(R.id.sd_right_btn).setVisibility(View.GONE);
        topTitle = (TextView) findViewById(R.id.sd_title);
        topTitle.setText(getString(R.string.regain_sdcard));
	}
	
	/**
	 * Looks only inside the inflated layout, so it works only after onCreateView has set root.
	 */
	public View findViewById(int id) {
	    return root.findViewById(id);
	}
    /**
     * Reuses an existing dialog and rebinds the finished and progress views and their buttons from
     * it; the elapsed time is logged.
     */
    protected void initMultiProgressDialog() {
        long star = System.currentTimeMillis();
        if( sdcardMultiProgressDialog == null){
			sdcardMultiProgressDialog = new SDcardMulitProgressDialog(context);
		}
		onekeyFinishedView = (OnekeyFinishedView)sdcardMultiProgressDialog.getContentAfterView();
		onekeyProgressView = (OnekeyProgressView)sdcardMultiProgressDialog.getContentProgressView();
		// The dialog is closed first, ignoring any error, and status is read before cancelTask so
		// a wait dialog appears while a running task stops.
		onekeyProgressView.setOnCancelListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					sdcardMultiProgressDialog.dismiss();
				} catch (Exception e) {
				}finally {
	                SDCardTaskStatus status = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
	                if (status != null && status.taskStatus == TaskStatus.STATUS_PROGRESS) {
	                	DialogUtil.showProgressDialog(context, null, getString(R.string.click_sync_cancle_watting_tips), null, null,true);
	                }  
	            } 
				// The wait dialog is dismissed later in doFinishView when the cancelled task
				// reports its finish.
				sdcardHolder.cancelTask();
				appAdatper.updateSDAvailable();
				ReaperUtil.trackUserAction("sdcardRestoreCancel", "sdcardRestoreSelect");
			}
			
		});
        // Closes the result dialog, restores the bottom bar under the initBottom rule, clears the
        // holder's finished task and calls the goback hook.
        comfirmButton = (Button) onekeyFinishedView.findViewById(R.id.finished_comfirm_button);
        comfirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    sdcardMultiProgressDialog.dismiss();
                } catch (Exception e) {
                }
                bottomLayout.setVisibility(View.VISIBLE);
                initBottom();

                sdcardHolder.clearTask();
                appAdatper.updateSDAvailable();
                goback();
            }
        });
        newContact = (TextView) onekeyFinishedView.findViewById(R.id.new_contact);
        newDial = (TextView) onekeyFinishedView.findViewById(R.id.new_dial);
        newSMS = (TextView) onekeyFinishedView.findViewById(R.id.new_message);
        newApp = (TextView) onekeyFinishedView.findViewById(R.id.new_app);
        long end = System.currentTimeMillis();
        Log.d("####","init progress dialog time" + (end -star));
        
    }
    
    /**
     * File names come first since initBottom and getAppList read them; the list and bottom bar
     * stay hidden behind the loading spinner until the app list loads.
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
        appList = (ExpandableListView)findViewById(R.id.app_list);
        
        listLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        progressLoadingLayout.setVisibility(View.VISIBLE);
		
        getAppList();
        long end = System.currentTimeMillis();
        Log.d("####","init view time" + (end - star));
    }
    

    /**
     * The centre line and the location text are always shown or hidden together.
     */
    protected void setSDLocationVisible(boolean visible) {
        topTitleCenterLine.setVisibility(visible? View.VISIBLE : View.GONE);
        sdLocation.setVisibility(visible? View.VISIBLE : View.GONE);
    }

	protected void showToast(String msg){
		ToastUtil.showMessage(context, msg);
	}

	/**
	 * Empty here; called after the user confirms the result dialog, so a subclass can navigate
	 * away.
	 */
	public void goback() {
	   
		
	}
	
	/**
	 * Expects at least four flags (contacts, SMS, call log, apps), as setVisibilityOfProgress
	 * reads index 3.
	 */
	private boolean[] getAdapterChecked() {
        return appAdatper.getHasChecked();
    }
    
    /**
     * Records the start action, the user name and the selected item string as analytics
     * parameters.
     */
    private  void reaperRecord(String selectString){
        ReaperUtil.trackUserAction("sdcardBackupStart","sdcardBackupSelect");
        ReaperUtil.setParam(1, "userName", Utility.getUserName(context));
        ReaperUtil.setParam(2, "checkItems", selectString);
        ReaperUtil.trackEvent("PCMSDcard", "sdcardRestoreSelect", String.valueOf(-1), -1);
    }
   
    /**
     * Each checked flag turns on its own progress row, in the same index order as fileNames.
     */
    protected void setVisibilityOfProgress(boolean[] hasCheckeds){
        if (hasCheckeds[0] == true)
            onekeyProgressView.visibleContactProgress();
        if (hasCheckeds[1] == true)
            onekeyProgressView.visibleSMSProgress();
        if (hasCheckeds[2] == true)
            onekeyProgressView.visibleDialProgress();
        if (hasCheckeds[3] == true)
            onekeyProgressView.visibleAppProgress();
    }

    /**
     * Shows the dialog, holds a wake lock (released in the listener's onFinish), starts the
     * restore with the selected apps, then clears check marks so the next restore starts empty.
     */
    protected void startTask(final String realm,final String lpsust){
        // only one sdcard, manager or auto task may run at a time
        if (!isSdcardTaskRunning()&&!isAutoTaskRunning()) {
        	showMultiProgressDialog();
        	appAdatper.updateSDAvailable();
        	WakeLockUtil.acquireWakeLock(context);
        	sdcardHolder.startRestoreTask(context,fileNames,appAdatper.getSelectedApp(),progressListener); 
        	appAdatper.clearCheckState();
		} else{
			ToastUtil.showMessage(context,getString(R.string.onekey_running_msg));
		}
    }
    /**
     * Needs the holder to have a current status, since its taskStatus is read without a null
     * check; the two log calls only trace which source is busy.
     */
    public static boolean isSdcardTaskRunning(){
        SDCardTaskStatus status = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        if(isManagerTaskRunning()){
            LogUtil.d("isManagerTaskRunning....");
        }
        if(status.taskStatus == TaskStatus.STATUS_PROGRESS){
            LogUtil.d("TaskStatus.STATUS_PROGRESS...");
        }
        if (status.taskStatus == TaskStatus.STATUS_PROGRESS||isManagerTaskRunning()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Any current auto task counts as running, whatever its status.
     */
    public static boolean isAutoTaskRunning(){
    	 if(AutoTaskHoldersManager.getCurrent()!=null)return true;
    	 return false;
    }

    /**
     * Callbacks may arrive off the UI thread, so every view update is posted; the bundle's
     * moduleKey picks the row and progressFactor[0] is its value.
     */
    private ProgressListener progressListener = new ProgressListener(){
        public void onProgress(int status, final int[] progressFactor,
                final Bundle bundle) {
            final int taskId = bundle.getInt("moduleKey");
            ThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    onekeyProgressView.setProgressing(taskId, progressFactor[0]);
                }
            });
        }

        // Transfer progress is ignored; only module progress and finish reach the UI.
        public void onTransferProgress(int status, int[] progressFactor,
                Bundle bundle) {
        }

        // The wake lock taken in startTask is released before the finish view is posted.
        public void onFinish(final Bundle bundle) {
        	WakeLockUtil.releaseWakeLock();
            ThreadUtil.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    doFinishView(bundle);
                }
            });

        }
        
    };
    
	/**
	 * Builds the window-width variant if no dialog exists yet; if show throws, the dialog is
	 * dismissed rather than left half shown.
	 */
	public void showMultiProgressDialog(Context context, String title,
			boolean isCustomActionDismiss) {

		if (sdcardMultiProgressDialog == null) {
			sdcardMultiProgressDialog = createMultiProgressDialog(context);
		}

		sdcardMultiProgressDialog.setTitle(title);
		sdcardMultiProgressDialog
				.setCustomDismissAction(isCustomActionDismiss);
		try {
			sdcardMultiProgressDialog.show();
		} catch (Exception e) {
			sdcardMultiProgressDialog.dismiss();
		}
	}
    
    /**
     * Switches the dialog to its progress content and shows it titled as an SD-card restore,
     * without a custom dismiss action.
     */
    private void showMultiProgressDialog(){
        onekeyProgressView.initTitle(2);
        sdcardMultiProgressDialog.showProgressView();
        showMultiProgressDialog(context,context.getString(R.string.regain_sdcard), false);
    }
    
    /**
     * Null-safe: no current holder or no status means no manager task is running.
     */
    private static boolean isManagerTaskRunning(){
        TaskHolder currentTaskHolder = TaskHoldersManager.getCurrent();
        if (null != currentTaskHolder) {
            TaskStatus currentStatus = currentTaskHolder.getCurrentStatus();
            if (null != currentStatus) {
                return (currentStatus.taskStatus == TaskStatus.STATUS_PROGRESS);
            }
        }
        return false;
    }

    /**
     * Sets the field as well as returning it; after each show the window width is reset to wrap
     * its content.
     */
    public SDcardMulitProgressDialog createMultiProgressDialog(Context context) {
        sdcardMultiProgressDialog = new SDcardMulitProgressDialog(context) {
			
			@Override
			public void show() {
				super.show();
				Window w = getWindow(); 
                WindowManager.LayoutParams ps = w.getAttributes();
                ps.width=WindowManager.LayoutParams.WRAP_CONTENT;
                w.setAttributes(ps);
			}
		};

        return sdcardMultiProgressDialog;
    }

    /**
     * A cancelled run only clears the progress and finished views and closes the wait dialog; a
     * finished run shows per-item results.
     */
    private void doFinishView(Bundle bundle) {
        appAdatper.updateSDAvailable();
        if(bundle!=null &&bundle.getBoolean("task_iscanceled", false)){
            onekeyProgressView.clearProgress();
            onekeyProgressView.invisibleAll();
            onekeyFinishedView.invisibleAll();
            DialogUtil.dismissDialog();
            return;
        }
        showFinishDialog();
        initTaskResultMessage();
        initFinshBar();
        
    }

    /**
     * If the dialog is gone, initMultiProgressDialog rebuilds it and rebinds the result text views
     * before the finished view is shown.
     */
    protected void showFinishDialog(){
        selectList.requestFocus();
        DialogUtil.setDialogTitle(getString(R.string.restore_from_sd_success));
		if(sdcardMultiProgressDialog!=null)
			sdcardMultiProgressDialog.showFinisedView();
        else{
        	initMultiProgressDialog();
        	sdcardMultiProgressDialog.showFinisedView();
        }
    }


	/**
	 * Only checked tasks get text; a result code with no branch of its own shows the
	 * unknown-exception text with that code.
	 */
	protected void initTaskResultMessage() {
		TaskInfo[] taskInfos = sdcardHolder.getTaskList();
		for (TaskInfo taskInfo : taskInfos) {
			if (taskInfo.checked) {
				TextView taskView = getTaskView(taskInfo.taskType);
				// 任务正常结束
				if (taskInfo.result == 0) {
					updateOperationMsg(taskInfo,taskView);
					// 文件不合法
				} else if (taskInfo.result == 7) {
					String errorMsg = getString(R.string.file_not_exist1)
							+ "," + getString(R.string.error_code) + taskInfo.result;
					taskView.setText(errorMsg);
					// 无条目
				} else if (taskInfo.result == 110) {
					taskView.setText(getString(R.string.no_data_exist1,
			                        getString(taskInfo.titleResource))
			                        + ","
			                        + getString(R.string.error_code)
			                        + taskInfo.result);
					// 文件不存在
				} else if (taskInfo.result == 8) {
					taskView.setText(getString(R.string.file_noexist)
							+ "," + getString(R.string.error_code)
							+ taskInfo.result);
					// 未知异常
				} else if (taskInfo.result == 2) {
					taskView.setText(getString(R.string.unknown_exception) + "," + getString(R.string.error_code)
							+ taskInfo.result);
					// 取消任务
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
     * Shows a result row for each checked task, chosen by its task type (0 to 3); other types show
     * none.
     */
    protected void initFinshBar() {
        TaskInfo[] taskInfos = sdcardHolder.getTaskList();
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.checked ){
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
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Maps task types 0 to 3 to the contact, SMS, call-log and app result views; any other type
     * gives null.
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
        default:
            break;
        }
        return taskView;
   
    }


    
    /**
     * Refreshes the app rows when the fragment returns to the foreground, once the adapter exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(appAdatper != null)
        	appAdatper.notifyDataSetChanged();
    }
}
