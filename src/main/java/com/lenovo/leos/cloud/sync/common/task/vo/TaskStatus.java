/*
 * Describes the state of one module's task, with the STATUS_ constants giving the values the
 * taskStatus field holds, cancel being -1.
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

import android.os.Bundle;

/**
 * 任务的状态
 */
public class TaskStatus{
	public static final int STATUS_NOT_START = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_CANCEL = -1;
    
    public String module;
    public int taskType;
    public int moduleId;
    
    public int bundleStatus;
    public Bundle bundle;
    
    public int[] progressFactor;
    //-1:canceled；0 not start,1 progress,2 finish.
    public int taskStatus;

}
