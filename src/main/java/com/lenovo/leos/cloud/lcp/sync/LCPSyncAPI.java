/*
 * Declares the entry point for starting backup, restore and sync tasks, cancelling them, attaching
 * progress listeners and problem resolvers per task or for all tasks, and querying item counts per
 * task id. Start methods take several ids at once and reject unknown kinds, or ids already
 * running, with checked exceptions.
 */
package com.lenovo.leos.cloud.lcp.sync;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

public interface LCPSyncAPI {

    public void backup(TaskID.BackupTaskID... backup) throws UnSupportedTaskTypeException, DuplicateTaskException;

    public void restore(TaskID.RestoreTaskID... restore) throws UnSupportedTaskTypeException, DuplicateTaskException;

    public void sync(TaskID.SyncTaskID... sync) throws UnSupportedTaskTypeException, DuplicateTaskException;

    public void cancel() ;

    /**
     * Cancels only the listed ids; the no-argument cancel stops every running task.
     */
    public void cancel(TaskID... taskId) ;

    public void setProgressListenter(TaskID taskId, ProgressListener listener);

    public void setProblemResolver(TaskID taskId, ProblemResolver problemResolver);

    public void setProgressListener(ProgressListener listener);

    /**
     * 清除所有progress listener.
     */
    public void clearProgressListener();

    /**
     * 获得各个备份的数量
     *
     * @return 返回的各种数量的例子：如果传入条件{任务1，任务2，任务3} ，则返回值为{任务1数量，任务2数量，任务3数量}
     * @throws UnSupportedTaskTypeException
     */
    public int[] getCount(TaskID... backup) throws UnSupportedTaskTypeException;

}
