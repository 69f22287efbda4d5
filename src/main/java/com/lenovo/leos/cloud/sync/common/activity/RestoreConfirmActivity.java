/*
 * Shows a confirmation screen for restoring an SD-card backup to the phone, including reinstalling
 * backed-up apps. initFileNames reads a FileReadFinishMessage from the launching intent into a
 * four-slot file-name array. getAppList reads the app file from that array on a background task
 * and then installs a filled adapter. showListView then calls initBottom, which hides the bottom
 * bar when no contact, SMS or call-log file exists. startInstall checks signatures and installs on
 * a worker thread, and installFinish reports back on the UI thread; operation type 2 ties tasks
 * and messages to this screen.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppRestoreExpandableAdatper;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.IMessageBuilder;
import com.lenovo.leos.cloud.sync.onekey.manager.builder.MessageBuilderFactory;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RestoreConfirmActivity extends OnekeyTaskActivity {

    /**
     * Null until initFileNames reads it from the intent; both adapters built in getAppList receive
     * it.
     */
    private FileReadFinishMessage itemMessage;

	@Override
	protected void makeWindowSize(int width) {
		super.makeWindowSize(width);
		 // Applied after the base sizing, so the window sits vertically centred against the right
		 // edge.
		 getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	}
    
    private AppInstallerProxy installer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        installer = new AppInstallerProxy();
        setTopTitle(getString(R.string.regain_sdcard));
        setSDLocationVisible(false);
    }

	@Override
	protected void getAppList() {
		List<LocalAppInfo> apps = Collections.emptyList();
        // An empty adapter goes in first so appAdatper is non-null for onResume and installFinish
        // while the background read runs.
        appAdatper = new SDcardAppRestoreExpandableAdatper(this, this, apps, itemMessage);
        // Read the backed-up app list off the UI thread, then rebuild the adapter
        new AsyncTask<Void, Void, List<LocalAppInfo>>() {
			
			@Override
			protected List<LocalAppInfo> doInBackground(Void... params) {
				List<LocalAppInfo> apps = new ArrayList<LocalAppInfo>();
				
				try {
					// Slot 3 holds the app backup file; if it is null or empty the task returns an
					// empty list.
					if(!TextUtils.isEmpty(fileNames[3])) {
		                AppPackageFileReaderV2 appReader =
		                        new AppPackageFileReaderV2(fileNames[3]);
		                apps = appReader.readAppList(getApplicationContext());
		            }
				} catch(Exception e) {
					e.printStackTrace();
				}
	            return apps;
			}
			
			@Override
			protected void onPostExecute(List<LocalAppInfo> result) {
				 // onPostExecute runs on the UI thread, so replacing the adapter and showing the
				 // list is allowed here.
				 appAdatper = new SDcardAppRestoreExpandableAdatper(RestoreConfirmActivity.this, RestoreConfirmActivity.this, result, itemMessage);
				 appList.setAdapter(appAdatper);
				 showListView();
			}
			
		}.execute();
       
	}
    
	
    @Override
    protected void updateOperationMsg(TaskInfo taskInfo, TextView taskView) {
    	String item = getString(taskInfo.titleResource);
        // Zero added and zero updated gives the "no change" text even when countOfDel is non-zero.
        if (taskInfo.countOfAdd == 0 && taskInfo.countOfUpdate == 0) {
            // In Russian the item title is lower-cased inside the sentence, except the "SMS"
            // title.
            if( Messagebuilder.isLanguage(this, "ru") && !"SMS".equals(item) ){
                if(item!= null){
                    item=item.toLowerCase(Locale.getDefault());
                }
            }
            taskView.setText(getString(R.string.no_change_in_phone, item ));
        } else {
            IMessageBuilder msgBuilder = MessageBuilderFactory.getMessageBuilder(mContext, 0, getOperationType());
            String finalResult = msgBuilder.newOperationMessage(item, taskInfo.countOfAdd,
                                                                taskInfo.countOfUpdate, taskInfo.countOfDel);
            taskView.setText(finalResult);
        }
    }
    
    /**
     * True from the moment startInstall launches the worker thread until installFinish runs on the
     * UI thread.
     */
    private boolean isInstalling = false;
    
    public boolean isInstalling() {
    	return isInstalling;
    }
    
    public void startInstall(LocalAppInfo appInfo) {
        try {
            final File apk = appInfo.asFile();
            // When the backed-up APK file is missing, nothing happens and no message is shown.
            if (apk.exists()) {
                // An app that is not installed (no local key) has no signature to clash with; an
                // installed one is replaced only by an APK of the same signature.
                String localKey = SignatureUtil.getAPKPublicKey(this, appInfo.getPackageName());
                // Stays empty when the app is not installed; the check below then passes on the
                // empty localKey alone.
                String APKKey = "";
                if (!TextUtils.isEmpty(localKey)) {
                    APKKey = SignatureUtil.getAPKPublicKey(this, apk);
                }
                if (TextUtils.isEmpty(localKey) || SignatureUtil.checkSignature(localKey, APKKey)) {
                    // Installation blocks, so it runs on a worker thread. installFinish then posts
                    // the result back to the UI thread, which clears isInstalling again.
                    isInstalling = true;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            int resultCode = installer.normalInstallApk(RestoreConfirmActivity.this, apk);
                            installFinish(resultCode);
                        }

                    }).start();
                } else {
                    // Installed app signed with a different key: the install is refused and the
                    // list is refreshed.
                    showToast(getString(R.string.app_recommend_duplicated));
                    appAdatper.notifyDataSetChanged();
                }

            }
        } catch (Exception e) {
            // Any failure here is only logged; isInstalling is not set if the exception comes
            // before the thread starts.
            e.printStackTrace();
        }
    }
    
    protected void installFinish(final int resultCode) {
        runOnUiThread(new Runnable() {
           
            @Override
            public void run() {
            	isInstalling = false;
                // Result 1 shows success, and -2, -4 and -13 each show their own failure text. Any
                // other code shows no toast but still refreshes the list.
                switch (resultCode) {
                    case 1:
                        showToast(getString(R.string.app_installed_success));
                        break;

                    case -2:
                        showToast(getString(R.string.app_installed_apk_invalid_fail));
                        break;

                    case -4:
                        showToast(getString(R.string.app_installed_insufficient_storage_fail));
                        break;

                    case -13:
                        showToast(getString(R.string.app_recommend_duplicated));
                        break;

                    default:
                        break;
                }
                appAdatper.notifyDataSetChanged();
            }
        });
    }
    

    @Override
    protected void showListView() {
	     super.showListView();
	     initBottom();
    }
	
	@Override
	protected void setBottomButtonText() {
		backupButton.setText(R.string.action_recovery);
	}

    @Override
    protected Date getTime() {
        // The restore time shown is the moment of the call, not a time stored in the backup.
        return new Date();
    }

    @Override
    protected void setTimeBarText() {
        // Some languages need a space between the label and the time, others join them directly.
        if (Messagebuilder.isBlankLanguage(this)) {
            timeBar.setText(getString(R.string.restore_time) + " " + formattedTime());
        } else {
            timeBar.setText(getString(R.string.restore_time) + formattedTime());
        }

    }

    @Override
    protected void initFileNames() {
	    Intent intent = getIntent();
	    intent.getSerializableExtra("itemMessage");
	    itemMessage = (FileReadFinishMessage) intent.getSerializableExtra("itemMessage");
	    // Slots are 0 contacts, 1 SMS, 2 call log and 3 apps; getAppList and initBottom index into
	    // this order.
	    fileNames = new String[4];
	    fileNames[0] = itemMessage.getContactFileName();
	    fileNames[1] = itemMessage.getSmsFileName();
	    fileNames[2] = itemMessage.getCalllogFileName();
	    fileNames[3] = itemMessage.getAppFileName();
	    
    }

    @Override
    protected void initBottom() {
	    // Apps are ignored here, so an apps-only backup hides the bottom bar. The null check skips
	    // layouts without one.
	    if(TextUtils.isEmpty(fileNames[0]) 
			    && TextUtils.isEmpty(fileNames[1])
			    && TextUtils.isEmpty(fileNames[2])
			    && null!=bottomLayout) {
		    bottomLayout.setVisibility(View.GONE);
	    }
	    
    }

	
    @Override
    protected void initMainTopBarTitle() {
        mainTopBar.setTitle(R.string.restore_to_phone);
    }
    @Override
    protected int getOperationType() {
	    // Value 2 must match the op type tested in isSelfTask and is passed to the message builder
	    // factory.
	    return 2;
    }

    @Override
    protected void initFinishedTitle() {
    }
    @Override
    protected String getReaperAction() {
	    return "SDR";
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 10 only refreshes the app list, and its result code is ignored.
    	if (requestCode == 10) { 
    		appAdatper.notifyDataSetChanged();
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    protected boolean isSelfTask(){
    	// Only tasks whose SD-card op type is 2, the value from getOperationType, belong to this
    	// screen.
    	return sdcardHolder.getOpType()==2;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes install states on return to this screen; the null check covers a resume before
        // getAppList has set the adapter.
        if (appAdatper != null)
            appAdatper.notifyDataSetChanged();
    }
}
