package com.lenovo.leos.cloud.sync.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskRun;
import com.lenovo.lsf.account.LenovoIDSdkInnerService;

import host.phone.PhoneState;
import host.AppProcessRunner;
import host.Host;
import host.phone.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/** Another user signing in starts that user's contacts afresh. */
@RunWith(AppProcessRunner.class)
public class ContactAccountChangeTest {

    /** Waits until the app has taken in the new user: the name is kept first, the cloud version reset last. */
    private static void signInHandled(Context c, String user) throws Exception {
        PhoneState.waitFor(() -> user.equals(SettingTools.readString(c, "EASY_SYNC_LAST_LOGIN_USERNAME", ""))
                && SettingTools.readLong(c, "CONTACT_LAST_SYNC_SERVER_VERSION2", -1L) == 0);
    }

    @Test
    public void anotherUserGetsNoneOfTheFirstUsersSyncState() throws Exception {
        Host host = Host.start();
        Context c = host.app;
        host.signIn("alice@example.com", "secret");
        signInHandled(c, "alice@example.com");
        PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.add(c, "Cid Moe", "5551003");
        assertEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        SettingTools.saveBoolean(c, "CONTACT_IS_AUTO_SYNC", true);
        assertTrue(PrivateContactData.containsContactSid(c, "alice@example.com"));

        // Alice signs out on the account page, Bob signs in.
        LenovoIDSdkInnerService.logout(c, "alice@example.com");
        ShadowLooper.idleMainLooper();
        host.signIn("bob@example.com", "secret");
        signInHandled(c, "bob@example.com");
        assertFalse(SettingTools.readBoolean(c, "CONTACT_IS_AUTO_SYNC", true));
        assertFalse(PrivateContactData.containsContactSid(c, "alice@example.com"));

        // Bob's backup sends every contact to Bob's cloud; Alice's stays as it was.
        assertEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        assertEquals(3, host.contacts.contactsOf("bob@example.com").length());
        assertEquals(3, host.contacts.contactsOf("alice@example.com").length());
    }
}
