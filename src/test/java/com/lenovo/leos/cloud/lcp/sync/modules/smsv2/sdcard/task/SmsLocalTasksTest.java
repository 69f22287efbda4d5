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
import static host.phone.PhoneMessages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record.BackupRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record.SDcardBackupRecordFinder;

import host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** J59: SMS, MMS and call log to the SD card and back through the local sync API. */
@RunWith(AppProcessRunner.class)
public class SmsLocalTasksTest {

    /** Runs a local task, answering the package path it asks for, and returns its finish bundle. */
    static Bundle run(Context c, TaskID task, final String path) throws Exception {
        final Bundle[] finished = new Bundle[1];
        LCPSyncAPILocalImpl api = LCPSyncAPILocalImpl.getInstance(c);
        api.setProblemResolver(task, (problem, context) -> "GET_PACKAGE_PATH".equals(problem) ? path : null);
        api.setProgressListenter(task, new ProgressListener() {
            @Override
            public void onStart(Bundle data) {
            }

            @Override
            public void onProgress(long progress, long total, Bundle data) {
            }

            @Override
            public void onSubProgress(long progress, long total, Bundle data) {
            }

            @Override
            public void onFinish(Bundle data) {
                finished[0] = data;
            }
        });
        if (task instanceof TaskID.BackupTaskID) {
            api.backup((TaskID.BackupTaskID) task);
        } else {
            api.restore((TaskID.RestoreTaskID) task);
        }
        waitFor(() -> finished[0] != null && api.getRunningTaskID().isEmpty());
        return finished[0];
    }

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
        // The phone lists its shared storage, with free space, as a volume: the backups go there and
        // are looked for there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf((StorageManager) c.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Shared storage",
                        UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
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
            assertEquals(task.toString(), 0, run(c, task, null).getInt("result"));
        }
        Map<TaskID.BackupTaskID, List<BackupRecord>> records = records(c);
        assertEquals(2, records.get(TaskID.BackupTaskID.SMS).get(0).backupNumber);
        assertEquals(2, records.get(TaskID.BackupTaskID.CALLLOG).get(0).backupNumber);
        assertEquals(2, records.get(TaskID.BackupTaskID.MMS).get(0).backupNumber);

        c.getContentResolver().delete(SMS, null, null);
        c.getContentResolver().delete(CALLS, null, null);
        c.getContentResolver().delete(Uri.parse("content://mms"), null, null);
        run(c, TaskID.RestoreTaskID.SMS, records.get(TaskID.BackupTaskID.SMS).get(0).backupPackagePath);
        run(c, TaskID.RestoreTaskID.CALLLOG, records.get(TaskID.BackupTaskID.CALLLOG).get(0).backupPackagePath);
        run(c, TaskID.RestoreTaskID.MMS, records.get(TaskID.BackupTaskID.MMS).get(0).backupPackagePath);
        assertEquals(smsBefore, rows(c, SMS, SMS_COLUMNS, "date"));
        assertEquals(callsBefore, rows(c, CALLS, CALL_COLUMNS, "date"));
        assertEquals(mmsBefore, mmsRows(c));
    }
}
