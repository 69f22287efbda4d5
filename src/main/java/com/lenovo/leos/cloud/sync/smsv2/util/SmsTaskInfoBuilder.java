/*
 * Turns a finished task's result Bundle into a TaskInfo that is not running and is checked. It
 * copies the result code, the real_flow value and the add, update and delete counts, and tags the
 * TaskInfo with the given types; missing keys read as 0.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

public class SmsTaskInfoBuilder {
    public static TaskInfo build(Bundle data, int taskType, int operationType) {
        TaskInfo tinfo = new TaskInfo();
        tinfo.isRuning = false;
        tinfo.checked = true;
        tinfo.result = data.getInt("result");
        // flow and realFlow both take the same real_flow value.
        tinfo.flow = data.getLong("real_flow");
        tinfo.realFlow = data.getLong("real_flow");
        tinfo.countOfAdd = data.getInt("countOfAdd");
        tinfo.countOfUpdate = data.getInt("countOfUpdate");
        tinfo.countOfDel = data.getInt("countOfDel");
        tinfo.operationType = operationType;
        tinfo.taskType = taskType;
        return tinfo;
    }
}
