/*
 * Starts contact backup and restore through the cloud implementation of LCPSyncAPI, attaching the
 * caller's progress listener before the task starts. Both methods return the API object so the
 * caller can follow the running task.
 */
package com.lenovo.leos.cloud.sync.contact.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;

public final class NetContactManagerImpl implements ContactManager{
	private static NetContactManagerImpl instance;
	
	private NetContactManagerImpl(){
		
	}
	
	/**
	 * Lazily creates the single instance. The lock is SdcardContactManagerImpl's class object, so
	 * both managers' getInstance calls share one monitor.
	 */
	public static NetContactManagerImpl getInstance(){
		synchronized (SdcardContactManagerImpl.class) {
			if(instance == null){
				instance = new NetContactManagerImpl();
			}
		}
	    return instance;
	}
	
	@Override
	public LCPSyncAPI startBackup(Context context, ProgressListener progressListener) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
		// The listener is registered before backup() so progress from the very start of the task
		// reaches it.
		syncAPI.setProgressListenter(TaskID.BackupTaskID.CONTACT, progressListener);
		syncAPI.backup(TaskID.BackupTaskID.CONTACT);
		return syncAPI;
	}

	@Override
	public LCPSyncAPI startRestore(Context context, ProgressListener progressListener) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI syncAPI = LCPSyncAPICloudImpl.getInstance(context);
		syncAPI.setProgressListenter(TaskID.RestoreTaskID.CONTACT, progressListener);
		syncAPI.restore(TaskID.RestoreTaskID.CONTACT);
		return syncAPI;
	}

}
