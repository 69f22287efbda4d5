/*
 * Base for home pages that use the simple progress view. When a task starts it swaps in a one-line
 * progress tip, and a shared SimpleProgressListener feeds task progress into the sync view and the
 * tip text. When the task ends, the finish bundle becomes a success or error result. Progress and
 * finish callbacks are posted to the UI thread, and subclasses supply the status texts through
 * getStatusDiscription.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * 使用简单视图模式的页面；
 * 
 *
 */
public abstract class SimpleHomeFragment extends BaseHomeFragment {

	/**
	 * One instance, passed by subclasses to the task runner and returned by getProgressListener.
	 */
	protected SimpleProgressListener progressListener = new SimpleProgressListener();

	@Override
	protected void onTaskStart() {
		super.onTaskStart();
		// The tip text view must be bound again after each layout swap, because the new layout
		// holds a new view.
		View view = changeTipView(R.layout.simple_progress_tip_layout);
		initProgressView(view);
	}

	private void initProgressView(View view) {
		progressTipTextView = (TextView) view.findViewById(R.id.progress_tip_text);
	}

	@Override
	public void onTaskFinish(Bundle bundle) {
		if(bundle!=null&&isAdded()){
			super.onTaskFinish(bundle);
			// Reads result, countOfAdd and gzip_flow from the bundle; missing keys read as 0.
			int result = bundle.getInt("result");
			int countOfAdd = bundle.getInt("countOfAdd");
			long usedFlow = bundle.getLong("gzip_flow");
			String errMsg = this.buildErrorMessage(bundle);
			// A successful task with countOfAdd 5 shows 5 items and the used flow under the backup
			// or restore label. Success with 0 added shows the built message, and failure shows an
			// empty result.
			if (isTaskOk(result)) {
				if (countOfAdd > 0) {
					int i = state == STATE_BACKUP ? R.string.already_backup
							: R.string.already_resotre;
					successTipView.setResult(i, countOfAdd, usedFlow);
				} else {
					successTipView.setResult(errMsg);
				}
			} else {
				successTipView.setResult("");
			}
		}
	}

	private String buildErrorMessage(Bundle b) {
		String message = "";
		// Without a current task holder, the message stays empty. A TaskInfo result of 1 also
		// gives empty text. Otherwise the builder's message is used, and if the bundle result is
		// not ok, the error-code label and the TaskInfo result are appended.
		if(TaskHoldersManager.getCurrent()!=null){
			TaskInfo ti = TaskInfoBuilder.build(b, TaskHoldersManager.getCurrent().getCurrentStatus().moduleId, TaskHoldersManager.getCurrent().getCurrentStatus().taskType);
			if(ti.result==1){
				message = "";
			}else{
				TaskMessageBuilder tmb = new TaskMessageBuilder(mContext,ti.operationType);
				message = tmb.buildResultMessage(ti);
				int result = b.getInt("result");
				if(!isTaskOk(result)){
					message = message+getString(R.string.error_code)+ti.result;
				}
			}
		}
		return message;
	}

	abstract protected String getStatusDiscription(int status);

	@Override
	protected ProgressListener getProgressListener() {
		return this.progressListener;
	}

	public class SimpleProgressListener implements ProgressListener {

		@Override
		public void onProgress(final int status,final int[] progress,Bundle data) {
			if(data!=null){
				// The description comes from the progressstate entry, not the status argument, and
				// is computed before posting; an empty description leaves the current text in
				// place.
				int s = data.getInt("progressstate");
				final String msg = getStatusDiscription(s);
				// Only the first progress element drives the sync view.
				final int p = progress[0];
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						syncView.setProgress(p);
						if (!TextUtils.isEmpty(msg)) {
							setProgressText(msg);
						}
					}
				});
			}
		}

		@Override
		public void onTransferProgress(int status,int[] progress, Bundle data) {
		}

		@Override
		public void onFinish(final Bundle bundle) {
			if(bundle!=null&&isAdded()){
				// Finishing is posted with a 100 ms delay, and onTaskFinish checks isAdded again
				// when it runs.
				ThreadUtil.runOnUiThread(100L, new Runnable() {
					@Override
					public void run() {
						onTaskFinish(bundle);
					}
				});
			}
		}
		
	}

}
