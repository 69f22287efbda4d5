package com.lenovo.leos.cloud.sync.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.auto.configure.PosterDownloadRun;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskRun;

import host.AppProcessRunner;
import host.Host;
import host.cloud.CloudContacts;
import host.phone.PhoneContacts;
import host.phone.PhoneState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/** Contacts synced both ways on Wi-Fi when the phone is unlocked, and the checks before. */
@RunWith(AppProcessRunner.class)
public class ContactAutoSyncTest {

    private static final String USER = "alice@example.com";

    /** Twenty contacts backed up, auto sync switched on, on Wi-Fi, the home screen in front. */
    private static Host phoneWithAutoSync() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        for (int i = 1; i <= 20; i++) {
            PhoneContacts.add(c, "Person " + (char) ('A' + i), "55510" + (10 + i));
        }
        assertEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        // The user switched auto sync on and has opened the app before (the splash screen
        // clears the first-run prompt); the terminal config was fetched a moment ago. The phone
        // is on Wi-Fi with the home screen in front.
        SettingTools.saveBoolean(c, "CONTACT_IS_AUTO_SYNC", true);
        SettingTools.saveBoolean(c, "show_firstNotify", false);
        SettingTools.saveLong(c, PosterDownloadRun.REQUEST_BEGIN_TIME, System.currentTimeMillis());
        PhoneState.onWifiAtHome(c);
        return host;
    }

    /** Runs the auto-sync check and waits until it and any sync it started are done. */
    private static void check(Context c) throws Exception {
        AutoBackupTask.getIntance(c).execute();
        PhoneState.waitFor(() -> ApplicationUtil.getBackgroundTaskCount() == 0);
    }

    @Test
    public void unlockingThePhoneSyncsBothWays() throws Exception {
        Host host = phoneWithAutoSync();
        Context c = host.app;
        PhoneContacts.add(c, "Dan Poe", "5551004");
        PhoneContacts.setPhone(c, PhoneContacts.idOf(c, "Person B"), "5559999");
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");

        c.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        PhoneState.waitFor(() -> SettingTools.readLong(c, "LAST_CONTACT_AUTO_BACKUP_TIME", 0) > 0);
        assertTrue(PhoneContacts.names(c).contains("Eve Fox"));
        String cloud = host.contacts.contactsOf(USER).toString();
        assertTrue(cloud, cloud.contains("Dan Poe") && cloud.contains("5559999"));
        assertEquals(22, host.contacts.contactsOf(USER).length());
    }

    @Test
    public void tenDeletionsOrNoChangeOnThePhoneStartNoSync() throws Exception {
        Host host = phoneWithAutoSync();
        Context c = host.app;
        // Only the cloud changed: nothing to send, so no sync.
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");
        check(c);
        assertEquals(0, SettingTools.readLong(c, "LAST_CONTACT_AUTO_BACKUP_TIME", 0));

        // Ten deletions (ten contacts stay, enough for auto sync) are left for the user.
        for (int i = 1; i <= 10; i++) {
            PhoneContacts.delete(c, PhoneContacts.idOf(c, "Person " + (char) ('A' + i)));
        }
        check(c);
        assertEquals(0, SettingTools.readLong(c, "LAST_CONTACT_AUTO_BACKUP_TIME", 0));
        assertEquals(21, host.contacts.contactsOf(USER).length());
        assertEquals(10, PhoneContacts.names(c).size());
    }
}
