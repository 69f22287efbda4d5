/*
 * Holds one static current TaskHolder chosen by module id and task type, and routes listener
 * registration, start and cancel to it. init must run first. While no holder is set, after an
 * unknown module id or clearCurrentTask, the routing calls do nothing and getCurrent returns null.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactBackupTaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactRestoreTaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;

public class TaskHoldersManager {
	
	/**
	 * Read by start: the backup type runs a backup, and any other value runs a restore.
	 */
	private static int currentTaskType;
	
	private static TaskHolder currentTaskHolder;
	
	private static int taskOperateModuleId;
	
	// module ids: 1 sms, 2 calllog, 3 apps, 5 one-key, 11 contacts
	public static void init(int taskType, int operateModuleId){
		// An unknown module id clears the holder, but the type and module id below are still
		// stored.
		switch (operateModuleId) {
		case TaskManager.TASK_MOD_INT_CONTACT_SYNC :
			{
				currentTaskHolder = getContactSyncTaskHolder(taskType);
				break;
			}
			
		case TaskManager.TASK_MOD_INT_SMS:
			currentTaskHolder = getSMSTaskHolder();
			break;
		case TaskManager.TASK_MOD_INT_CALLLOG:
			currentTaskHolder =getCalllogTaskHolder();
			break;
		case TaskManager.TASK_MOD_INT_APP:
			currentTaskHolder=getAppTaskHolder(taskType);
			break;
		case TaskManager.TASK_MOD_INT_ONEKEY:
			currentTaskHolder =getOneKeyTaskHolder();
			break;
		default:
			currentTaskHolder = null;
			break;
		}
		
		currentTaskType = taskType;
		taskOperateModuleId = operateModuleId;
	}
	/**
	 * The backup type picks the backup holder, and any other type picks the regain one.
	 */
	private static TaskHolder getAppTaskHolder(int taskType){
		return taskType == TaskManager.TASK_TYPE_BACKUP ? AppTaskHolder
				.getBackupTaskHolder() : AppTaskHolder.getRegainTaskHolder();
	}
	
	public static void registerListener(ProgressListener progressListener) {
		if(currentTaskHolder != null && progressListener != null) {
			currentTaskHolder.registerListener(progressListener);
		}
	}
	/**
	 * Only a ContactSyncTaskHolder accepts this listener kind; with any other holder, or none, the
	 * call does nothing.
	 */
	public static void registerListener(
			com.lenovo.leos.cloud.lcp.common.ProgressListener progressListener) {
		if(currentTaskHolder != null && progressListener != null && currentTaskHolder instanceof ContactSyncTaskHolder) {
			((ContactSyncTaskHolder) currentTaskHolder).registerListener(progressListener);
		}
	}

	public static void unRegisterListener(){
		if(currentTaskHolder != null) {
			currentTaskHolder.unRegisterListener();
		}
	}
	
	/**
	 * params are passed through unchanged; a contact holder whose type is neither backup nor
	 * restore gets the restore call.
	 */
	public static void start(Context context, Object... params) {
		if(currentTaskHolder != null) {
			if(currentTaskType == TaskManager.TASK_TYPE_BACKUP) {
				currentTaskHolder.startBackupTask(context, params);
			} else {
				currentTaskHolder.startRestoreTask(context, params);
			}
		}
	}
	
	public static TaskHolder getCurrent(){
		return currentTaskHolder;
	}
	
	/**
	 * Only forgets the holder without cancelling it, so call cancelCurrentTask first if a task may
	 * be running.
	 */
	public static void clearCurrentTask() {
		if(currentTaskHolder != null) {
			currentTaskHolder = null;
		}
	}
	
	public static void cancelCurrentTask(){
		if(currentTaskHolder != null) {
			currentTaskHolder.cancelTask();
		}
	}
	
	/**
	 * Backup and restore types get their own holders; any other type gets a plain
	 * ContactSyncTaskHolder.
	 */
	private static TaskHolder getContactSyncTaskHolder(int taskType){
		return TaskManager.TASK_TYPE_BACKUP == taskType ? new ContactBackupTaskHolder(): TaskManager.TASK_TYPE_RESTORE == taskType ?  
				new ContactRestoreTaskHolder(): new ContactSyncTaskHolder();
	}
	
	/**
	 * Each init creates a new holder here, as it does for SMS and call log.
	 */
	private static TaskHolder getOneKeyTaskHolder(){
		return new OnekeyHolder();
	}
	
	private static TaskHolder getSMSTaskHolder(){
		return new SmsV2TaskHolder();
	}
	
	private static TaskHolder getCalllogTaskHolder() {
		return new CalllogTaskHolder();
	}
	
}
