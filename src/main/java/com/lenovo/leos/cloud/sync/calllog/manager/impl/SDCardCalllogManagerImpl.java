/*
 * Singleton manager for storage-card backup and restore tasks. getInstance stores a time and a
 * file name in static fields, and these are read only when a getter builds a new task. Values
 * passed while a live task exists therefore do not reach that task.
 */
package com.lenovo.leos.cloud.sync.calllog.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.manager.CalllogManager;
import com.lenovo.leos.cloud.sync.calllog.task.CalllogSDcardBackupTask;
import com.lenovo.leos.cloud.sync.calllog.task.CalllogSDcardRetoreTask;
import com.lenovo.leos.cloud.sync.calllog.task.CalllogTaskAdapter;

/**
 * 通话记录管理实现
 * 
 */
public final class SDCardCalllogManagerImpl extends CalllogManager {

	private final static CalllogManager calllogManager = new SDCardCalllogManagerImpl();
	/**
	 * Shared by all callers; a later getInstance call overwrites the values for the next task
	 * built.
	 */
	private static long curTime;
	private static String fileName = null;

	private SDCardCalllogManagerImpl() {
	}

	public static CalllogManager getInstance(long time,String fName) {
		curTime = time;
		fileName = fName;
		return calllogManager;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogBackupTask(Context context) {

		if (hasNewTask(backupTask)) {
			backupTask = new CalllogSDcardBackupTask(context, curTime);
		}
		return backupTask;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogRestoreTask(Context context) {

		if (hasNewTask(restoreTask)) {
			restoreTask = new CalllogSDcardRetoreTask(context, fileName);
		}
		return restoreTask;
	}

}
