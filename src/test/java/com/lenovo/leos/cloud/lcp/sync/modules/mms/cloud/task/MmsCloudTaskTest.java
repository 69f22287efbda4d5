package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task;

import static host.phone.PhoneMessages.mms;
import static host.phone.PhoneMessages.mmsRows;
import static host.phone.PhoneMessages.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

/** J53: MMS to and from the cloud through the sync API. */
@RunWith(AppProcessRunner.class)
public class MmsCloudTaskTest {

    private static final String USER = "alice@example.com";

    /** Runs the sync API's MMS task as a caller does and returns its finish bundle. */
    static Bundle run(Context c, TaskID task) throws Exception {
        final Bundle[] finished = new Bundle[1];
        LCPSyncAPICloudImpl api = LCPSyncAPICloudImpl.getInstance(c);
        api.setProblemResolver(task, (problem, context) -> null);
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

    @Test
    public void mmsGoToTheCloudAndComeBack() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        mms(c, "5551001", 1700000000L, 1, "look at this", new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        mms(c, "5551002", 1700000100L, 2, "and this", new byte[]{(byte) 0x89, 'P', 'N', 'G', 4, 5});
        List<String> before = mmsRows(c);

        Bundle backup = run(c, TaskID.BackupTaskID.MMS);
        assertEquals(0, backup.getInt("result"));
        assertEquals(2, host.sms.store(USER).mms.size());

        c.getContentResolver().delete(Uri.parse("content://mms"), null, null);
        Bundle restore = run(c, TaskID.RestoreTaskID.MMS);
        assertEquals(0, restore.getInt("result"));
        assertEquals(2, restore.getInt("countOfAdd"));
        assertEquals(before, mmsRows(c));

        // A second restore finds every message on the phone.
        assertEquals(0, run(c, TaskID.RestoreTaskID.MMS).getInt("countOfAdd"));
        assertEquals(before, mmsRows(c));
    }
}
