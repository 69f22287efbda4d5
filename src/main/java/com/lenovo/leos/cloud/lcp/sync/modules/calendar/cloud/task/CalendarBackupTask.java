/*
 * Backup form of the calendar task: each phase builds a backup step for currentUser and runs
 * checksum, then action, then result handling. Each phase writes the task's shared result field,
 * which AbsCalendarTask.startTask checks before it runs the next phase.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.CalendarBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.MainEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.SubEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

import java.io.IOException;

public class CalendarBackupTask extends AbsCalendarTask {

    /**
     * Kept here so that each step gets the same context that was passed to the constructor.
     */
    private Context context;

    public CalendarBackupTask(TaskID taskId, Context context) {
        super(taskId, context);
        this.context = context;
    }

    @Override
    protected void startCalendarTask() throws AuthenticationException, UserCancelException,
            IOException {
        // A null checksum response counts as success, so the later phases still run.
        CalendarBackupStep backupStep = new CalendarBackupStep(this, context, currentUser);
        try {
            EventChecksumResponse response = backupStep.doCheckSum();
            if (response != null) {
                // A null backup response means cancelled if the task was cancelled, and success
                // otherwise.
                CalendarBackupResponse backupResponse = backupStep.doAction(response);
                if (backupResponse != null) {
                    // The step's TaskResult supplies the result code that startTask checks before
                    // the main-event phase.
                    TaskResult result = backupStep.handleResult(backupResponse);
                    this.result = result.result;
                } else {
                    this.result = isCancelled() ? RESULT_CANCEL : RESULT_OK;
                }
            } else {
                result = RESULT_OK;
            }
        } catch (Exception e) {
            // Rethrown unchanged, so startTask maps the exception to a result code.
            throw e;
        }
    }

    @Override
    protected void startMainEventTask() throws AuthenticationException, UserCancelException, IOException {
        MainEventBackupStep mainEventBackupStep = new MainEventBackupStep(this, context,
                currentUser);
        try {
            EventChecksumResponse response = mainEventBackupStep.doCheckSum();
            if (response != null) {
                // Same checksum, action and result flow as the calendar phase, for main events.
                MainEventBackupResponse backupResponse = mainEventBackupStep.doAction(response);
                if (backupResponse != null) {
                    TaskResult result = mainEventBackupStep.handleResult(backupResponse);
                    // Only this phase copies operation counts, so getParams reports main-event
                    // changes only.
                    this.opAddCount = result.opAdd;
                    this.opDeleteCount = result.opDelete;
                    this.opUpdateCount = result.opUpdate;
                    this.result = result.result;
                } else {
                    this.result = isCancelled() ? RESULT_CANCEL : RESULT_OK;
                }
            } else {
                result = RESULT_OK;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    protected void startSubEventTask() throws AuthenticationException, UserCancelException, IOException {
        SubEventBackupStep subEventBackupStep = new SubEventBackupStep(this, context,
                currentUser);
        try {
            // Sub-event phase: the last one, and its result decides whether startTask persists
            // data and clears the cache.
            EventChecksumResponse response = subEventBackupStep.doCheckSum();
            if (response != null) {
                SubEventBackupResponse backupResponse = subEventBackupStep.doAction(response);
                if (backupResponse != null) {
                    TaskResult result = subEventBackupStep.handleResult(backupResponse);
                    // A non-OK result here still leaves the earlier phases' work in place, but the
                    // final persist is skipped.
                    this.result = result.result;
                } else {
                    this.result = isCancelled() ? RESULT_CANCEL : RESULT_OK;
                }
            } else {
                result = RESULT_OK;
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
