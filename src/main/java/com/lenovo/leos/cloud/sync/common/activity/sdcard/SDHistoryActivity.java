/*
 * Lists SD card backup versions and lets the user restore or delete one. onCreate shows a loading
 * layout and starts a scan through SDCardBackupUtil. The scan's callback posts a UI update that
 * either fills the list through an SDcardRetoreListAdapter or shows the empty layout. A tap opens
 * RestoreConfirmActivity for the chosen version. A long press asks for confirmation, removes the
 * row and deletes its files in a BackupHistoryDeleteTask. The tap and long-press handlers share
 * dataList and the saved position. OperationEnableTimer drops taps and long presses that come too
 * soon after the last one.
 */
package com.lenovo.leos.cloud.sync.common.activity.sdcard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardRetoreListAdapter;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class SDHistoryActivity extends SingleTaskActivity{
	private ListView versionList;
	private RelativeLayout noBackupLayout, progressLoadingLayout;
	private Button topBarLeft;
	private Context mContext;
	private TextView titleText;
	private SDcardRetoreListAdapter adapter;
	/**
	 * Starts empty and is replaced with the adapter's data list once the scan reports versions.
	 * Handlers index into it by list position.
	 */
	private List<FileReadFinishMessage> dataList = new ArrayList<FileReadFinishMessage>();
	/**
	 * Version chosen for deletion. It is set on the UI thread when deletion is confirmed and read
	 * by deleteHistory on the background thread.
	 */
	Object waitForDeleteObject = null;
	/**
	 * Position of the last long-pressed row, kept because the dialog listener receives only which
	 * button was pressed.
	 */
	private int listPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sdcard_backup_history_layout);
	    mContext = this;
	    versionList = (ListView) findViewById(R.id.version_list);
	    versionList.setOnItemClickListener(listener);
	    versionList.setOnItemLongClickListener(longClickListener);
	    noBackupLayout = (RelativeLayout) findViewById(R.id.no_backup_layout);
	    titleText = (TextView) findViewById(R.id.backup_title_bar);
	    progressLoadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
	    topBarLeft = (Button) findViewById(R.id.sd_left_btn);
	    topBarLeft.setOnClickListener(onClickListener);
	    // The list stays hidden until the scan callback chooses between the list and the no-backup
	    // layout.
	    progressLoadingLayout.setVisibility(View.VISIBLE);
	    versionList.setVisibility(View.GONE);
	    initVersions();
	}
	
	/**
	 * These hooks from SingleTaskActivity do nothing on this screen.
	 */
	@Override
	protected void initSyncButton() {
		
	}

	@Override
	protected void refreshCloudData() {
		
	}
	
	@Override
	protected void initStatisticsData() {
		
	}

	@Override
	protected void showAccountName(String userName) {
		
	}

	@Override
	protected void setCustomContentView() {
		
	}
	
	private void initVersions() {
		try {
			SDCardBackupUtil.scanAndGetImportFile(this, new FileReadFinishMessage.FileVisitor() {
				@Override
				public boolean onfinish(final List<FileReadFinishMessage> messages) {

					// Posting to the UI thread lets the views be changed no matter which thread
					// delivers the scan result.
					ThreadUtil.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null result and an empty result both lead to the no-backup state
							// with the backup_first title.
							if (messages != null && messages.size() != 0) {
								dataList.clear();
								progressLoadingLayout.setVisibility(View.GONE);
								versionList.setVisibility(View.VISIBLE);
								titleText.setText(R.string.select_version);
								adapter = new SDcardRetoreListAdapter(messages, mContext, versionList, noBackupLayout, titleText);
								versionList.setAdapter(adapter);
								// From here on, dataList is whatever the adapter's getDataList
								// returns, so positions from list clicks index the adapter's data.
								dataList = adapter.getDataList();
								
								noBackupLayout.setVisibility(View.GONE);
							} else {
								progressLoadingLayout.setVisibility(View.GONE);
								versionList.setVisibility(View.GONE);
								noBackupLayout.setVisibility(View.VISIBLE);
								titleText.setText(R.string.backup_first);

							}
						}
					});
					return false;
				}
			});
		} catch (Exception e) {
			// An exception from starting the scan produces the same empty state as finding no
			// backups.
			progressLoadingLayout.setVisibility(View.GONE);
			versionList.setVisibility(View.GONE);
			noBackupLayout.setVisibility(View.VISIBLE);
			titleText.setText(R.string.backup_first);
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A tap while the timer is disabled is dropped. After a launch the timer is disabled
			// with 200, so a quick second tap cannot open a second confirm screen.
			if(!OperationEnableTimer.isEnable()){
				return;
			}
			Intent intent = new Intent(mContext, RestoreConfirmActivity.class);
			FileReadFinishMessage data = dataList.get(position);
			intent.putExtra("itemMessage", data);
			intent.putExtra("operationType", 2);//2 代表sd卡恢复
			startActivity(intent);
			OperationEnableTimer.disableOperation(200);
		}
	};
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(!OperationEnableTimer.isEnable()){
				// Returning false leaves the long press unconsumed while the timer is disabled.
				// Returning true below consumes it, so no click follows.
				return false;
			}
			listPosition = position;
			DialogUtil.showTipDialog(mContext, mContext.getString(R.string.delete_note),
					mContext.getString(R.string.comfirm_delete_item),
					mContext.getString(R.string.exit_dialog_confirm),
					mContext.getString(R.string.exit_dialog_cancel), true,
					onDialogClickedListener);
			OperationEnableTimer.disableOperation(200);
			return true;
		}
	};

	private DialogInterface.OnClickListener onDialogClickedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The item is captured before removeItem, so the background task still knows which
				// files to delete after the row is gone.
				waitForDeleteObject = dataList.get(listPosition);
				adapter.removeItem(listPosition);
				// The empty-list check runs right away on the UI thread and does not wait for the
				// files to be deleted.
				new BackupHistoryDeleteTask().execute();
				if (dataList.size() == 0) {
					adapter.showNoDataView();
					adapter.notifyDataSetChanged();

				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				DialogUtil.dismissDialog();
			}
		}
	};

	/**
	 * 删除用户点击的历史记录
	 */
	private void deleteHistory() {
		// Only non-null file names are deleted, so a version that lacks some of its four files is
		// still handled.
		if (waitForDeleteObject!=null) {
			String smsFilename = ((FileReadFinishMessage) waitForDeleteObject).getSmsFileName();
			String diallogFilename = ((FileReadFinishMessage) waitForDeleteObject).getCalllogFileName();
			String contactFilename = ((FileReadFinishMessage) waitForDeleteObject).getContactFileName();
			String appFilename = ((FileReadFinishMessage) waitForDeleteObject).getAppFileName();
			if (smsFilename != null) {
				SDCardBackupUtil.deleteFile(smsFilename);
			}
			if (diallogFilename != null) {
				SDCardBackupUtil.deleteFile(diallogFilename);
			}
			if (contactFilename != null) {
				SDCardBackupUtil.deleteFile(contactFilename);
			}
			if (appFilename != null) {
				SDCardBackupUtil.deleteFile(appFilename);
			}
			// Removal is by object, not by position, so it does not depend on listPosition still
			// being current.
			dataList.remove(waitForDeleteObject);
		}

	}

	/**
	 * onPreExecute runs on the UI thread and replaces the confirm dialog with a progress dialog.
	 * doInBackground deletes the files, and onPostExecute closes the progress dialog.
	 */
	class BackupHistoryDeleteTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The confirm dialog is dismissed first, so the progress dialog is not shown on top of
			// it.
			DialogUtil.dismissDialog();
			DialogUtil.showProgressDialog(mContext, null,mContext.getString(R.string.delete_backup_history), null, null, true);
		}

		@Override
		protected Void doInBackground(Object... params) {
			deleteHistory();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			DialogUtil.dismissDialog();
		}
	}
}
