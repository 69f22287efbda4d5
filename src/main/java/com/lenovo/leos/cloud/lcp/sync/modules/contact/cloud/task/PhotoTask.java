/*
 * Base for contact photo sync tasks on CloudTask, pairing a PhotoStreamExecutor from getNetTask
 * with a RawContactDao. Cancelling the task also cancels that executor, aborting its captured
 * request. Progress arrives as a fraction and is forwarded to an optional StepProgressListener as
 * a percent out of 100.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class PhotoTask extends CloudTask {
	protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();
	protected Map<String, Integer> sid2fieldIdMap = new HashMap<String, Integer>();
	private StepProgressListener stepProgressListener;

	protected int opAddCount = 0;
	protected int opUpdateCount = 0;
	protected int opDeleteCount = 0;
	/**
	 * getNetTask runs during field initialization, before this constructor body and before any
	 * subclass field is set, so an implementation must not rely on those fields.
	 */
	protected PhotoStreamExecutor netTask = getNetTask();
	protected RawContactDao contactDao;

	protected abstract PhotoStreamExecutor getNetTask();

	public PhotoTask(Context context) {
		super(context);
		contactDao = BizFactory.newRawContactDao(mContext);
	}

	public void cancel() {
		super.cancel();
		// Guards against getNetTask having returned null.
		if (netTask != null) {
			this.netTask.cancel();
		}
	}

	private boolean isChecksum;

	public void setIsChecksum(boolean isChecksum) {
		this.isChecksum = isChecksum;
	}

	public boolean isChecksum() {
		return this.isChecksum;
	}

	@Override
	protected void notifyProgress(float progress) {
		if (this.stepProgressListener != null) {
			// The cast truncates: a progress of 0.375 becomes 37, reported as 37 of 100.
			final int percent = (int) (progress * 100);
			stepProgressListener.onStepProgress(percent, 100, null);
		}
	}

	public StepProgressListener getStepProgressListener() {
		return stepProgressListener;
	}

	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}

	
}
