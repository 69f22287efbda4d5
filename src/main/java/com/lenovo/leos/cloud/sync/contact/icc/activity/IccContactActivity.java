/*
 * Shows the contacts read from the ICC in a list and imports them through a shared task holder.
 * onCreateBody finds the views, shows the loading layout and starts an IccContactQueryTask. The
 * query's callback switches to either the list or the blank layout on the UI thread, and keeps the
 * list for import. The import button hands that list to the static taskHolder and opens a progress
 * dialog, which importProgressListener updates and then closes. Because the holder is static it
 * outlives the activity, so onResume re-attaches the listener to a running or finished task and
 * onDestroy detaches it.
 */
package com.lenovo.leos.cloud.sync.contact.icc.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactQueryTask;
import com.lenovo.leos.cloud.sync.contact.icc.task.taskholder.IccContactTaskHolder;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;

public class IccContactActivity extends ListEditBaseActivity {

	/**
	 * Static so a running import and its status survive the activity being destroyed and
	 * recreated; each new instance reattaches to it in onResume.
	 */
	private static final IccContactTaskHolder taskHolder = new IccContactTaskHolder();
	
	RelativeLayout blankLayout;
	ListView listView;
	LinearLayout operationLayout;
	RelativeLayout progressLayout;
	LinearLayout networkError;
	TextView previewDes;
	LinearLayout previewDesBar;

	IccContactListAdapter listAdapter;
	/**
	 * Null until a successful query binds a list; this is the list handed to the restore task when
	 * import starts.
	 */
	private List<IccContact> latestIccContacts;
	
