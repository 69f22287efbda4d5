/*
 * Singleton manager for network backup and restore: each getter hands back the current task and
 * builds a new one only when hasNewTask finds none, a cancelled one or an ended one. Repeated
 * starts while a task runs therefore return that same task.
 */
package com.lenovo.leos.cloud.sync.calllog.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.manager.CalllogManager;
import com.lenovo.leos.cloud.sync.calllog.task.CalllogBackupTask;
import com.lenovo.leos.cloud.sync.calllog.task.CalllogRestoreTask;
import com.lenovo.leos.cloud.sync.calllog.task.CalllogTaskAdapter;

/**
 * 通话记录管理实现
 * 
 */
public final class NetCalllogManagerImpl extends CalllogManager {

	private final static CalllogManager calllogManager = new NetCalllogManagerImpl();

	private NetCalllogManagerImpl() {
	}
	
	public static CalllogManager getInstance() {
		return calllogManager;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogBackupTask(Context context) {

		if(hasNewTask(backupTask)) {
			backupTask = new CalllogBackupTask(context);
		}
		return backupTask;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogRestoreTask(Context context) {
		
		if(hasNewTask(restoreTask)) {
			restoreTask = new CalllogRestoreTask(context);
		}
		return restoreTask;
	}

}
