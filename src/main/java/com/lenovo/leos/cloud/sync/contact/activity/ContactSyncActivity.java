/*
 * Hosts one ContactFragment as a standalone screen. onCreate inflates the layout and runs the
 * application-wide init work. It then places the fragment into R.id.content. Back presses are
 * ignored while the current task holder reports a task in progress, so the screen can't be left
 * mid-task. The Sliding methods either do nothing or return false.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.Sliding;
import com.lenovo.leos.cloud.sync.common.activity.v3.fragment.ContactFragment;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.lps.cloud.sync.row.R;

public class ContactSyncActivity extends FragmentActivity implements Sliding {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_sync_fragment);
		// The contact observer keeps the list of phone changes that a repeated sync reads.
		AppInitWork.getInstance(this.getApplicationContext()).init();
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace, not add. When the activity is recreated and a restored fragment already sits in
		// R.id.content, it is swapped out, so two fragments never stack.
		transaction.replace(R.id.content, new ContactFragment());
		transaction.commit();
	}
	
	@Override
	public void onBackPressed() {
		// When a task is running the press is dropped with no feedback, and the user has to wait
		// for the task to end.
		if(!isTaskRunning()) {
			super.onBackPressed();
		}
	}

	// ContactFragment needs a Sliding host; this one has no sliding menu.
	@Override
	public void toggle() {
	}

	@Override
	public void setSlidingEnabled(boolean b) {
	}

	@Override
	public boolean isSlidingEnabled() {
		return false;
	}

	@Override
	public boolean isScrolling() {
		return false;
	}

	@Override
	public void setPathMaskVisibility(int visibility) {
	}

	@Override
	public boolean isSlidingMenu() {
		return false;
	}

	/**
	 * Reads the global current holder. A missing holder or a null status counts as not running, so
	 * only an explicit progress status blocks back.
	 */
	private boolean isTaskRunning() {
		TaskHolder taskHolder = TaskHoldersManager.getCurrent();
		boolean isRunning = false;
		if(taskHolder != null) {
			TaskStatus taskStatus = taskHolder.getCurrentStatus();
			// status 1 means the task is running
			if(taskStatus != null && taskStatus.taskStatus == TaskStatus.STATUS_PROGRESS) {
				isRunning = true;
			}
		}
		return isRunning;
	}
}
