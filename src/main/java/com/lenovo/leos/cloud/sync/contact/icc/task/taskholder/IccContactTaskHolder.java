/*
 * Runs SIM contact import under the generic task holder. The backup and restore entry points both
 * start the same import through IccContactManagerImpl, passing the selected contacts from args[1]
 * and the holder's progress listener, while args[0] supplies the activity listener. Starting,
 * cancelling and finishing each record a user-action event under the "contactSim" module, and the
 * contact statistics are reloaded after a task.
 */
package com.lenovo.leos.cloud.sync.contact.icc.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.manager.IccContactManagerImpl;

import java.util.List;

public class IccContactTaskHolder extends SimpleTaskHolder {

    @Override
    protected String getTaskModule() {
        return "contactSim";
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... args) {
        // args[1] must hold the selected IccContact list; a value that is not a List fails this
        // cast with ClassCastException.
        List<IccContact> selected = (List<IccContact>) args[1];
        ProgressableTask newTask = IccContactManagerImpl.getInstance().startImport(context, selected, progressListener);

        //统计：通讯录导入点击导入按钮
        ReaperUtil.trackUserAction("simCardImportBtn", "contactSim");
        return newTask;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... args) {
        // Identical to the backup path, so either task direction performs the same import and
        // records the same start event.
        List<IccContact> selected = (List<IccContact>) args[1];
        ProgressableTask newTask = IccContactManagerImpl.getInstance().startImport(context, selected, progressListener);
        //统计：通讯录导入点击导入按钮
        ReaperUtil.trackUserAction("simCardImportBtn", "contactSim");
        return newTask;
    }

    @Override
    protected ProgressListener getActivtiyListener(Object... args) {
        // args[0] must be the activity's ProgressListener; callers pass the listener first and the
        // selected contacts second.
        return (ProgressListener) args[0];
    }

    @Override
    protected void trackTaskCancelAction() {
        //统计 通讯录导入点击取消按钮
        ReaperUtil.trackUserAction("simCardImportCancel", "contactSim");
    }

    @Override
    protected void trackTaskFinishAction() {
        if (taskStatus.taskType == 1) {
            ReaperUtil.trackUserAction("simCardImportFinish", "contactSim");
        } else {
            ReaperUtil.trackUserAction("simCardImportFinish", "contactSim");
        }
    }

    @Override
    protected void reloadModuleData() {
        StatisticsInfoDataSource.getInstance(context).reloadContactData();
    }

    @Override
    protected TaskInfo recordOperateLog(Bundle statics) {
        // The log entry takes its module id and task type from the current task status, not from
        // the statistics bundle.
        return TaskInfoBuilder.build(statics, taskStatus.moduleId, taskStatus.taskType);
    }

    @Override
    public int getTaskModuleId() {
        return 9;
    }

}