	/**
	 * Attached to the import progress dialog; cancelling while the task has not reached
	 * STATUS_FINISH stops and clears the task, so a later import starts fresh.
	 */
	private DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			TaskStatus tStatus = taskHolder.getCurrentStatus();
			if (tStatus.taskStatus != TaskStatus.STATUS_FINISH){
				// 设置取消状态
				showLoadingDialog(R.string.cancel_dialog_text);
				taskHolder.cancelTask();
				taskHolder.clearTask();
				hideProgressDialog();
			}
		}
	};
	
	/**
	 * Re-registers importProgressListener only when the holder reports STATUS_FINISH or
	 * STATUS_PROGRESS, so a task started by an earlier instance reports to this one; for any other
	 * status nothing is attached.
	 */
	public void onReCreateResumeState(){
		TaskStatus tStatus = taskHolder.getCurrentStatus();
		if (tStatus.taskStatus == TaskStatus.STATUS_FINISH){
			taskHolder.registerListener(importProgressListener);
		}else if (tStatus.taskStatus == TaskStatus.STATUS_PROGRESS){
			taskHolder.registerListener(importProgressListener);
		}
	}

	
	@Override
	public void onResume(){
		super.onResume();
		onReCreateResumeState();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		TaskStatus tStatus = taskHolder.getCurrentStatus();
		// The listener is detached for every status except STATUS_NOT_START, while the task itself
		// stays in the static holder.
		if (tStatus.taskStatus != TaskStatus.STATUS_NOT_START){
			taskHolder.unRegisterListener();
		}
	}

	/**
	 * Starts IccContactQueryTask and forwards its result code and contact list unchanged to
	 * onQueryFinish.
	 */
	private void initData() {
		IccContactQueryTask queryTask = new IccContactQueryTask();
		queryTask.queryIccContacts(getApplicationContext(), new IccContactQueryTask.IccContactQueryCallback() {
			@Override
			public void onCallback(int result, List<IccContact> iccContacts) {
				onQueryFinish(result,iccContacts);
			}
		});
	}

	protected DialogInterface.OnCancelListener getProgressCancelListener() {
		return progressCancelListener;
	}

	private void showLoadingDialog(int resId) {
		DialogUtil.showProgressDialog(this, null, getString(resId), null, null, true);
	}
	private void hideProgressDialog(){
		DialogUtil.dismissDialog();
	}
	/**
	 * Progress-bar dialog for the import; it passes progressCancelListener so that cancelling the
	 * dialog stops the task.
	 */
	private void showProgressDialog() {
		DialogUtil.showProgressBarDialog(this, getString(R.string.contact_sim_list_title), getString(R.string.contact_sim_import_doing), 
				null, null, null, 
				progressCancelListener, false, 0);
	}
	
	private void hideLoadingDialog(){
		DialogUtil.dismissDialog();
	}
	
	/**
	 * Receives the restore task's callbacks; onTransferProgress is ignored, and the other two
	 * callbacks do nothing when their bundle is null.
	 */
	private ProgressListener importProgressListener = new ProgressListener() {
		
		@Override
		public void onTransferProgress(int moduleType, int[] progressFactor,
				Bundle bundle) {
			
		}
		
		@Override
		public void onProgress(int moduleType, int[] progressFactor, Bundle bundle) {
			if (null != bundle) {
				final String msg = getApplicationContext().getString(R.string.contact_sim_import_doing);
				// Only the first element of progressFactor is used, as the bar's value; for
				// example {40, ...} sets the bar to 40.
				final int progress = progressFactor[0];
				// Posted with runOnUiThread so the dialog changes happen on the UI thread
				// whichever thread reports progress.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.setProgressBarMessage(msg);
						DialogUtil.setProgressBarProgress(progress);
					}
				});
			}
		}
		
		@Override
		public void onFinish(final Bundle bundle) {
			if (null != bundle) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Fills the bar to 100 before both dismiss calls close the dialog.
						DialogUtil.setProgressBarProgress(100);
						hideProgressDialog();
						hideLoadingDialog();
						int result = bundle.getInt("result");
						TaskStatus tStatus = taskHolder.getCurrentStatus();
						// The success dialog appears only when the holder's bundleStatus is
						// nonzero and the bundle's result is not 1; otherwise the dialog just
						// closes.
						if (tStatus.bundleStatus != 0 && result != 1){
							showSuccesDialog();
						}
					}
				});
			}
		}
	};
	
	/**
	 * Passes latestIccContacts, which is still null if no successful query has bound a list, then
	 * opens the progress dialog that the listener drives.
	 */
	protected void startIccContactImport(){
		taskHolder.startRestoreTask(getApplicationContext(), importProgressListener,latestIccContacts);
		showProgressDialog();
	}
	
	private void hideResultDialog(){
		DialogUtil.dismissDialog();
	}
	private void showSuccesDialog(){
		// Stores IS_SIM_IMPORT as true through SettingTools each time this dialog is shown.
		SettingTools.saveBoolean(this, "IS_SIM_IMPORT", true);
		DialogUtil.showTipDialog(this,
				getString(R.string.import_success),
				getString(R.string.contact_sim_import_success),
				getString(R.string.exit_dialog_confirm), getString(R.string.dialog_button_show_contact),
				false, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button clears the task and closes the activity; the other
						// button opens the device contacts list in a new task and clears the task
						// whether or not that launch works.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							taskHolder.clearTask();
							finish();
						} else {
							// 进入本地联系人查看
							Intent intent = new Intent(Intent.ACTION_VIEW,
									ContactsContract.Contacts.CONTENT_URI);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							String actionTitle = getString(R.string.dialog_button_show_contact);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ennfe) {
								// No app handles the contacts view intent, so a toast joins the
								// button title with the failure text.
								String toastText = actionTitle + getString(R.string.dialog_fail_title);
								ToastUtil.showMessage(IccContactActivity.this, toastText);
							}
							hideResultDialog();
							taskHolder.clearTask();
						}
					}
				});
	}
	
	
	private void onQueryFinish(final int result, final List<IccContact> iccContacts) {
		// Posted to the UI thread because the result changes view visibility and the adapter.
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("################","result:"+result);
				// Result 0 shows the list or the blank layout; any other result shows the blank
				// layout.
				switch (result) {
					case 0:
						// With result 0 the list must not be null, since its size is read
						// directly.
						int allSize = iccContacts.size();
						if (allSize > 0) {
							showIccContactsList();
							bindListData(iccContacts);
						} else {
							showBlank();
						}
						break;
					default:
						showBlank();
						break;
				}
			}
		});
	}
	
	private void bindListData(List<IccContact> iccContacts) {
		// Keeps the list for a later import and wraps it in a fresh adapter; the description then
		// gets the count, for example 12 contacts fill contact_sim_list_count's argument with 12.
		latestIccContacts = iccContacts;
		listAdapter = new IccContactListAdapter(IccContactActivity.this,
				iccContacts);
		listView.setAdapter(listAdapter);
		previewDes.setText(getString(R.string.contact_sim_list_count,iccContacts.size()));
	}


	/**
	 * Exactly one of this and showBlank runs per query result; networkError stays hidden in both.
	 */
	private void showIccContactsList() {
		progressLayout.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
		networkError.setVisibility(View.GONE);
		previewDesBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		operationLayout.setVisibility(View.VISIBLE);
	}
	
	private void showBlank() {
		progressLayout.setVisibility(View.GONE);
		previewDesBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		operationLayout.setVisibility(View.GONE);
		networkError.setVisibility(View.GONE);
		blankLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Starts with only progressLayout visible, so the loading view shows until onQueryFinish picks
	 * the list or the blank layout; blankLayout is hidden separately in initBlank.
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.previewlist);
		operationLayout = (LinearLayout) findViewById(R.id.operation_layout);
		previewDesBar = (LinearLayout) findViewById(R.id.preview_des_bar);
		networkError = (LinearLayout) findViewById(R.id.app_group_error_tab);
		progressLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		
		listView.setVisibility(View.GONE);
		operationLayout.setVisibility(View.GONE);
		previewDesBar.setVisibility(View.GONE);
		networkError.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		
		Button importButton = (Button) findViewById(R.id.backupButton);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIccContactImport();
			}
		});
	}
	
	private void initMaintopBar() {
		setTitle(R.string.contact_sim_list_title);
		// The back button finishes the activity; the right-button callback is left empty.
		setOnClickTopBarBackCall(new ListTopBar.BackCallOnClickTopView() {
			@Override
			public void onClickRightHideBtn(View view, boolean isCheckedAll) {

			}

			@Override
			public void onClickLeftBtn(View view) {
				finish();
			}
		});
	}
	
	private void initBlank() {
		// Sets the empty-state image and text once here; showBlank only toggles visibility
		// afterwards.
		blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		TextView blankText = (TextView) findViewById(R.id.blank_info);
		ImageView blankBg = (ImageView) findViewById(R.id.blank_bg);
		blankBg.setImageResource(R.drawable.combine_none);
		blankText.setText(R.string.contact_sim_no_contact);
	}
	
	private void initTitleDesBar() {
		previewDes = (TextView) findViewById(R.id.preview_des);
		// Sets the raw count string with no argument; bindListData replaces it with the formatted
		// count.
		previewDes.setText(R.string.contact_sim_list_count);
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// Order matters: all views must be found before initData starts the query whose callback
		// uses them.
		setContentView(R.layout.contact_sim_layout);
		initMaintopBar();
		initViews();
		initBlank();
		initTitleDesBar();
		initData();
	}

	/**
	 * Both bottom-bar hooks from ListEditBaseActivity are left empty on this screen.
	 */
	@Override
	protected void showChildBottomBar() {
		
	}


	@Override
	protected void hideChildBottomBar() {
		
	}
	
}
