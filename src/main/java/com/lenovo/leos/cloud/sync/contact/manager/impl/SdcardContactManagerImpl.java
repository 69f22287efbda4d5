/*
 * Starts contact backup and restore through the local (sdcard) implementation of LCPSyncAPI. A
 * ProblemResolver attached to each task supplies the values that task asks for: the backup file
 * time for backup, and the file name for restore. These values come from static fields that every
 * getInstance call overwrites.
 */
package com.lenovo.leos.cloud.sync.contact.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.contact.manager.ContactManager;

import java.util.Map;

public final class SdcardContactManagerImpl implements ContactManager{
	private static SdcardContactManagerImpl instance;
	
	private static long curTime;
	
	private static String fileName = null;
	
	private SdcardContactManagerImpl(){
		
	}
	
	/**
	 * time and fileNames are stored in the static fields on every call, even when the instance
	 * already exists. A resolver reads the fields when it is asked, so a later getInstance call
	 * changes what a task that is still running receives.
	 */
	public static SdcardContactManagerImpl getInstance(long time, String fileNames){
		curTime = time;
		fileName = fileNames;
		synchronized (SdcardContactManagerImpl.class) {
			if(instance == null){
				instance = new SdcardContactManagerImpl();
			}
		}
	    return instance;
	}

	@Override
	public LCPSyncAPI startBackup(Context context, ProgressListener progressListener) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI syncAPI = LCPSyncAPILocalImpl.getInstance(context);
		syncAPI.setProgressListenter(TaskID.BackupTaskID.CONTACT, progressListener);
		
		syncAPI.setProblemResolver(TaskID.BackupTaskID.CONTACT, new ProblemResolver(){
			@Override
			public Object resolve(String problemName, Map<String, Object> problmenContext){
				// Only the "CONTACT_BACKUP_FILE_TIME" problem is answered, with the stored time;
				// any other problem gets null.
				if("CONTACT_BACKUP_FILE_TIME".equals(problemName)) {
					return curTime;
				}
				return null;
			}
		});
		
		syncAPI.backup(TaskID.BackupTaskID.CONTACT);
		return syncAPI;
	}

	@Override
	public LCPSyncAPI startRestore(Context context, ProgressListener progressListener) throws UnSupportedTaskTypeException, DuplicateTaskException {
		LCPSyncAPI syncAPI = LCPSyncAPILocalImpl.getInstance(context);
		syncAPI.setProgressListenter(TaskID.RestoreTaskID.CONTACT, progressListener);
		
		syncAPI.setProblemResolver(TaskID.RestoreTaskID.CONTACT, new ProblemResolver(){
			@Override
			public Object resolve(String problemName, Map<String, Object> problmenContext) {
				return fileName; 
			}
		});
		
		syncAPI.restore(TaskID.RestoreTaskID.CONTACT);
		return syncAPI;
	}

}
