/*
 * Fills in ParentTaskHolderAbs's finish hook: it turns the finish bundle into a TaskInfo, saves an
 * operate log, then calls one of two tracking hooks and reloads module data, leaving all three
 * hooks to subclasses.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;

public abstract class SimpleTaskHolder extends ParentTaskHolderAbs {
	@Override
	protected void trackFinishAction(Bundle bundle) {
		// The bundle already carries taskTypeKey and taskModIntKey, since onFinish adds them
		// before calling this hook.
		TaskInfo taskInfo = this.recordOperateLog(bundle);
		// Result 1 takes the cancel path; any other value, failures included, takes the finish
		// path.
		if (taskInfo.result == 1) {
			this.trackTaskCancelAction();
			
		}else{
			this.trackTaskFinishAction();
		}
		this.reloadModuleData();
		
	}

	protected abstract void trackTaskFinishAction();

	protected TaskInfo recordOperateLog(Bundle bundle) {
		TaskInfo taskInfo = TaskInfoBuilder.build(bundle, taskStatus.moduleId, taskStatus.taskType);
		TaskMessageBuilder onkeyResultMsgBuilder = new TaskMessageBuilder(context, taskStatus.taskType);
		UserLog userLog = onkeyResultMsgBuilder.buildUserLog(taskInfo, bundle);
		// No log is saved when the builder returns null, but the TaskInfo is still returned for
		// tracking.
		if (userLog != null) {
			OperateLogTools.save(context, userLog);//保存操作日志
		}
		return taskInfo;
	}

	protected abstract void trackTaskCancelAction();

	protected abstract void reloadModuleData();

}
