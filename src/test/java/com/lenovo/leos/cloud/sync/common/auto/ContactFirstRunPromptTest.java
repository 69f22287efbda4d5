package com.lenovo.leos.cloud.sync.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactCheckTask;
import com.lenovo.lps.cloud.sync.row.R;

import host.AppProcessRunner;
import host.Host;
import host.phone.PhoneContacts;
import host.phone.PhoneState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The prompt on the first unlock after installing: back up, or import the SIM's contacts. */
@RunWith(AppProcessRunner.class)
public class ContactFirstRunPromptTest {

    /** Unlocks the phone and answers the text of the prompt the app opens 15 s later. */
    private static String unlockAndWaitForPrompt(Context c) throws Exception {
        PhoneState.onWifiAtHome(c);
        c.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        ShadowApplication app = Shadows.shadowOf((android.app.Application) c);
        final Intent[] prompt = new Intent[1];
        PhoneState.waitFor(() -> (prompt[0] = app.getNextStartedActivity()) != null);
        assertEquals(NotifyAcitvity.class.getName(), prompt[0].getComponent().getClassName());
        return prompt[0].getStringExtra("notify_Text");
    }

    @Test
    public void tenContactsNeverBackedUpGetTheBackupPrompt() throws Exception {
        Context c = Host.start().app;
        for (int i = 0; i < 10; i++) {
            PhoneContacts.add(c, "Person " + (char) ('A' + i), "55510" + (10 + i));
        }
        assertEquals(c.getString(R.string.remind_message_never_backup), unlockAndWaitForPrompt(c));
    }

    @Test
    public void fewContactsAndANewSimContactGetTheImportPrompt() throws Exception {
        Context c = Host.start().app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.addSim(c, "Ann Lee", "5551001", null);
        PhoneContacts.addSim(c, "Sim One", "5552001", null);
        assertEquals(c.getString(R.string.import_sim_remider), unlockAndWaitForPrompt(c));

        // Once the phone has every SIM contact, there is nothing to offer.
        PhoneContacts.add(c, "Sim One", "5552001");
        assertFalse(new IccContactCheckTask(c).checkSimContactNeedImport());
    }
}
