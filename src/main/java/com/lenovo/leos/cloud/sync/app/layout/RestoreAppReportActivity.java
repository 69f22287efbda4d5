/*
 * Shows a report of the most recently restored apps. Each resume hides the list behind a loading
 * view and starts LoadTask. Its background step reads the restore records, sets each record's
 * install status, collects icons, and drops records that have neither an installed app nor a
 * downloaded file. The post-execute step then builds a fresh adapter from those results and swaps
 * the list back in.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseActivity;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreAppReportActivity extends ListEditBaseActivity{

	private List<RestoredAppInfo> restoredAppInfos = new ArrayList<RestoredAppInfo>();
	private Map<String,Drawable> allDrawable = new HashMap<String,Drawable>();
	private ListView appListView;
	private RestoreAppReportAdapter adapter;
	private RelativeLayout loadingLayout;
	private RegainAppDBUtil regainAppDBUtil;
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.restore_app_report_layout);
		appListView = (ListView)findViewById(R.id.restore_report_list);
		setTitle(R.string.restore_app);
		loadingLayout = (RelativeLayout)findViewById(R.id.network_loading);
		regainAppDBUtil = RegainAppDBUtil.getInstance(this);
	}

	/**
	 * Both bottom bar hooks are empty, so show and hide requests from the base activity have no
	 * effect here.
	 */
	@Override
	protected void showChildBottomBar() {
		
	}

	@Override
	protected void hideChildBottomBar() {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so install statuses are read again each time the screen returns to
		// the front.
		appListView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		new LoadTask().execute();

	}


	/**
	 * Runs on the background thread and replaces both fields with new objects, which onPostExecute
	 * then reads.
	 */
	private void initResotredAppInfo() {
		restoredAppInfos = regainAppDBUtil.getLastestRestoredAppInfos();
		allDrawable = new HashMap<String,Drawable>();
		List<RestoredAppInfo> removeList = new ArrayList<RestoredAppInfo>();
		for(RestoredAppInfo info:restoredAppInfos){
			// An app installed at the recorded version counts as installed, and it is split by
			// whether it can be launched.
			if(Devices.isAppInstalled(info.getPackageName(),info.getVersionCode())){
				if(Installer.isAppCanRun(this, info.getPackageName())){
					info.setInstallStatus(RestoredAppInfo.APP_INSTALLED);
				}else{
					info.setInstallStatus(RestoredAppInfo.APP_CAN_NOT_OPEN);
				}
				allDrawable.put(info.getPackageName(), getAppIconDrawable(info.getPackageName()));
				continue;
			}
			// For an app that is not installed, a downloaded package file marks it as failed to
			// install; with no file, the record is dropped.
			File file = Devices.getDownloadFile(info.getPackageName());
			if(file.exists()){
				info.setInstallStatus(RestoredAppInfo.APP_NOT_INSTALLED);
				allDrawable.put(info.getPackageName(), getAppIconDrawable(info.getPackageName()));
			}else{
				removeList.add(info);
			}

		}
		// Removal waits until after the loop, since removing inside the for-each would throw
		// ConcurrentModificationException.
		restoredAppInfos.removeAll(removeList);
	}
	
	/**
	 * Returns null when the package is not found, and the adapter then leaves the row's icon
	 * unchanged.
	 */
	private Drawable getAppIconDrawable(String packagName){
		PackageManager pm = getApplicationContext().getPackageManager();
		Drawable drawable = null;
		try {
			PackageInfo info = pm.getPackageInfo(packagName, PackageManager.GET_ACTIVITIES);
			drawable = pm.getApplicationIcon(info.applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return drawable;
	}
	
	class LoadTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			initResotredAppInfo();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter = new RestoreAppReportAdapter(restoredAppInfos,RestoreAppReportActivity.this,allDrawable);
			appListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			appListView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		}
		
		
		
	}

}
