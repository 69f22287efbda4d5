/*
 * Converts a task-result Bundle into a checked, not-running TaskInfo, copying the result code,
 * flow values and change/merge counts and setting the given task and operation types.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

public class TaskInfoBuilder {
	public static TaskInfo build(Bundle bundle, int taskType, int operationType){
		// bundle转换为taskInfo
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.isRuning = false;
		taskInfo.checked = true;
		taskInfo.result = bundle.getInt("result");
		taskInfo.flow = bundle.getLong("flow");
		// Bundle.getLong returns 0 for a missing key, so a zero flow falls back to the gzip_flow
		// key.
		if (taskInfo.flow == 0) {
			taskInfo.flow = bundle.getLong("gzip_flow");
		}
		taskInfo.realFlow = bundle.getLong("realFlow");
		// Same fallback for the real flow, under the real_flow key.
		if (taskInfo.realFlow == 0) {
			taskInfo.realFlow = bundle.getLong("real_flow");
		}
		taskInfo.countOfAdd = bundle.getInt("countOfAdd");
		taskInfo.countOfUpdate = bundle.getInt("countOfUpdate");
		taskInfo.countOfDel = bundle.getInt("countOfDel");
		taskInfo.countOfLocalMerge = bundle.getInt("countOfLocalMerge");
		taskInfo.countOfCloudMerge = bundle.getInt("countOfCloudMerge");
		taskInfo.operationType = operationType;
		taskInfo.taskType = taskType;
		return taskInfo;
	}
}
