package com.lenovo.leos.cloud.lcp.sync;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.remote.service.LCPRemoteService;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardBackupTask;

import host.Host;
import host.cloud.CloudContacts;
import host.cloud.CloudServer;
import host.phone.PhoneContacts;
import host.phone.PhoneMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class LCPSyncAPITest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The counts of the phone and of the cloud, in the order asked. */
    @Test
    public void countsOfPhoneAndCloud() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        PhoneContacts.add(host.app, "Ann Lee", "5551001");
        PhoneContacts.add(host.app, "Bob Ray", "5551002");
        PhoneMessages.sms(host.app, "5551001", 1700000000000L, 1, "hello");
        PhoneMessages.call(host.app, "5551001", 1700000000000L, 1, 30);
        PhoneMessages.call(host.app, "5551002", 1700000100000L, 2, 40);
        PhoneMessages.call(host.app, "5551002", 1700000200000L, 3, 0);
        CloudContacts.backUpFromAnotherPhone(host, "Cy Tan", "5551003");

        LCPSyncAPI phone = LCPSyncAPILocalImpl.getInstance(host.app);
        assertArrayEquals(new int[] {3, 2, 1},
                phone.getCount(TaskID.BackupTaskID.CALLLOG, TaskID.BackupTaskID.CONTACT, TaskID.BackupTaskID.SMS));
        LCPSyncAPI cloud = LCPSyncAPICloudImpl.getInstance(host.app);
        assertArrayEquals(new int[] {1, 0, 0, 0}, cloud.getCount(TaskID.BackupTaskID.CONTACT,
                TaskID.BackupTaskID.SMS, TaskID.BackupTaskID.CALLLOG, TaskID.BackupTaskID.CALENDAR));

        // The phone side has no calendar count.
        try {
            phone.getCount(TaskID.BackupTaskID.CONTACT, TaskID.BackupTaskID.CALENDAR);
            throw new AssertionError("calendar counted on the phone");
        } catch (UnSupportedTaskTypeException expected) {
        }
    }

    /** Other apps ask the remote service which tasks run, of both the cloud and the card. */
    @Test
    public void remoteServiceListsRunningTasks() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        PhoneContacts.add(host.app, "Ann Lee", "5551001");
        ILCPRemoteAidl remote = ILCPRemoteAidl.Stub.asInterface(Robolectric.buildService(LCPRemoteService.class)
                .create().get().onBind(new Intent("com.lenovo.lcp.remoteTaskService")));
        assertEquals(Collections.emptyList(), remote.getRunningTaskList());

        // A settings backup to the cloud waits for the server; a contact backup to the card waits
        // for the file it is to write.
        final CountDownLatch release = new CountDownLatch(1);
        host.server.route("rpco001", "v1/setting/backup", true, request -> {
            release.await(20, TimeUnit.SECONDS);
            return CloudServer.Response.status(503, "busy");
        });
        final File file = new File(folder.getRoot(), "contact.zip");
        LCPSyncAPI card = LCPSyncAPILocalImpl.getInstance(host.app);
        card.setProblemResolver(TaskID.BackupTaskID.CONTACT, new ProblemResolver() {
            public Object resolve(String problem, java.util.Map<String, Object> param) {
                if (ContactSDCardBackupTask.CONTACT_BACKUP_FILE_FULL_PATH.equals(problem)) {
                    try {
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return file.getPath();
                }
                return null;
            }
        });
        LCPSyncAPICloudImpl.getInstance(host.app).backup(TaskID.BackupTaskID.SETTING);
        card.backup(TaskID.BackupTaskID.CONTACT);

        List<String> running = new ArrayList<String>(remote.getRunningTaskList());
        Collections.sort(running);
        assertEquals(java.util.Arrays.asList(String.valueOf(TaskID.BackupTaskID.CONTACT.getValue()),
                String.valueOf(TaskID.BackupTaskID.SETTING.getValue())), running);

        release.countDown();
        waitFor(() -> remote.getRunningTaskList().isEmpty());
    }
}
