/*
 * Starts SMS backup and restore tasks on their own threads and lets subclasses decide which task
 * object to use. Each start method asks the subclass getter for a task, attaches the caller's
 * listener, and launches the task only once. Getters that check hasNewTask hand back an unfinished
 * task instead of replacing it. Repeated calls while a task runs therefore return that same task,
 * now carrying the newest listener.
 */
package com.lenovo.leos.cloud.sync.sms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Progressable;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.task.SmsTaskAdapter;

import java.util.List;

public abstract class SmsManager implements OperateManager {
    
    /**
     * The current task for each direction, which subclasses reuse until hasNewTask allows a
     * replacement.
     */
    protected SmsTaskAdapter backupTask;
    protected SmsTaskAdapter restoreTask;

    public abstract SmsTaskAdapter getSmsBackupTask(Context context);

    public abstract SmsTaskAdapter getSmsRestoreTask(Context context);

    /**
     * The last task handed to a thread. Because the thread starts asynchronously, a task may still
     * show its initial status for a moment; this identity check stops a second caller from
     * starting it again in that window.
     */
    protected SmsTaskAdapter startedBackupTask;

    protected SmsTaskAdapter startedRestoreTask;

    public synchronized ProgressableTask startBackup(Context context, ProgressListener listener) {
        final SmsTaskAdapter task = getSmsBackupTask(context);
        // The listener is set even when the task is already running, so the latest caller replaces
        // any earlier listener.
        task.setProgressListener(listener);
        // 0: task has not been started yet; a task already handed to a thread is not started again
        if (task.getProgressStatus() == Progressable.STATUS_BEFORE_START && task != startedBackupTask) {
            startedBackupTask = task;
            new Thread(new Runnable() {

                public void run() {
                    task.start();
                }

            }).start();
        }
        return task;
    }

    public synchronized ProgressableTask startRestore(Context context, ProgressListener listener) {
        final SmsTaskAdapter task = getSmsRestoreTask(context);
        task.setProgressListener(listener);
        if (task.getProgressStatus() == Progressable.STATUS_BEFORE_START && task != startedRestoreTask) {
            startedRestoreTask = task;
            new Thread(new Runnable() {

                public void run() {
                    task.start();
                }
            }).start();
        }
        return task;
    }
    
    public abstract ProgressableTask startBackup(Context context, ProgressListener listener, List<Boolean> flags,
            List<SmsConversation> conversations);
    
    public abstract ProgressableTask startRestore(Context context, ProgressListener listener, List<Boolean> flags,
            List<SmsConversation> conversations);
    
    
    // 10000: task has finished
    protected boolean hasNewTask(SmsTaskAdapter task) {
        // True when there is no task yet, the task was cancelled, or it reached its final status;
        // only then may a getter build a fresh task.
        return task == null || task.isCancelled() || task.getProgressStatus() == Progressable.STATUS_END;
    }
}
