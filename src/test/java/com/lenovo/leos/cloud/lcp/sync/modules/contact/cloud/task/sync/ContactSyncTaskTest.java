package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupExecutor;
import com.lenovo.leos.cloud.sync.common.view.MainSyncView;
import com.lenovo.leos.cloud.sync.contact.activity.ContactSyncActivity;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskRun;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import host.phone.PhoneState;
import host.AppProcessRunner;
import host.Host;
import host.cloud.CloudContacts;
import host.cloud.CloudServer;
import host.phone.PhoneContacts;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Two-way contact sync, and the rules the contact sync task rests on. */
@RunWith(AppProcessRunner.class)
public class ContactSyncTaskTest {

    private static final String USER = "alice@example.com";

    @Test
    public void syncButtonMergesChangesOfBothSides() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long ann = PhoneContacts.add(c, "Ann Lee", "5551001");
        long bob = PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.add(c, "Cid Moe", "5551003");
        ContactSyncActivity screen = Robolectric.buildActivity(ContactSyncActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((MainSyncView) screen.findViewById(R.id.sync_view)).getSyncButton().performClick();
        PhoneState.waitFor(() -> host.contacts.contactsOf(USER).length() == 3
                && !LCPSyncAPICloudImpl.getInstance(c).getRunningTaskID().contains(TaskID.SyncTaskID.CONTACT));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        // This phone gives Ann a new number and a photo, deletes Bob and adds Dan; another phone
        // adds Eve.
        PhoneContacts.setPhone(c, ann, "5559999");
        PhoneContacts.setPhoto(c, ann, new byte[]{4, 4, 4});
        PhoneContacts.delete(c, bob);
        PhoneContacts.add(c, "Dan Poe", "5551004");
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((MainSyncView) screen.findViewById(R.id.sync_view)).getSyncButton().performClick();
        PhoneState.waitFor(() -> PhoneContacts.names(c).contains("Eve Fox")
                && host.contacts.contactsOf(USER).toString().contains("Dan Poe") && CloudContacts.hasPhoto(host, "Ann Lee"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("Ann Lee", "Cid Moe", "Dan Poe", "Eve Fox"), PhoneContacts.names(c));
        JSONArray cloud = host.contacts.contactsOf(USER);
        assertEquals(4, cloud.length());
        assertTrue(cloud.toString(), cloud.toString().contains("5559999") && !cloud.toString().contains("Bob Ray"));
    }

    @Test
    public void nothingOnEitherSideSyncsNothingAndTwentyDeletionsWaitForTheUser() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        Bundle empty = ContactTaskRun.run(c, 3, null);
        assertEquals(0, empty.getInt("result"));
        assertEquals(0, host.contacts.contactsOf(USER).length());

        for (int i = 0; i < 21; i++) {
            PhoneContacts.add(c, "Person " + (char) ('A' + i), "55510" + (10 + i));
        }
        assertEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        for (int i = 0; i < 20; i++) {
            PhoneContacts.delete(c, PhoneContacts.idOf(c, "Person " + (char) ('A' + i)));
        }
        // The automatic sync has nobody to ask, so it stops before deleting twenty contacts.
        AutoBackupExecutor.backupContact(c);
        PhoneState.waitFor(() -> SettingTools.readLong(c, "LAST_CONTACT_AUTO_BACKUP_TIME", 0) > 0);
        assertEquals(21, host.contacts.contactsOf(USER).length());
        // The contact page asks and the user agrees.
        assertEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        assertEquals(1, host.contacts.contactsOf(USER).length());
    }

    @Test
    public void aFailedBackupStoresNoBackupDate() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        host.server.route("rpim001", "v5/contactbackup.action", true,
                request -> CloudServer.Response.status(500, "out of order"));

        assertNotEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        assertNull(SettingTools.readString(c, "CONTACT_SYNC_TIME", null));
    }

    @Test
    public void restoreTakesACloudContactWhoseSidPassesTheIntRange() throws Exception {
        Host host = Host.start();
        host.contacts.firstId = 1L << 32;
        host.signIn(USER, "secret");
        Context c = host.app;
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");

        assertEquals(0, ContactTaskRun.run(c, 2, 2).getInt("result"));
        assertEquals(Arrays.asList("Eve Fox"), PhoneContacts.names(c));
    }
}
