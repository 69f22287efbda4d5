/*
 * Restore form of the calendar task, built like the backup task but with restore steps. Each phase
 * runs checksum, action and result handling in turn. The phase leaves its outcome in the shared
 * result field, and AbsCalendarTask.startTask runs the next phase only while that field is
 * RESULT_OK.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.CalendarRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.MainEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.SubEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

import java.io.IOException;

public class CalendarRestoreTask extends AbsCalendarTask {

    /**
     * Kept here so that each restore step gets the same context that was passed to the
     * constructor.
     */
    private Context context;

    public CalendarRestoreTask(TaskID taskId, Context context) {
        super(taskId, context);
        this.context = context;
    }

    @Override
    protected void startCalendarTask() throws AuthenticationException, UserCancelException,
            IOException {
        // The step reports its progress through this task, whose onStepProgress maps it into the
        // calendar band.
        CalendarRestoreStep restoreStep = new CalendarRestoreStep(this, context, currentUser);
        try {
            EventChecksumResponse response = restoreStep.doCheckSum();
            // A null checksum response is treated as success, so restoring main and sub events
            // still goes ahead.
            if (response != null) {
                CalendarRestoreResponse RestoreResponse = restoreStep.doAction(response);
                // A null restore response means cancelled if the task was cancelled, and success
                // otherwise.
                if (RestoreResponse != null) {
                    TaskResult result = restoreStep.handleResult(RestoreResponse);
                    this.result = result.result;
                } else {
                    this.result = isCancelled() ? RESULT_CANCEL : RESULT_OK;
                }
            } else {
                result = RESULT_OK;
            }
        } catch (Exception e) {
            // Rethrown as is, so startTask's catches set the authorization, cancel or network
            // result.
            throw e;
        }
    }

    @Override
    protected void startMainEventTask() throws AuthenticationException, UserCancelException,
            IOException {
        MainEventRestoreStep mainEventRestoreStep = new MainEventRestoreStep(this, context,
                currentUser);
        try {
            EventChecksumResponse response = mainEventRestoreStep.doCheckSum();
            if (response != null) {
                // Main-event restore: the same null handling as the calendar phase.
                MainEventRestoreResponse RestoreResponse = mainEventRestoreStep.doAction(response);
                if (RestoreResponse != null) {
                    TaskResult result = mainEventRestoreStep.handleResult(RestoreResponse);
                    // Copies the add, delete and update counts that getParams reports; the other
                    // two phases leave them alone.
                    this.opAddCount = result.opAdd;
                    this.opDeleteCount = result.opDelete;
                    this.opUpdateCount = result.opUpdate;
                    // A non-OK result here makes startTask skip the sub-event phase.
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
    protected void startSubEventTask() throws AuthenticationException, UserCancelException,
            IOException {
        SubEventRestoreStep subEventRestoreStep = new SubEventRestoreStep(this, context,
                currentUser);
        try {
            // Sub-event restore: the last phase, and only its RESULT_OK lets startTask save the
            // version and persist private data.
            EventChecksumResponse response = subEventRestoreStep.doCheckSum();
            if (response != null) {
                SubEventRestoreResponse RestoreResponse = subEventRestoreStep.doAction(response);
                if (RestoreResponse != null) {
                    TaskResult result = subEventRestoreStep.handleResult(RestoreResponse);
                    this.result = result.result;
                } else {
                    // Cancellation is checked here because a null response alone cannot tell a
                    // cancel from an empty result.
                    this.result = isCancelled() ? RESULT_CANCEL : RESULT_OK;
                }
            } else {
                result = RESULT_OK;
            }

        } catch (Exception e) {
            // Rethrown unchanged, leaving all result mapping to startTask.
            throw e;
        }
    }
}
