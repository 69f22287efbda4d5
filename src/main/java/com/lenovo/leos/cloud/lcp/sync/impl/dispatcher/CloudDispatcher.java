/*
 * Maps task ids to cloud task objects and answers cloud-side item counts. dispatchTask routes by
 * the id's kind to one of three factories, each comparing the id against known constants and
 * returning null when none match; the base dispatcher turns that null into
 * UnSupportedTaskTypeException. Counts are fetched per data type from helper utilities and throw
 * for kinds with no count query.
 */
package com.lenovo.leos.cloud.lcp.sync.impl.dispatcher;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AppDistributedController;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarFacade;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.ContactBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.ContactRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.backup.MmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore.MmsRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.SmsDistributedController;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

public class CloudDispatcher extends TaskDispatcher {

    public CloudDispatcher(Context context) {
        super(context);
    }

    @Override
    protected CloudTask dispatchTask(Context context, TaskID taskId) {
        CloudTask task = null;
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

    private CloudTask dispatchBackup(TaskID taskId) {
        CloudTask task = null;
        if (TaskID.BackupTaskID.CONTACT.equals(taskId)) {
            task = new ContactBackupTask(mContext);
        } else if (TaskID.BackupTaskID.CALLLOG.equals(taskId)) {
            task = new CalllogBackupTask(mContext);
        } else if (TaskID.BackupTaskID.SMS.equals(taskId)) {
            // SMS and APP get a controller that receives the id itself, so one class serves both
            // backup and restore, given the id it was created for.
            task = new SmsDistributedController(mContext, taskId);
        } else if (TaskID.BackupTaskID.MMS.equals(taskId)) {
            task = new MmsBackupTask(mContext);
        }
        else if (TaskID.BackupTaskID.SETTING.equals(taskId)) {
            task = new SettingBackupTask(mContext);
        } else if (TaskID.BackupTaskID.CALENDAR.equals(taskId)) {
            // Calendar tasks come from a new CalendarFacade rather than a direct constructor, here
            // and in restore, sync and count.
            task = new CalendarFacade(mContext).newBackupTask();
        } else if (TaskID.BackupTaskID.APP.equals(taskId)) {
            task = new AppDistributedController(mContext, taskId);
        }
        // Unmatched backup ids return null, which dispatchAfter rejects as unsupported.
        return task;
    }

    private CloudTask dispatchRestore(TaskID taskId) {
        CloudTask task = null;
        if (TaskID.RestoreTaskID.CONTACT.equals(taskId)) {
            task = new ContactRestoreTask(mContext);
        } else if (TaskID.RestoreTaskID.CALLLOG.equals(taskId)) {
            task = new CalllogRestoreTask(mContext);
        } else if (TaskID.RestoreTaskID.SMS.equals(taskId)) {
            task = new SmsDistributedController(mContext, taskId);
        } else if (TaskID.RestoreTaskID.MMS.equals(taskId)) {
            task = new MmsRestoreTask(mContext);
        }
        else if (TaskID.RestoreTaskID.SETTING.equals(taskId)) {
            task = new SettingRestoreTask(mContext);
        } else if (TaskID.RestoreTaskID.CALENDAR.equals(taskId)) {
            task = new CalendarFacade(mContext).newRestoreTask();
        } else if (TaskID.RestoreTaskID.APP.equals(taskId)) {
            task = new AppDistributedController(mContext, taskId);
        }
        return task;
    }

    private CloudTask dispatchSync(TaskID taskId) {
        CloudTask task = null;
        // Only CONTACT and CALENDAR have sync tasks; any other sync id returns null and is
        // reported as unsupported.
        if (TaskID.SyncTaskID.CONTACT.equals(taskId)) {
            task = new ContactSyncTask(mContext);
        }
        if (TaskID.SyncTaskID.CALENDAR.equals(taskId)) {
            task = new CalendarFacade(mContext).newSyncTask();

        }
        return task;
    }

    /**
     * Counts what is stored in the cloud. The first four kinds are matched by getValue, so any id
     * whose value equals that backup constant's value is counted the same way, for example a
     * restore id carrying that value; calendar is matched with equals against the backup constant
     * instead.
     */
    public int getCount(TaskID taskId) throws UnSupportedTaskTypeException {
        int count;
        int taskValue = taskId.getValue();
        if (taskValue == TaskID.BackupTaskID.CONTACT.getValue()) {
            count = ContactUtil.doQueryCloudContactNumber(mContext);
        } else if (taskValue == TaskID.BackupTaskID.SMS.getValue()) {
            count = SmsUtil.doQuerySmsCloudCount(mContext);
        } else if (taskValue == TaskID.BackupTaskID.MMS.getValue()) {
            count = MmsUtil.doQueryMmsCloudCount(mContext);
        } else if (taskValue == TaskID.BackupTaskID.CALLLOG.getValue()) {
            count = CalllogUtils.doQueryCloudCalllogNumber(mContext);
        } else if (TaskID.BackupTaskID.CALENDAR.equals(taskId)) {
            count = new CalendarFacade(mContext).doQueryCloudCount();
        } else {
            // Reached for SETTING, APP or any other id, so LCPSyncAPIBase.getCount fails for the
            // whole request.
            throw new UnSupportedTaskTypeException();
        }
        return count;
    }

}
