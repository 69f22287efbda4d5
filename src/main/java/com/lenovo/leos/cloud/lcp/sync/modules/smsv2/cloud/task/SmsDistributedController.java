/*
 * Chooses one of four SMS backup or restore tasks from an operate-type parameter and runs it in
 * place of itself. The constructor picks a default from the kind of TaskID, resolveData may
 * override it from the problem resolver, and findSmsTask maps the type to a task class. The sub
 * task gets this controller's progress listener and problem resolver, and it receives cancel calls
 * and HTTP request hooks. The controller's own progress, finish and record hooks are empty, so
 * only the sub task reports. subTask and controllerCancelled are volatile because cancel may be
 * called from another thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedConversationBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedSmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedConversationRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedSmsRestoreTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class SmsDistributedController extends CloudTask {
    public static final String PROBLEM_GET_SMS_OPERATE_TYPE = "PROBLEM_GET_SMS_OPERATE_TYPE";

    public static final int OPERATE_TYPE_BACKUP_CONVERSATION = 1;

    public static final int OPERATE_TYPE_BACKUP_ITEMS = 2;

    public static final int OPERATE_TYPE_RESTORE_CONVERSATION = 3;

    public static final int OPERATE_TYPE_RESTORE_ITEMS = 4;
    private volatile CloudTask subTask;

    private volatile boolean controllerCancelled;

    private Integer smsType;

    public SmsDistributedController(Context context, TaskID taskId) {
        super(taskId, context);
        if (taskId instanceof TaskID.BackupTaskID) {
            smsType = OPERATE_TYPE_BACKUP_CONVERSATION;//默认备份全部会话
        } else {
            smsType = OPERATE_TYPE_RESTORE_CONVERSATION;//默认恢复全部会话
        }
    }

    @Override
    protected void notifyProgress(float current) {

    }

    @Override
    protected void notifySubProgress(int current, int total) {

    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        resolveData();
        runSmsTask();
    }

    private void runSmsTask() {
        //跳到子任务
        subTask = findSmsTask();
        // A type outside 1 to 4, for example 5, gives no task and ends here with
        // IllegalArgumentException.
        if (null == subTask) {
            throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE parameter is error.");
        }
        // The sub task reports to the same listener and resolves its own parameters, such as the
        // conversation list, from the same resolver.
        subTask.setProgressListener(progressListener);
        subTask.setProblemResolver(problemResolver);
        if (controllerCancelled) {
            subTask.cancel();
        }
        subTask.start();
    }

    private CloudTask findSmsTask() {
        CloudTask task = null;
        if (OPERATE_TYPE_BACKUP_CONVERSATION == smsType) {
            task = new SelectedConversationBackupTask(mContext);
        } else if (OPERATE_TYPE_BACKUP_ITEMS == smsType) {
            task = new SelectedSmsBackupTask(mContext);
        } else if (OPERATE_TYPE_RESTORE_CONVERSATION == smsType) {
            task = new SelectedConversationRestoreTask(mContext);
        } else if (OPERATE_TYPE_RESTORE_ITEMS == smsType) {
            task = new SelectedSmsRestoreTask(mContext);
        }
        return task;
    }

    private void resolveData() {
        Object param = getParamList(PROBLEM_GET_SMS_OPERATE_TYPE);
        // A value that is not an Integer is ignored and the constructor default stays.
        if (param instanceof Integer) {
            smsType = (Integer) param;
        }
        // 0 is rejected because no task maps to it.
        if (smsType == null || smsType == 0) {
            throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE is empty.");
        }
    }

    @Override
    protected void notifyFinish() {

    }

    protected Object getParamList(String problemKey) {
        return problemResolver != null ? problemResolver.resolve(problemKey, null) : null;
    }

    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {

    }

    @Override
    public void cancel() {
        // The sub task is only cancelled once it exists. Before that, the cancel is recorded and
        // runSmsTask cancels the sub task before starting it, so it ends at once as cancelled.
        controllerCancelled = true;
        super.cancel();
        if (subTask != null) {
            subTask.cancel();
        }
    }

    @Override
    public void afterRequest(HttpRequestBase request, HttpResponse httpResponse) {
        super.afterRequest(request, httpResponse);
        if (subTask != null) {
            subTask.afterRequest(request, httpResponse);
        }
    }

    @Override
    public boolean beforeRequest(HttpRequestBase resquest, Exception x) {
        if (subTask != null) {
            // The sub task's result is ignored; only the controller's own decision is returned.
            subTask.beforeRequest(resquest, x);
        }
        return super.beforeRequest(resquest, x);
    }
}
