/*
 * Runs the two-way cloud sync for calendars, main events and sub events, with one method per kind.
 * Each method first asks its backup step for a checksum exchange and stops with RESULT_OK when
 * nothing changed. Otherwise it runs the backup and restore steps at the same time on a fresh
 * thread pool, and both steps read the same checksum response. It then reads their TaskResults in
 * the order they finish. The inherited result field ends as the first non-OK step result, or as
 * RESULT_OK when both steps succeed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.CalendarBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.MainEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.SubEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.CalendarRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.MainEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.SubEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalendarSyncTask extends AbsCalendarTask {
    /**
     * Context handed to every step built below; the same object is also passed to the superclass.
     */
    private Context context;

    public CalendarSyncTask(TaskID id, Context context) {
        super(id, context);
        this.context = context;
    }

    /**
     * Calendar sync. One checksum exchange decides whether any work is needed, then backup and
     * restore run concurrently from that single response.
     */
    @Override
    protected void startCalendarTask() throws AuthenticationException,
            UserCancelException, IOException {
        // 日程备份
        CalendarBackupStep backupStep = new CalendarBackupStep(this, context,
                currentUser);

        // 日程恢复
        CalendarRestoreStep restoreStep = new CalendarRestoreStep(this,
                context, currentUser);

        try {
            // 比较的结果
            EventChecksumResponse checksumResponse = backupStep.doCheckSum();
            // No changed items under the calendar key means nothing is sent or fetched, and the
            // task counts as successful.
            if (!checksumResponse.isCheckSumHaveChangedItems("calendar")) {
                result = RESULT_OK;
                return;
            }

            // 启动备份和恢复两个线程
            ExecutorService threadPool = Executors.newCachedThreadPool();
            // Hands back futures in completion order, so take() below yields whichever step ends
            // first, not the one submitted first.
            CompletionService<TaskResult> completionService = new ExecutorCompletionService<TaskResult>(
                    threadPool);

            // Backup callable. It captures backupStep and checksumResponse from the enclosing
            // scope, so both callables read the same checksum response from separate threads.
            completionService.submit(new Callable<TaskResult>() {
                @Override
                public TaskResult call() throws Exception {
                    TaskResult taskResult = null;
                    CalendarBackupResponse calendarBackupResponse = null;
                    calendarBackupResponse = backupStep.doAction(checksumResponse);
                    // A null response means doAction sent nothing; for the backup step this
                    // happens when its request held no items. handleResult is then skipped and a
                    // result is made up here.
                    if (calendarBackupResponse != null) {
                        taskResult = backupStep.handleResult(calendarBackupResponse);
                    } else {
                        taskResult = new TaskResult();
                        // isCancelled() is read after doAction returns, so a cancel issued while
                        // the step ran turns an empty run into RESULT_CANCEL instead of RESULT_OK.
                        taskResult.result = isCancelled() ? RESULT_CANCEL : RESULT_OK;
                    }
                    return taskResult;
                }
            });
            // Restore callable, built the same way: doAction, then either handleResult or a
            // made-up OK/CANCEL result when the response is null.
            completionService.submit(new Callable<TaskResult>() {
                @Override
                public TaskResult call() throws Exception {
                    TaskResult taskResult = null;
                    CalendarRestoreResponse calendarRestoreResponse = null;
                    calendarRestoreResponse = restoreStep.doAction(checksumResponse);
                    if (calendarRestoreResponse != null) {
                        taskResult = restoreStep.handleResult(calendarRestoreResponse);
                    } else {
                        taskResult = new TaskResult();
                        taskResult.result = isCancelled() ? RESULT_CANCEL : RESULT_OK;
                    }
                    return taskResult;
                }
            });

            // Stops the pool from taking more work once both callables are queued, so its threads
            // can end when idle. It neither waits for nor interrupts the running steps.
            threadPool.shutdown();

            // 等待线程结束，任一失败即返回
            int run = 2;
            // Runs once per submitted callable, so run must match the two submits above. Example:
            // restore ends first with RESULT_OK, so result becomes RESULT_OK; backup then ends
            // with RESULT_CANCEL, so result becomes RESULT_CANCEL and the method returns. If the
            // first result is not OK, the method returns at once, and the other callable is
            // neither waited for nor cancelled.
            for (int i = 0; i < run; i++) {
                // get() rethrows a step's exception as ExecutionException, which fails the task
                // (see the catch below).
                TaskResult t = completionService.take().get();
                result = t.result;
                if (t.result != RESULT_OK) {
                    return;
                }
            }

        } catch (BusinessException e) {
            // A BusinessException thrown directly by doCheckSum passes through unchanged; step
            // failures arrive wrapped in ExecutionException instead.
            throw e;
        } catch (InterruptedException e) {
            // Interruption while blocked in take() or get() is turned into a BusinessException.
            throw new BusinessException(e);
        } catch (ExecutionException e) {
            throw new BusinessException(e);
        }
    }

    /**
     * Same checksum-then-parallel flow as startCalendarTask, for main events, checked under the
     * event key.
     */
    @Override
    protected void startMainEventTask() throws AuthenticationException,
            UserCancelException, IOException {

        MainEventBackupStep backupStep = new MainEventBackupStep(this, context,
                currentUser);

        MainEventRestoreStep restoreStep = new MainEventRestoreStep(this,
                context, currentUser);

        try {
            // 比较的结果
            EventChecksumResponse checksumResponse = backupStep.doCheckSum();
            if (!checksumResponse.isCheckSumHaveChangedItems("event")) {
                result = RESULT_OK;
                return;
            }

            // 启动两个线程
            ExecutorService threadPool = Executors.newCachedThreadPool();
            CompletionService<TaskResult> completionService = new ExecutorCompletionService<TaskResult>(
                    threadPool);

            completionService.submit(new Callable<TaskResult>() {
                @Override
                public TaskResult call() throws Exception {
                    TaskResult taskResult = null;
                    MainEventBackupResponse backupResponse = null;
                    backupResponse = backupStep.doAction(checksumResponse);
                    if (backupResponse != null) {
                        taskResult = backupStep.handleResult(backupResponse);
                    } else {
                        taskResult = new TaskResult();
                        taskResult.result = isCancelled() ? RESULT_CANCEL
                                : RESULT_OK;
                    }
                    return taskResult;
                }
            });

            completionService.submit(new Callable<TaskResult>() {
                @Override
                public TaskResult call() throws Exception {
                    TaskResult taskResult = null;
                    MainEventRestoreResponse restoreResponse = null;
                    restoreResponse = restoreStep.doAction(checksumResponse);
                    if (restoreResponse != null) {
                        taskResult = restoreStep.handleResult(restoreResponse);
                    } else {
                        taskResult = new TaskResult();
                        taskResult.result = isCancelled() ? RESULT_CANCEL
                                : RESULT_OK;
                    }
                    return taskResult;
                }
            });

            threadPool.shutdown();

            // 等待线程结束，任一失败即返回
            int run = 2;
            for (int i = 0; i < run; i++) {
                // A step exception surfaces here as ExecutionException and is caught by the single
                // catch below.
                TaskResult t = completionService.take().get();
                result = t.result;
                if (t.result != RESULT_OK) {
                    return;
                }
            }

        } catch (Exception e) {
            // Every exception, including a BusinessException from doCheckSum, is wrapped in a new
            // BusinessException here, unlike in startCalendarTask.
            throw new BusinessException(e);
        }

    }

    /**
     * Same flow again for sub events, checked under the partevent key; its catch also wraps every
     * exception.
     */
    @Override
    protected void startSubEventTask() throws AuthenticationException,
            UserCancelException, IOException {

        SubEventBackupStep backupStep = new SubEventBackupStep(this, context,
                currentUser);

        SubEventRestoreStep restoreStep = new SubEventRestoreStep(this, context,
                currentUser);

        try {
            // 比较的结果
            EventChecksumResponse checksumResponse = backupStep.doCheckSum();
            if (!checksumResponse.isCheckSumHaveChangedItems("partevent")) {
                result = RESULT_OK;
                return;
            }
            // 启动两个线程
            ExecutorService threadPool = Executors.newCachedThreadPool();
            CompletionService<TaskResult> completionService = new ExecutorCompletionService<TaskResult>(
                    threadPool);

            completionService.submit(new Callable<TaskResult>() {
                @Override
                public TaskResult call() throws Exception {
                    TaskResult taskResult = null;
                    SubEventBackupResponse backupResponse = null;
                    backupResponse = backupStep.doAction(checksumResponse);
                    if (backupResponse != null) {
                        taskResult = backupStep.handleResult(backupResponse);
                    } else {
                        taskResult = new TaskResult();
                        taskResult.result = isCancelled() ? RESULT_CANCEL
                                : RESULT_OK;
                    }
                    return taskResult;
                }
            });

            completionService.submit(new Callable<TaskResult>() {
                @Override
                public TaskResult call() throws Exception {
                    TaskResult taskResult = null;
                    SubEventRestoreResponse restoreResponse = null;
                    restoreResponse = restoreStep.doAction(checksumResponse);
                    if (restoreResponse != null) {
                        taskResult = restoreStep.handleResult(restoreResponse);
                    } else {
                        taskResult = new TaskResult();
                        taskResult.result = isCancelled() ? RESULT_CANCEL
                                : RESULT_OK;
                    }
                    return taskResult;
                }
            });

            threadPool.shutdown();

            // 等待线程结束，任一失败即返回
            int run = 2;
            for (int i = 0; i < run; i++) {
                TaskResult t = completionService.take().get();
                result = t.result;
                if (t.result != RESULT_OK) {
                    return;
                }
            }

        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }

}
