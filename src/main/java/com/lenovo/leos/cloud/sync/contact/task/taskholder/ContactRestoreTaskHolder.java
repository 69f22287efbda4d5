/*
 * Records a finished contact restore in the operation log. It builds a TaskInfo from the result
 * bundle, creates a user log with the restore message builder, and sets a restore-success or
 * restore-failed description by result code. It then saves the log and returns the TaskInfo.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.contact.task.builder.ContactRestoreTaskMessageBuilder;
import com.lenovo.lps.cloud.sync.row.R;

public class ContactRestoreTaskHolder extends ContactSyncTaskHolder {

    @Override
    protected TaskInfo recordOperateLog(Bundle bundle) {
        // The module id and task type are taken from the inherited taskStatus.
        TaskInfo taskInfo = TaskInfoBuilder.build(bundle, taskStatus.moduleId,taskStatus.taskType);
        ContactRestoreTaskMessageBuilder onkeyResultMsgBuilder = new ContactRestoreTaskMessageBuilder(context, taskStatus.taskType);
        UserLog userLog = onkeyResultMsgBuilder.buildUserLog(taskInfo,bundle);
        // Only result 0 is a success; any other value gets the restore-failed description.
        if(taskInfo.result == 0){
            userLog.setStatusDescription(context.getString(R.string.contact_restore_success));
        }else{
            userLog.setStatusDescription(context.getString(R.string.contact_restore_failed));
        }
        if(userLog!=null){
            OperateLogTools.save(context, userLog);
        }
        return taskInfo;
    }
}
