/*
 * Task description for app modules, adding a list of local apps to the base TaskInfo; both
 * constructors pass their arguments straight to TaskInfo.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

import java.util.List;

public class AppTaskInfo extends TaskInfo {

    public List<LocalAppInfo> appList;

    public AppTaskInfo(int appBackupRunnerKey) {
        super(appBackupRunnerKey);
    }

    public AppTaskInfo(int appBackupRunnerKey, int appBackupName) {
        super(appBackupRunnerKey, appBackupName);
    }

}
