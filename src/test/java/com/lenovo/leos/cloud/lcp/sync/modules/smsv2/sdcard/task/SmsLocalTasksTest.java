package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import static host.phone.PhoneMessages.CALLS;
import static host.phone.PhoneMessages.CALL_COLUMNS;
import static host.phone.PhoneMessages.SMS;
import static host.phone.PhoneMessages.SMS_COLUMNS;
import static host.phone.PhoneMessages.call;
import static host.phone.PhoneMessages.mms;
import static host.phone.PhoneMessages.mmsRows;
import static host.phone.PhoneMessages.rows;
import static host.phone.PhoneMessages.sms;
import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record.BackupRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record.SDcardBackupRecordFinder;

import host.Host;
import host.LcpRun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

/** SMS, MMS and call log to the SD card and back through the local sync API. */
@RunWith(AppProcessRunner.class)
public class SmsLocalTasksTest {

    /** The backup files found on the card, by kind. */
    static Map<TaskID.BackupTaskID, List<BackupRecord>> records(Context c) throws Exception {
        final List<Map<TaskID.BackupTaskID, List<BackupRecord>>> found =
                new ArrayList<Map<TaskID.BackupTaskID, List<BackupRecord>>>();
        SDcardBackupRecordFinder.findBackupRecord(c, null, records -> found.add(new HashMap<>(records)));
        waitFor(() -> !found.isEmpty());
        return found.get(0);
    }

    @Test
    public void messagesAndCallsGoToTheSdCardAndComeBack() throws Exception {
        Context c = Host.start().app;
        long t = 1700000000000L;
        sms(c, "5551001", t, 1, "hello");
        sms(c, "5551002", t + 60000, 2, "lunch?");
        call(c, "5551001", t, 1, 30);
        call(c, "5551003", t + 5000, 3, 0);
        mms(c, "5551001", t / 1000, 1, "look", new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        mms(c, "5551004", t / 1000 + 100, 2, "see", new byte[]{(byte) 0x89, 'P', 'N', 'G', 4, 5});
        List<String> smsBefore = rows(c, SMS, SMS_COLUMNS, "date");
        List<String> callsBefore = rows(c, CALLS, CALL_COLUMNS, "date");
        List<String> mmsBefore = mmsRows(c);

        for (TaskID.BackupTaskID task : new TaskID.BackupTaskID[]{TaskID.BackupTaskID.SMS,
                TaskID.BackupTaskID.CALLLOG, TaskID.BackupTaskID.MMS}) {
            assertEquals(task.toString(), 0, LcpRun.local(c, task, (problem, context) -> null).getInt("result"));
        }
        Map<TaskID.BackupTaskID, List<BackupRecord>> records = records(c);
        assertEquals(2, records.get(TaskID.BackupTaskID.SMS).get(0).backupNumber);
        assertEquals(2, records.get(TaskID.BackupTaskID.CALLLOG).get(0).backupNumber);
        assertEquals(2, records.get(TaskID.BackupTaskID.MMS).get(0).backupNumber);

        c.getContentResolver().delete(SMS, null, null);
        c.getContentResolver().delete(CALLS, null, null);
        c.getContentResolver().delete(Uri.parse("content://mms"), null, null);
        LcpRun.local(c, TaskID.RestoreTaskID.SMS, packagePath(records.get(TaskID.BackupTaskID.SMS).get(0).backupPackagePath));
        LcpRun.local(c, TaskID.RestoreTaskID.CALLLOG, packagePath(records.get(TaskID.BackupTaskID.CALLLOG).get(0).backupPackagePath));
        LcpRun.local(c, TaskID.RestoreTaskID.MMS, packagePath(records.get(TaskID.BackupTaskID.MMS).get(0).backupPackagePath));
        assertEquals(smsBefore, rows(c, SMS, SMS_COLUMNS, "date"));
        assertEquals(callsBefore, rows(c, CALLS, CALL_COLUMNS, "date"));
        assertEquals(mmsBefore, mmsRows(c));
    }

    /** Answers the package path that a restore asks for. */
    private static ProblemResolver packagePath(final String path) {
        return (problem, context) -> "GET_PACKAGE_PATH".equals(problem) ? path : null;
    }
}
