/*
 * Interface for an owner of a current backup or restore task: it starts the task with a Context
 * and untyped params, forwards a progress listener, reports status, and cancels or clears the
 * task; unRegisterListener takes no argument.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

public interface TaskHolder {

    /**
     * 获取当前任务状态
     */

    public TaskStatus getCurrentStatus();

    /**
     * 清理当前任务
     */
    public void clearTask();

    /**
     * 取消当前任务
     */
    public void cancelTask();

    /**
     * 开始新的备份任务
     */
    public void startBackupTask(Context context,Object... params);

    /**
     * 启动恢复任务
     */
    public void startRestoreTask(Context context,Object... params);

    /**
     * 注册进度处理器
     */
    public void registerListener(ProgressListener progressListener);

    /**
     * 注销进度处理器
     */
    public void unRegisterListener();
}
