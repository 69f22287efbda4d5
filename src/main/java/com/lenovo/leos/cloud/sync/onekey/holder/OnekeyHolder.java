/*
 * Runs a one-key backup or restore over several modules through a TaskManagerImpl and mirrors its
 * progress for whichever screen listener is attached. Each start resets the shared
 * OnekeyTaskStatus, seeds a zero-progress Bundle per module key, takes a wake lock and gives an
 * inner listener to the manager. That inner listener stores each module's latest progress and the
 * task state, then forwards events to the current activity listener. A listener that registers
 * later gets the stored state replayed.
 */
package com.lenovo.leos.cloud.sync.onekey.holder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.impl.TaskManagerImpl;

import java.util.HashMap;

/** 该类是onekey模块的performManager
 */
public class OnekeyHolder implements TaskHolder {

	/**
	 * clearTask replaces this object rather than resetting it, so a reference taken earlier from
	 * getCurrentStatus keeps the old values.
	 */
	protected OnekeyTaskStatus taskStatus = initTaskStatus();
	
	//当前activity的listener
	protected ProgressListener activityListener;
	/**
	 * A new manager is created on each start, and cancelTask acts on the most recent one.
	 */
	private TaskManager taskManager;

	@Override
	public void startBackupTask(Context context, Object... params) {
		// This reset runs before the status check, so even a start that is then refused wipes the
		// stored progress.
		clearTask();//清空上一次的数据
		
		taskManager = new TaskManagerImpl(context);
		//任务已经结束
		if(taskManager.getTaskStatus() == TaskManager.TASK_STATUS_FINISH ||
				TaskManager.TASK_STATUS_NONE == taskManager.getTaskStatus()){
			if(params != null){
				// When params is non-null it must hold the module keys at index 0 and the activity
				// listener at index 1.
				String[] operateKeys = (String[])params[0];
				//保存activity的listener
				activityListener = (ProgressListener)params[1];
				taskStatus.module = TaskManager.TASK_MOD_ONEKEY;
				taskStatus.taskType = TaskManager.TASK_TYPE_BACKUP;
				
				if(operateKeys != null){
					for(int i=0; i<operateKeys.length; i++){
						// Every module is seeded at progress 0, so a replay in registerListener
						// lists all modules and onProgress has a baseline to compare against.
						initProgress(operateKeys[i], TaskManager.TASK_TYPE_BACKUP);
					}
					
					ProgressListener progressListener = new OneKeyProgressListener();
					
					// The wake lock is held until onFinish receives the flag saying every module
					// has finished.
					WakeLockUtil.acquireWakeLock(context);
					taskManager.start(operateKeys, TaskManager.TASK_TYPE_BACKUP, progressListener);
				}
			}
		}
	}

	/**
	 * Follows the same flow as startBackupTask, but stores the restore type and passes it to the
	 * manager.
	 */
	@Override
	public void startRestoreTask(Context context, Object... params) {
		clearTask();//清空上一次的数据
		
		taskManager = new TaskManagerImpl(context);
		//任务已经结束
		if(taskManager.getTaskStatus() == TaskManager.TASK_STATUS_FINISH
				|| TaskManager.TASK_STATUS_NONE == taskManager.getTaskStatus()){
			if(params != null){
				String[] operateKeys = (String[])params[0];
				//保存activity的listener
				activityListener = (ProgressListener)params[1];
				taskStatus.module = TaskManager.TASK_MOD_ONEKEY;
				taskStatus.taskType = TaskManager.TASK_TYPE_RESTORE;
				
				if(operateKeys != null){
					for(int i=0; i<operateKeys.length; i++){
						initProgress(operateKeys[i], TaskManager.TASK_TYPE_RESTORE);
					}
					OneKeyProgressListener progressListener = new OneKeyProgressListener();
					WakeLockUtil.acquireWakeLock(context);
					taskManager.start(operateKeys, TaskManager.TASK_TYPE_RESTORE, progressListener);
				}
			}
		}
	}
	
	private void initProgress(String identifier, int taskType){
		Bundle initBundle = new Bundle();
		initBundle.putString(TaskManager.TASK_VALUE_MODULE_KEY, identifier);
		initBundle.putInt(TaskManager.TASK_VALUE_PROGRESS, 0);
		initBundle.putInt(TaskManager.TASK_VALUE_OPERATOR_TYPE, taskType);
		initBundle.putBoolean(TaskManager.TASK_VALUE_IS_CANCELED, false);
		taskStatus.taskIdentifiersProgress.put(identifier, initBundle);
	}

	@Override
	public void cancelTask() {
		clearTask();//清空数据
		if(taskManager != null){
			taskManager.cancel();
		}
	}

