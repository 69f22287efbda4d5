/*
 * Shared implementation of the sync API that stores listeners and problem resolvers and hands each
 * requested task id to a TaskDispatcher, which subclasses must assign in their constructors before
 * any call. Start calls look up the listener and resolver for each id, then dispatch it; counts
 * and cancels are forwarded to the same dispatcher. Sync is refused here and is enabled only by
 * subclasses that override it.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.dispatcher.TaskDispatcher;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class LCPSyncAPIBase implements LCPSyncAPI{

    /**
     * Global listener; when non-null it overrides every per-task entry in listeners.
     */
    protected ProgressListener mListener;
    protected Map<TaskID, ProgressListener> listeners = new HashMap<TaskID, ProgressListener>();

    protected Map<TaskID, ProblemResolver> problemResolvers = new HashMap<TaskID, ProblemResolver>();

    protected TaskDispatcher dispatcher;

    /**
     * Returns the dispatcher's snapshot copy, so tasks finishing later do not change the returned
     * set.
     */
    public Set<TaskID> getRunningTaskID() {
        return dispatcher.getRunningTaskID();
    }

    public void backup(TaskID.BackupTaskID... backup) throws UnSupportedTaskTypeException, DuplicateTaskException {
        dispatchTask(backup);
    }

    public void restore(TaskID.RestoreTaskID... restore) throws UnSupportedTaskTypeException, DuplicateTaskException {
        dispatchTask(restore);
    }

    public void sync(TaskID.SyncTaskID... sync) throws UnSupportedTaskTypeException, DuplicateTaskException {
        throw new UnSupportedTaskTypeException();
    }

    /**
     * Ids are dispatched one at a time, in order; if one throws (duplicate or unsupported),
     * earlier ids have already started and later ones are never dispatched.
     */
    protected void dispatchTask(TaskID... taskID) throws UnSupportedTaskTypeException, DuplicateTaskException {
        for (TaskID task : taskID) {
            dispatcher.dispatch(task, findListener(task), findProblemResolver(task));
        }
    }

    public void cancel() {
        if (dispatcher!= null) {
            dispatcher.cancelTask();
        }
    }

    public void cancel(TaskID... taskId) {
        if (dispatcher!= null) {
            for (TaskID id : taskId) {
                dispatcher.cancelTask(id);
            }
        }
    }
    /**
     * 如果设置了全局的listener，则这里会返回全局的<br>
     * 如果不是全局的，则返回特定的，可能为空
     * 
     * @param workingTask
     */
    protected ProgressListener findListener(TaskID workingTask) {
        return mListener != null ? mListener : listeners.get(workingTask);
    }

    public void clearProgressListener() {
        mListener = null;
        // A fresh map is assigned instead of clearing the old one; per-task problem resolvers are
        // left untouched.
        listeners = new HashMap<TaskID, ProgressListener>();
    }

    public void setProgressListenter(TaskID taskId, ProgressListener listener) {
        // Passing null removes the task's entry instead of storing a null value.
        if (listener == null) {
            listeners.remove(taskId);
        } else {
            listeners.put(taskId, listener);
        }
    }

    public void setProgressListener(ProgressListener listener) {
        mListener = listener;
    }

    public void setProblemResolver(TaskID taskId, ProblemResolver problemResolver) {
        if (problemResolver != null) {
            problemResolvers.put(taskId, problemResolver);
        } else {
            problemResolvers.remove(taskId);
        }
    }

    protected ProblemResolver findProblemResolver(TaskID workingTask) {
        return problemResolvers.get(workingTask);
    }

    /**
     * Empty input returns a zero-length array; the first unsupported id throws, and counts already
     * gathered are discarded.
     */
    public int[] getCount(TaskID... backup) throws UnSupportedTaskTypeException {
        int[] countArray = new int[backup.length];
        int index = 0;
        for (TaskID taskId : backup) {
            countArray[index] = dispatcher.getCount(taskId);
            index++;
        }

        return countArray;
    }
}
