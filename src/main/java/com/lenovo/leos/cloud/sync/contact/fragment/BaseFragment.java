/*
 * Common base for the contact fragments. On attach it stores the activity as both context and
 * OnStateChangeListener, then calls initListeners so subclasses can fill the dialog listener
 * fields before any dialog is built. Most hooks are empty and left for subclasses: initPageData
 * runs from onActivityCreated, and onPageEntered runs updateIfNeed and then switches between empty
 * and normal state by the adapter's item count. Task results go through showResultDialog, which
 * builds the message and routes by result code to the success hook, the host's network-error
 * state, or a FinishDialog.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

import android.app.Activity;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.BaseAdapter;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.contact.activity.OnStateChangeListener;
import com.lenovo.leos.cloud.sync.contact.task.builder.RecycleBinTaskMessageBuilder;
import com.lenovo.lps.cloud.sync.row.R;

public class BaseFragment extends Fragment {
	// 全部数据为0
	protected static final int VIEW_EMPTY = 0;
	// 有数据
	protected static final int VIEW_NORMAL = 1;
	// 正在操作
	protected static final  int VIEW_OPERATING = 2;
	// 当前状态
	protected int mCurrentState;
	
	protected Activity mContext;
	/**
	 * Set by subclasses. While it is null, onPageEntered skips the count check.
	 */
	protected BaseAdapter adapter;
	protected OnStateChangeListener stateChangeListener;

	static final int DIALOG_LOADING = 1;
	static final int DIALOG_LOADING_LOGIN = 111;

    protected OnCancelListener progressCancelListener;
    protected OnClickListener resultDialogClick;
    protected OnCancelListener resultDialogCancelListener;
    protected OnClickListener networkErrDialogClick;
    protected OnClickListener successDialogClickListener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// Throws ClassCastException if the host activity does not implement OnStateChangeListener.
		stateChangeListener = (OnStateChangeListener)activity;
		initListeners();
	}
	
	public void onPageEntered() {
		updateIfNeed();
		
		if(adapter != null) {
			int cnt = adapter.getCount();
			// For example, a normal page whose adapter drops to 0 items switches to empty, and an
			// empty page that gains items switches back. An operating page is left alone whatever
			// the count.
			if(mCurrentState == VIEW_NORMAL && cnt == 0) {
				intoEmptyState();
			}
			else if(mCurrentState == VIEW_EMPTY && cnt > 0) {
				intoNormalState();
			}
		}
	}

	public void initProgressDialog(LeProgressDialog progressDialog) {
		// Makes the dialog non-cancelable and resets its progress to 0 before setting the title.
		progressDialog.setCancelable(false);
		progressDialog.changeProgress(0,true);
		progressDialog.setTitle(R.string.recycle_bin_progress_dialog_title);
	}
	
	public void showProgressDialog() {
		// DialogUtil keeps the dialog, so hideProgressDialog can dismiss it without this fragment
		// holding a reference.
		DialogUtil.showProgressBarDialog(mContext, getString(R.string.operater_contact_progress_dialog_title),getString(R.string.dialog_loading_desc),null,null,null,null,false,0);
	}
	
	public void hideProgressDialog() {
		DialogUtil.dismissDialog();
	}
	
	protected void initListeners() {
	}
	
	private FinishDialog createFinishDialog() {
		// mContext is set only in onAttach. Before that no dialog is made, and createResultDialog
		// then skips showing one.
		if(mContext == null) {
			return null;
		}
		FinishDialog dialog = new FinishDialog(mContext);
		dialog.setButtonClickListener(resultDialogClick);
    	dialog.setOnCancelListener(resultDialogCancelListener);
    	return dialog;
	}

	protected void showResultDialog(TaskInfo taskInfo,Bundle extra) {
		// taskInfo must not be null, because its operationType and result are read directly.
		RecycleBinTaskMessageBuilder taskMessageBulider = new RecycleBinTaskMessageBuilder(mContext,taskInfo.operationType);
		String content = taskMessageBulider.buildResultMessage(taskInfo, extra);
		
		createResultDialog(taskInfo,content);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initPageData();
		Log.d("####", "fragment onActivityCreated");
	}
	
	public void initPageData() {
	}
	
	
	/**
	 * 显示成功 dialog
	 */
	protected void showSuccessDialog(String content) {
		
	}

	private void createResultDialog(TaskInfo taskInfo, String content) {
		// Result 0 counts as success. -3, 3 and 6 are passed to the host as a network error.
		switch (taskInfo.result) {
		case 0:
			showSuccessDialog(content);
			break;
		case -3:
		case 3:
		case 6:
			stateChangeListener.onStateChanged(OnStateChangeListener.STATE_NETWORK_ERROR);
			break;
		default:
			// Any other code, for example 1 or -1, shows the message in a FinishDialog wired to
			// the listeners set in initListeners.
			FinishDialog finishDialog = createFinishDialog();
			if (finishDialog != null) {
				finishDialog.setMessage(content);
				finishDialog.show();
			}
			break;
		}
	}
	
	protected void updateIfNeed() {
	}

	protected void intoEmptyState() {
	}

	protected void intoNormalState() {
	}

	public boolean onBackPressed() {
		return true;
	}

	
}