	@Override
	public void clearTask() {
		// A fresh status is FINISH with an empty map, so registerListener then replays nothing.
		taskStatus = initTaskStatus();
	}

	
	private OnekeyTaskStatus initTaskStatus(){
		OnekeyTaskStatus ts = new OnekeyTaskStatus();
		ts.taskStatus = TaskManager.TASK_STATUS_FINISH;
		ts.bundleStatus = TaskManager.TASK_STATUS_FINISH;
		ts.progressFactor = null;
		ts.bundle = null;
		ts.taskIdentifiersProgress = new HashMap<String,Bundle>();
		return ts;
	}
	
	@Override
	public void registerListener(ProgressListener listener) {
		activityListener = listener;
		
		// While the task is running, each module's stored bundle is replayed with type NA, in
		// HashMap iteration order.
		if(taskStatus.taskStatus == TaskManager.TASK_STATUS_DOING){
			for(Bundle oneBundle : taskStatus.taskIdentifiersProgress.values()){
				activityListener.onProgress(TaskManager.TASK_TYPE_NA, 
						new int[]{oneBundle.getInt(TaskManager.TASK_VALUE_PROGRESS)}, oneBundle);
			}
		}else if(taskStatus.taskStatus == TaskManager.TASK_STATUS_CANCEL){
			// onFinish sets CANCEL after a full finish that was not canceled, so a listener that
			// registers late still receives that final bundle.
			activityListener.onFinish(taskStatus.bundle);
		}
	}

	@Override
	public void unRegisterListener() {
		if(activityListener != null){
			activityListener = null;
		}
	}
	
	@Override
	public TaskStatus getCurrentStatus() {
		return taskStatus;
	}
	
	private class OneKeyProgressListener implements ProgressListener{

		@Override
		public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
			if(activityListener != null){
				activityListener.onTransferProgress(status, progressFactor, bundle);
			}
		}

		@Override
		public void onProgress(int status, int[] progressFactor,
				Bundle bundle) {
			// Progress that arrives after that final state is ignored.
			if(taskStatus.taskStatus == TaskManager.TASK_STATUS_CANCEL){
				return ;
			}
			// Bundles whose result value is 1 are dropped without changing the status.
			int resultKey = bundle.getInt("result");
			if(resultKey == 1){
				return ;
			}
			Boolean isCanceled = bundle.getBoolean(TaskManager.TASK_VALUE_IS_CANCELED);
			taskStatus.taskStatus = TaskManager.TASK_STATUS_DOING;
			// getBoolean returns false for a missing key, so only an explicit cancel flag takes
			// this branch; it marks the task FINISH and forwards nothing.
			if(isCanceled != null && isCanceled){
				taskStatus.taskStatus = TaskManager.TASK_STATUS_FINISH;
			}else{
				String identifier = bundle.getString(TaskManager.TASK_VALUE_MODULE_KEY);
				if(!TextUtils.isEmpty(identifier)){//有对应的模块消息
					int progress = 0;
					
					//获取原先的bundle值
					Bundle oldBundle = taskStatus.taskIdentifiersProgress.get(identifier);
					
					// An identifier that initProgress did not seed is compared against 0 and added
					// to the map.
					if(oldBundle != null){//进度不为空，获取进度
						progress = oldBundle.getInt(TaskManager.TASK_VALUE_PROGRESS);
					}
					
					//进度大于原先值时，更新进度
					if(progressFactor[0] >= progress){
						// Progress never moves backwards: with 40 stored, 35 is dropped, while 40
						// or 50 is stored and forwarded; the incoming bundle itself is kept, with
						// that value written into it.
						bundle.putInt(TaskManager.TASK_VALUE_PROGRESS, progressFactor[0]);
						taskStatus.taskIdentifiersProgress.put(identifier, bundle);//入map
						if(activityListener != null && (isCanceled == null || !isCanceled)){
							activityListener.onProgress(status, progressFactor, bundle);
						}
					}
				}
			}
			
		}

		@Override
		public void onFinish(Bundle bundle) {
			//将参数返回，并将任务状态设置为完成
			taskStatus.bundle = bundle;

			if(activityListener != null){
				activityListener.onFinish(bundle);
			}
			Boolean isAllFinish = bundle.getBoolean(TaskManager.TASK_VALUE_IS_FINISH);

			if(isAllFinish != null && isAllFinish){//全部完成，将状态置空
				Boolean isCanceled = bundle.getBoolean(TaskManager.TASK_VALUE_IS_CANCELED);
				// A canceled run resets to a fresh status; a completed run keeps its bundle and is
				// marked CANCEL so it can be replayed later.
				if(isCanceled != null && isCanceled){
					clearTask();
				}else{
					taskStatus.taskStatus = TaskManager.TASK_STATUS_CANCEL;
				}
				
				// This releases the wake lock taken at start.
				WakeLockUtil.releaseWakeLock();
			}else{//还未全部完成
				// A finish for a single module keeps the task marked as running.
				taskStatus.taskStatus = TaskManager.TASK_STATUS_DOING;//任务正在进行
			}
		}
	}
	
}
