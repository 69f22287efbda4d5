package com.lenovo.leos.cloud.sync.sms.task;

import static host.phone.PhoneMessages.CALLS;
import static host.phone.PhoneMessages.CALL_COLUMNS;
import static host.phone.PhoneMessages.SMS;
import static host.phone.PhoneMessages.SMS_COLUMNS;
import static host.phone.PhoneMessages.call;
import static host.phone.PhoneMessages.rows;
import static host.phone.PhoneMessages.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;

import host.Host;
import host.HolderRun;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;

/** SMS and call log to the SD card and back, as the one-key SD screens run them. */
@RunWith(AppProcessRunner.class)
public class SmsSDcardTaskTest {

    @Test
    public void smsAndCallsGoToTheSdCardAndComeBack() throws Exception {
        Context c = Host.start().app;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long t = 1700000000000L;
        sms(c, "5551001", t, 1, "hello");
        sms(c, "5551001", t + 60000, 2, "hi back");
        sms(c, "5551002", t + 120000, 1, "other");
        call(c, "5551001", t, 1, 30);
        call(c, "5551003", t + 5000, 2, 0);
        List<String> smsBefore = rows(c, SMS, SMS_COLUMNS, "date");
        List<String> callsBefore = rows(c, CALLS, CALL_COLUMNS, "date");

        HolderRun.sdCard(activity, true, new String[4], false, true, true, false);
        List<FileReadFinishMessage> versions = HolderRun.history(c);
        assertEquals(1, versions.size());
        FileReadFinishMessage version = versions.get(0);
        assertEquals("3", version.getSmsCount());
        assertEquals("2", version.getCalllogCount());

        c.getContentResolver().delete(SMS, null, null);
        c.getContentResolver().delete(CALLS, null, null);
        String[] files = {null, version.getSmsFileName(), version.getCalllogFileName(), null};
        HolderRun.sdCard(activity, false, files, false, true, true, false);
        assertEquals(smsBefore, rows(c, SMS, SMS_COLUMNS, "date"));
        assertEquals(callsBefore, rows(c, CALLS, CALL_COLUMNS, "date"));

        // Restoring the same version again adds nothing.
        HolderRun.sdCard(activity, false, files, false, true, true, false);
        assertEquals(smsBefore, rows(c, SMS, SMS_COLUMNS, "date"));
        assertEquals(callsBefore, rows(c, CALLS, CALL_COLUMNS, "date"));
    }

    @Test
    public void restoreRelocksKnownMessagesAndEmptyOrMissingFilesAreReported() throws Exception {
        Context c = Host.start().app;
        long t = 1700000000000L;
        // Nothing to back up: result 110 and no file is left.
        SmsSDcardBackupTask empty = new SmsSDcardBackupTask(c, t - 1000);
        assertEquals(110, empty.start());
        assertTrue(!new File(SDCardBackupUtil.getExportFilePath("SMS-", t - 1000, 0, ".zip")).exists());

        sms(c, "5551001", t, 1, "keep");
        sms(c, "+86 555-1002", t + 1000, 2, "sent");
        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        c.getContentResolver().update(SMS, locked, "body = ?", new String[]{"keep"});
        assertEquals(0, new SmsSDcardBackupTask(c, t).start());
        String file = SDCardBackupUtil.getExportFilePath("SMS-", t, 0, ".zip");

        // The phone's copy was unlocked since: restoring locks it again and adds nothing.
        locked.put("locked", 0);
        c.getContentResolver().update(SMS, locked, null, null);
        SmsSDcardRestoreTask restore = new SmsSDcardRestoreTask(c, file);
        final Bundle[] done = new Bundle[1];
        restore.setProgressListener(HolderRun.listener(done, false));
        assertEquals(0, restore.start());
        assertEquals(0, done[0].getInt("countOfAdd"));
        assertEquals(1, done[0].getInt("countOfupadte"));
        assertEquals(Arrays.asList("+86 555-1002|0", "5551001|1"),
                rows(c, SMS, new String[]{"address", "locked"}, "address"));

        // A version whose file is gone.
        assertEquals(100, new SmsSDcardRestoreTask(c, file + ".gone").start());
    }

    @Test
    public void aBackupOfSeveralPagesComesBackWhole() throws Exception {
        Context c = Host.start().app;
        long t = 1700000000000L;
        for (int i = 0; i < 205; i++) {
            sms(c, "555100" + (i % 3), t + i * 60000L, 1 + i % 2, "message " + i);
        }
        List<String> before = rows(c, SMS, SMS_COLUMNS, "date");
        assertEquals(0, new SmsSDcardBackupTask(c, t).start());
        c.getContentResolver().delete(SMS, null, null);
        assertEquals(0, new SmsSDcardRestoreTask(c, SDCardBackupUtil.getExportFilePath("SMS-", t, 0, ".zip")).start());
        assertEquals(before, rows(c, SMS, SMS_COLUMNS, "date"));
    }
}
