/*
 * Holds the mutable state of one sync task: the running task handles, progress, result code,
 * traffic figures and per-operation counts. clear wipes the run state and parks the current
 * taskType in lastTaskType, reset does the same but then restores the type, and snapshot takes a
 * copy of the current values.
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

public class TaskInfo {
	public ProgressableTask task;
	public LCPSyncAPI lcptask;
	public boolean isRuning;
	public int progress;
	/**
	 * Starts at -1 and returns to -1 on clear, so isCanceled is false until result is set to 1.
	 */
	public int result = -1;
	public long flow;
	public long realFlow;
	public boolean checked;
	public String message;
	public int countOfAdd;
	public int countOfUpdate;
	public int countOfDel;
	public int countOfLocalMerge;
	public int countOfCloudMerge;
	public int titleResource;
	public int taskType;
	public int lastTaskType;
	public int operationType;
	
	public TaskInfo(){}
	public TaskInfo(int taskType){
		this.taskType = taskType;
	}
	
	public TaskInfo(int taskType, int titleResource){
		this.taskType = taskType;
		this.titleResource = titleResource;
	}
	
	public void clear(){
		task = null;
		lcptask = null;
		isRuning = false;
		progress =0;
		result = -1;
		flow = 0;
		realFlow = 0;
		checked = false;
		message = "";
		countOfAdd =0;
		countOfUpdate=0;
		countOfDel=0;
		countOfLocalMerge = 0;
		countOfCloudMerge=0;
		// The type is saved before taskType becomes -1; for example with taskType 3, clear leaves
		// lastTaskType 3 and taskType -1, and reset then restores 3, while a second clear before
		// reset would store -1 in lastTaskType.
		lastTaskType = taskType;
		taskType = -1;
		operationType = 0;
	}
	
	public void reset(){
		clear();
		taskType = lastTaskType;
	}
	
	/**
	 * Copies field values into a new instance, but task, lcptask and message refer to the same
	 * objects, and titleResource and lastTaskType keep their defaults in the copy.
	 */
	public TaskInfo snapshot(){
		TaskInfo snapshot = new TaskInfo();
		snapshot.task = task;
		snapshot.lcptask = lcptask;
		snapshot.isRuning = isRuning;
		snapshot.progress = progress;
		snapshot.result = result;
		snapshot.flow = flow;
		snapshot.realFlow = realFlow;
		snapshot.checked = checked;
		snapshot.message = message;
		snapshot.countOfAdd = countOfAdd;
		snapshot.countOfUpdate = countOfUpdate;
		snapshot.countOfDel = countOfDel;
		snapshot.countOfLocalMerge = countOfLocalMerge;
		snapshot.countOfCloudMerge = countOfCloudMerge;
		snapshot.taskType = taskType;
		snapshot.operationType = operationType;
		return snapshot;
	}
	
	public boolean isCanceled(){
		return result == 1;
	}
}
