/*
 * Shows the about screen: the app version read from the package manager, a top bar whose left
 * button closes the screen, a row that starts a version-update check, and a row that opens a mail
 * composer. The update row passes updateVersionHandler to VersionUpdateUtil, which can post
 * messages back to it. Message 1 reruns the automatic update with the same handler, and message 2
 * shows the network dialog.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.lps.cloud.sync.row.R;

public class AboutActivity extends SyncReaperActivity{
    public final static String TAG="AboutActivity";
	public final static String WEIBO_ATTENTIONED="WEIBO_ATTENTIONED";
	public static final String INTRODUCE_FROM_ABOUT="introducefromabout";
    
	private ProgressDialog loadingDialog;
	private ListTopBar mainTopBar;

	
	/**
	 * Created while the activity is being constructed, so it is bound to that thread's looper.
	 * Only what values 1 and 2 are handled; any other value is ignored.
	 */
	private  Handler  updateVersionHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					VersionUpdateUtil.autoUpdateVersion(AboutActivity.this, updateVersionHandler);
					break;
				case 2:
					Utility.getNetDialog(AboutActivity.this).show();
					break;
			}
		}
		
	};


	/**
	 * Gets the result from the package manager. A null or empty versionName becomes "0.1.0". If
	 * the lookup throws, versionName has not yet been reassigned, so the method returns the
	 * initial empty string.
	 */
	private String getAppVersionName() {
		String versionName = "";
		try {
		    PackageManager pm = this.getPackageManager();  
		    PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);  
			versionName =pi.versionName;
			if (null != versionName  && versionName.length() > 0) {
				return versionName;
			} else {
				versionName = "0.1.0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	private void initMainTopBar(){
		mainTopBar = (ListTopBar)findViewById(R.id.top_bar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.setting_about);
		mainTopBar.setBackCallOnClick( new ListTopBar.BackCallOnClickTopView() {
			@Override
			public void onClickRightHideBtn(View v, boolean isShowDialog) {
			}
			@Override
			public void onClickLeftBtn(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("setAbout");
		setContentView(R.layout.settingv3_about_info);
		initMainTopBar();
		// Configured as a non-cancelable dialog with no title bar; requestWindowFeature has to run
		// before the dialog is first shown.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setMessage("Loading...");
		loadingDialog.setCancelable(false);
		TextView about_version= (TextView)findViewById(R.id.about_version);
		about_version.setText(getAppVersionName());
		findViewById(R.id.update_version_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 更新版本
				if (OperationEnableTimer.isEnable()) {
					// Any exception from the update call is printed and swallowed, so the lockout
					// below is still applied after a failed call.
					try {
						VersionUpdateUtil.autoVersionByMenu(AboutActivity.this, updateVersionHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Paired with isEnable above, this drops repeated taps on the update row until
					// the timer re-enables it.
					OperationEnableTimer.disableOperation(2000);
				}
			}
		});
		findViewById(R.id.contact_us_layout).setOnClickListener(new View.OnClickListener() {
			//联系我们
			@Override
			public void onClick(View v) {
				
				// If no installed app handles ACTION_SENDTO for a mailto URI, startActivity throws
				// ActivityNotFoundException; it is caught and printed, and nothing is shown.
				try {
					Intent dataIntent = new Intent(Intent.ACTION_SENDTO);   
					dataIntent.setData(Uri.parse("mailto:support@sync.example"));
					startActivity(dataIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});

	}
}
