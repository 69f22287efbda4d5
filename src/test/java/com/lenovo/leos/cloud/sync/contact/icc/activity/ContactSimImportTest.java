package com.lenovo.leos.cloud.sync.contact.icc.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import host.phone.PhoneState;
import host.AppProcessRunner;
import host.Host;
import host.phone.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Importing the SIM card's contacts into the phone. */
@RunWith(AppProcessRunner.class)
public class ContactSimImportTest {

    @Test
    public void simContactsThePhoneLacksAreImportedOnce() throws Exception {
        Host host = Host.start();
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.addSim(c, "Ann Lee", "5551001", null);
        PhoneContacts.addSim(c, "Sim One", "5552001", "one@example.com");
        PhoneContacts.addSim(c, "Sim Two", "5552002", "5550002", null);

        Activity screen = Robolectric.buildActivity(IccContactActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.previewlist);
        PhoneState.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        screen.findViewById(R.id.backupButton).performClick();
        PhoneState.waitFor(() -> c.getString(R.string.contact_sim_import_success)
                .equals(message(ShadowDialog.getLatestDialog())));
        assertEquals(Arrays.asList("Ann Lee", "Sim One", "Sim Two"), PhoneContacts.names(c));
        long one = PhoneContacts.idOf(c, "Sim One");
        assertEquals(Arrays.asList("5552001"), PhoneContacts.values(c, one, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(Arrays.asList("one@example.com"), PhoneContacts.values(c, one, Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
        assertEquals(Arrays.asList("5550002", "5552002"),
                PhoneContacts.values(c, PhoneContacts.idOf(c, "Sim Two"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));

        // A second import finds every SIM contact on the phone already.
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.btn_positive).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Activity again = Robolectric.buildActivity(IccContactActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.previewlist);
        PhoneState.waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 3);
        again.findViewById(R.id.backupButton).performClick();
        PhoneState.waitFor(() -> ShadowDialog.getLatestDialog() != first
                && c.getString(R.string.contact_sim_import_success).equals(message(ShadowDialog.getLatestDialog())));
        assertEquals(3, PhoneContacts.names(c).size());
    }

    private static String message(Dialog dialog) {
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_msg);
        return text == null ? null : text.getText().toString();
    }
}
