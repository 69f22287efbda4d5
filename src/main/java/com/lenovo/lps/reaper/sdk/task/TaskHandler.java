/*
 * Routes Runnables by task type to one of three fixed-size pools owned by a single eagerly created
 * instance. Common and event-save work each get two threads; reporting gets one, so report tasks
 * run one at a time in submission order. Each pool queues at most 1000 waiting tasks. Beyond that,
 * submit throws RejectedExecutionException, which is logged and the task is dropped. A type other
 * than the three constants is ignored without logging.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskHandler {

    private static final String TAG = "TaskHandler";

    static public final int TASK_TYPE_COMMON = 0;
    static public final int TASK_TYPE_EVENT_SAVE = 1;
    static public final int TASK_TYPE_EVENT_REPORT = 2;

    private static TaskHandler taskHandler = new TaskHandler();

    public static TaskHandler getInstance() {
        return taskHandler;
    }

    /**
     * Core equals max size, so the pool never grows past two threads and the zero keep-alive has
     * no effect.
     */
    private final ThreadPoolExecutor commonPool = new ThreadPoolExecutor(2, 2,
            0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));

    private final ThreadPoolExecutor eventSavePool = new ThreadPoolExecutor(2,
            2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));

    /**
     * A single thread makes report tasks run one after another in the order they were queued.
     */
    private final ThreadPoolExecutor reportPool = new ThreadPoolExecutor(1, 1,
            0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));

    /**
     * Errors thrown by a task while it runs are held in the Future returned by submit, which is
     * discarded here, so only submission failures are logged.
     */
    public void addTask(int taskType, Runnable task) {
        switch (taskType) {
            case TASK_TYPE_COMMON:
                try {
                    commonPool.submit(task);
                } catch (RejectedExecutionException e) {
                    TLog.e(TAG, "Too Many Task At a Time. Please Wait...");
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage(), e);
                }
                break;
            case TASK_TYPE_EVENT_SAVE:
                try {
                    eventSavePool.submit(task);
                } catch (RejectedExecutionException e) {
                    TLog.e(TAG, "Too Many Task At a Time. Please Wait...");
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage(), e);
                }
                break;
            case TASK_TYPE_EVENT_REPORT:
                try {
                    reportPool.submit(task);
                } catch (RejectedExecutionException e) {
                    TLog.e(TAG, "Too Many Task At a Time. Please Wait...");
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage(), e);
                }
                break;
        }
    }

}
