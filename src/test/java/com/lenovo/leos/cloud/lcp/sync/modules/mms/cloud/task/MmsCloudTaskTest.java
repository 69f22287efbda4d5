package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task;

import static host.phone.PhoneMessages.mms;
import static host.phone.PhoneMessages.mmsRows;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import host.Host;
import host.LcpRun;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

/** MMS to and from the cloud through the sync API. */
@RunWith(AppProcessRunner.class)
public class MmsCloudTaskTest {

    private static final String USER = "alice@example.com";

    @Test
    public void mmsGoToTheCloudAndComeBack() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        mms(c, "5551001", 1700000000L, 1, "look at this", new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        mms(c, "5551002", 1700000100L, 2, "and this", new byte[]{(byte) 0x89, 'P', 'N', 'G', 4, 5});
        List<String> before = mmsRows(c);

        Bundle backup = LcpRun.cloud(c, TaskID.BackupTaskID.MMS, (problem, context) -> null);
        assertEquals(0, backup.getInt("result"));
        assertEquals(2, host.sms.store(USER).mms.size());

        c.getContentResolver().delete(Uri.parse("content://mms"), null, null);
        Bundle restore = LcpRun.cloud(c, TaskID.RestoreTaskID.MMS, (problem, context) -> null);
        assertEquals(0, restore.getInt("result"));
        assertEquals(2, restore.getInt("countOfAdd"));
        assertEquals(before, mmsRows(c));

        // A second restore finds every message on the phone.
        assertEquals(0, LcpRun.cloud(c, TaskID.RestoreTaskID.MMS, (problem, context) -> null).getInt("countOfAdd"));
        assertEquals(before, mmsRows(c));
    }
}
