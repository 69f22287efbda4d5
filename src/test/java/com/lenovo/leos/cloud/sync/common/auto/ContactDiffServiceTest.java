package com.lenovo.leos.cloud.sync.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskRun;

import host.AppProcessRunner;
import host.Host;
import host.OtherApp;
import host.phone.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Another app asks how the phone's contacts changed since the last backup. */
@RunWith(AppProcessRunner.class)
public class ContactDiffServiceTest {

    @Test
    public void otherAppsLearnTheChangesSinceTheLastBackup() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        long bob = PhoneContacts.add(c, "Bob Ray", "5551002");
        long cid = PhoneContacts.add(c, "Cid Moe", "5551003");
        ILesyncService service = ILesyncService.Stub.asInterface(OtherApp.remote(
                Robolectric.buildService(AutoSyncService.class).create().get().onBind(new Intent())));

        BackupDiffInfo before = service.getContactDiff();
        assertTrue(before.isNeverBackup());
        assertEquals(3, before.opAdd);

        assertEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        PhoneContacts.add(c, "Dan Poe", "5551004");
        PhoneContacts.setPhone(c, bob, "5559999");
        PhoneContacts.delete(c, cid);
        BackupDiffInfo after = service.getContactDiff();
        assertFalse(after.isNeverBackup());
        assertEquals(1, after.opAdd);
        assertEquals(1, after.opUpdate);
        assertEquals(1, after.opDelete);
    }
}
