/*
 * Maps task ids to SD-card task objects and answers local item counts. Backup and restore cover
 * contact, call log, app, MMS and SMS; other ids yield null, which the base dispatcher reports as
 * unsupported, and any sync id throws IllegalStateException. Counts query local data access
 * classes for the same five kinds.
 */
package com.lenovo.leos.cloud.lcp.sync.impl.dispatcher;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.AppSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.AppSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppInfoLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task.CalllogSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task.CalllogSDcardRetoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task.MmsSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task.MmsSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardRestoreTask;

public class LocalDispatcher extends TaskDispatcher {

    public LocalDispatcher(Context context) {
        super(context);
    }

    @Override
    protected Task dispatchTask(Context context, TaskID taskId) {
        // The three kind checks are independent; the last matching one decides the task, and an id
        // of none of these kinds returns null.
        LocalTask task = null;
        if (taskId instanceof TaskID.BackupTaskID) {
            task = dispatchBackup(taskId);
        }
        if (taskId instanceof TaskID.RestoreTaskID) {
            task = dispatchRestore(taskId);
        }
        if (taskId instanceof TaskID.SyncTaskID) {
            task = dispatchSync(taskId);
        }

        return task;
    }

    /**
     * Chain of equals tests against BackupTaskID constants; a match builds a new task object on
     * every call, so each dispatch gets its own instance.
     */
    private LocalTask dispatchBackup(TaskID taskId) {
        LocalTask task = null;
        if (TaskID.BackupTaskID.CONTACT.equals(taskId)) {
            task = new ContactSDCardBackupTask(mContext);
        } else if (TaskID.BackupTaskID.CALLLOG.equals(taskId)) {
            task = new CalllogSDcardBackupTask(mContext);
        } 
        else if (TaskID.BackupTaskID.APP.equals(taskId)) {
            task = new AppSDcardBackupTask(mContext);
        }
        else if (TaskID.BackupTaskID.MMS.equals(taskId)) {
            task = new MmsSDcardBackupTask(mContext);
        }
        else if (TaskID.BackupTaskID.SMS.equals(taskId)) {
            task = new SmsSDcardBackupTask(mContext);
        }

        // SETTING and CALENDAR have no SD-card backup here, so they fall through to null.
        return task;
    }

    /**
     * Same five kinds as backup, matched against RestoreTaskID constants.
     */
    private LocalTask dispatchRestore(TaskID taskId) {
        LocalTask task = null;
        if (TaskID.RestoreTaskID.CONTACT.equals(taskId)) {
            task = new ContactSDCardRestoreTask(mContext,"");
        } else if (TaskID.RestoreTaskID.CALLLOG.equals(taskId)) {
            task = new CalllogSDcardRetoreTask(mContext,"");
        }else if (TaskID.RestoreTaskID.APP.equals(taskId)) {
            task = new AppSDcardRestoreTask(mContext);
        }
        else if (TaskID.RestoreTaskID.MMS.equals(taskId)) {
            task = new MmsSDcardRestoreTask(mContext);
        }
        else if (TaskID.RestoreTaskID.SMS.equals(taskId)) {
            task = new SmsSDcardRestoreTask(mContext);
        }

        return task;
    }

    /**
     * When reached, this unchecked exception leaves TaskDispatcher.dispatch before the task is
     * registered or started.
     */
    private LocalTask dispatchSync(TaskID taskId) {
        throw new IllegalStateException("not implement, TaskId:" + taskId);
    }

    /**
     * Counts local items, matching by getValue, so any id carrying the same value as the backup
     * constant is counted alike.
     */
    public int getCount(TaskID taskId) throws UnSupportedTaskTypeException {
        int count;
        int taskValue = taskId.getValue();
        if (TaskID.BackupTaskID.CONTACT.getValue() == taskValue) {
            count = BizFactory.newRawContactDao(mContext).queryLocalContactNumber();
        } else if (TaskID.BackupTaskID.CALLLOG.getValue() == taskValue) {
            count = new CalllogDaoImpl().queryLocalCalllogNumber(mContext);
        } else if (TaskID.BackupTaskID.APP.getValue() == taskValue) {
            // The whole local app info list is built just to read its size.
            count = AppInfoLoader.localAppInfos(mContext).size();
        } else if (TaskID.BackupTaskID.MMS.getValue() == taskValue) {
            count = new MmsDaoImpl().doQueryLocalMmsNumber(mContext);
        } else if (TaskID.BackupTaskID.SMS.getValue() == taskValue) {
            count = new SmsDaoV2Impl(mContext).getSmsSize(null,null);
        } else {
            // SETTING, CALENDAR and unknown ids have no local count.
            throw new UnSupportedTaskTypeException();
        }
        return count;
    }

}
