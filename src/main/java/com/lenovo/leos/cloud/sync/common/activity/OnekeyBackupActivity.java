/*
 * Supplies the SD-card backup specifics to the template in OnekeyTaskActivity. It loads installed
 * apps on a background thread into the inherited adapter and list, reports operation type 1 and
 * the current time, and labels the time bar, top bar and bottom button for backup. Per-task result
 * text includes the count of added items, plus a merge count for task type 0. The inherited fields
 * it sets (appAdatper, fileNames, mContext) are read by the base class.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppBackupExpandableAdatper;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OnekeyBackupActivity extends OnekeyTaskActivity {

	@Override
	protected void getAppList() {
		// Installs an adapter over an empty list at once, so appAdatper is never null while the
		// background load runs; onPostExecute replaces it.
		List<LocalAppInfo> list= Collections.emptyList();
		appAdatper = new SDcardAppBackupExpandableAdatper(this, list);
		 AsyncTask<Void, Void, List<LocalAppInfo>> asyncTask = new AsyncTask<Void, Void, List<LocalAppInfo>>() {

			@Override
			protected List<LocalAppInfo> doInBackground(Void... params) {
				long star = System.currentTimeMillis();
				// Every loaded app is deselected so the backup starts with nothing checked; the
				// load time is logged in milliseconds.
				List<LocalAppInfo> appInfos = Devices.loadLocalApp(OnekeyBackupActivity.this,false);
				for (LocalAppInfo appInfo : appInfos) {
					appInfo.setSelected(false);
				}
				long end = System.currentTimeMillis();
				Log.d("####", "getApplistTime"+(end-star));
				return appInfos;
			}

			@Override
			protected void onPostExecute(List<LocalAppInfo> result) {
				// Runs on the UI thread, so the list view can be given the new adapter and shown
				// here.
				appAdatper = new SDcardAppBackupExpandableAdatper(OnekeyBackupActivity.this, result);
				appList.setAdapter(appAdatper);
				showListView();
			}
		};
		asyncTask.execute();

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}
	@Override
	protected boolean isSelfTask() {
		// Treats the holder's task as this screen's own when its op type equals 1, the same value
		// getOperationType returns.
		return sdcardHolder.getOpType() == 1;
	}
	@Override
	protected Date getTime() {
		return new Date();
	}
	@Override
	protected void setTimeBarText() {
		// When isBlankLanguage is true, a space is put between the label and the formatted time;
		// otherwise they are joined directly.
		if(Messagebuilder.isBlankLanguage(this)){
			timeBar.setText(getString(R.string.backup_time)+" " +formattedTime());
		}else{
			timeBar.setText(getString(R.string.backup_time)+ formattedTime());
		}
	}
	@Override
	protected void initFileNames() {
		// Four placeholder names, all "0".
		fileNames = new String[] { "0", "0", "0", "0" };
	}
	@Override
	protected void initMainTopBarTitle() {
		mainTopBar.setTitle(R.string.backup_sdcard);
	}
	@Override
	protected void setBottomButtonText() {
		backupButton.setText(R.string.backup_all);
	}
	/**
	 * Left empty, so no finished title is set for SD-card backup.
	 */
	@Override
	protected void initFinishedTitle() {
		
	}
	@Override
	protected int getOperationType() {
		return 1;
	}
	
	@Override
	protected void updateOperationMsg(TaskInfo taskInfo, TextView taskView) {
		// Builds the text from the task's title resource and countOfAdd.
		String text = getString(R.string.backup_info_in_sdcard, getString(taskInfo.titleResource), taskInfo.countOfAdd);
		// Only contact tasks (type 0) with at least one local merge get the merge text appended;
		// the last character of the combined string is then cut off.
		if (taskInfo.taskType == 0 && taskInfo.countOfLocalMerge > 0) {
			text = text + ", " + getString(R.string.tip_auto_backup_contact_success_desc_local_merge, taskInfo.countOfLocalMerge);
			text = text.substring(0, text.length() - 1);
		}
		taskView.setText(text);
	}

	@Override
	protected String getReaperAction() {
		// Action tag this screen hands to the base class.
		return "SDB";
	}
	
}
