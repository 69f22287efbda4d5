/*
 * Runs tasks: subclasses turn a TaskID into a Task, and this class checks for duplicates,
 * registers the task in a concurrent map keyed by id, and starts it on ConcurrentExecutor. Each
 * background run removes its map entry when start returns or throws. Dispatch, cancel and that
 * removal all synchronize on the dispatcher, so a duplicate check and the registration after it
 * are never interleaved with a finishing task's removal.
 */
package com.lenovo.leos.cloud.lcp.sync.impl.dispatcher;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TaskDispatcher {

    public static final int TASK_TYPE_BACKUP = 0;
    public static final int TASK_TYPE_RESTORE = 1;
    public static final int TASK_TYPE_SYNC = 2;
    public static final int TASK_TYPE_STANDBY = -1;


    protected Context mContext;
    /**
     * Read without the lock by getRunningTaskID; the concurrent map keeps that copy from failing
     * while finishing tasks remove entries.
     */
    private Map<TaskID, Task> taskList = new ConcurrentHashMap<TaskID, Task>();

    public TaskDispatcher(Context context){
        mContext = context;
    }

    protected abstract Task dispatchTask(Context context, TaskID taskId);

    public Set<TaskID> getRunningTaskID(){
        return new HashSet<TaskID>(taskList.keySet());
    }

    /**
     * If either check throws, nothing is registered or started; the listener and resolver are
     * attached before the task is queued.
     */
    public synchronized void dispatch(TaskID taskId, ProgressListener listener, ProblemResolver problemResolver)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        dispatchBefore(taskId);
        final Task task = dispatchTask(mContext, taskId);
        dispatchAfter(task);
        task.setProgressListener(listener);
        task.setProblemResolver(problemResolver);
        //加入列表
        taskList.put(taskId, task);
        //开始任务
        startTask(task);
    }

    /**
     * 重复任务检测
     * @param taskId
     * @throws DuplicateTaskException
     */
    protected void dispatchBefore(TaskID taskId) throws DuplicateTaskException {
        //重复检测
        Iterator<TaskID> itr = taskList.keySet().iterator();
        while (itr.hasNext()) {
            TaskID existsTaskId = itr.next();
            // Ids match by getValue, so a new request is rejected while any registered id has the
            // same value, whatever object it is.
            if (existsTaskId.getValue() == taskId.getValue()) {
                throw new DuplicateTaskException();
            }
        }
    }

    protected void dispatchAfter(Task task) throws UnSupportedTaskTypeException {
        // A null from dispatchTask means the subclass had no task for this id.
        if (task == null) {
            throw new UnSupportedTaskTypeException();
        }
    }
    /**
     * 终止所有的任务
     */
    public synchronized void cancelTask(){
        if (taskList != null) {
            // Only asks each task to cancel; entries stay in the map until their run finishes.
            for (Task task : taskList.values()) {
                task.cancel();
            }
        }
    }

    /**
     * 终止特定任务
     * @param id
     */
    public synchronized void cancelTask(TaskID id){
        if (taskList != null) {
             Task task = taskList.get(id);
             if (task != null) {
                 task.cancel();
             }
        }
    }
    /**
     * 运行任务
     * @param task
     */
    private void startTask(final Task task) {
        ConcurrentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.start();
                } finally {
                    // Removal takes the dispatcher lock, so it waits for any dispatch or cancel in
                    // progress; the key used is the task's own id.
                    synchronized (TaskDispatcher.this) {
                        taskList.remove(task.getTaskId());
                    }
                }
            }
        });
    }

    public abstract int getCount(TaskID taskId) throws UnSupportedTaskTypeException;

}
