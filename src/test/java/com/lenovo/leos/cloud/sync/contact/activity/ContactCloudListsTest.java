package com.lenovo.leos.cloud.sync.contact.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskRun;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import host.phone.PhoneState;
import host.AppProcessRunner;
import host.Host;
import host.cloud.CloudContacts;
import host.phone.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The cloud's contacts, listed and deleted, and the recycle bin. */
@RunWith(AppProcessRunner.class)
public class ContactCloudListsTest {

    private static final String USER = "alice@example.com";

    private static Host phoneBackedUp() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long ann = PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.setPhoto(c, ann, new byte[]{9, 8, 7, 6, 5});
        PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.add(c, "Cid Moe", "5551003");
        assertEquals(0, ContactTaskRun.run(c, 1, 1).getInt("result"));
        return host;
    }

    @Test
    public void cloudContactsAreListedSearchedAndDeleted() throws Exception {
        Host host = phoneBackedUp();
        Activity screen = Robolectric.buildActivity(ContactOperaterActivity.class).setup().get();
        ListView list = waitForList(screen, 3);
        assertEquals("Ann Lee Bob Ray Cid Moe", names(list));

        EditText search = (EditText) screen.findViewById(R.id.recycle_bin_search_edit_text);
        search.setText("Bo");
        assertEquals("Bob Ray", names(list));
        search.setText("");

        // Rows start unselected: pick Bob and Cid, delete and confirm.
        list.getAdapter().getView(1, null, list).performClick();
        list.getAdapter().getView(2, null, list).performClick();
        screen.findViewById(R.id.backupButton).performClick();
        confirm();
        PhoneState.waitFor(() -> host.contacts.contactsOf(USER).length() == 1);
        assertTrue(host.contacts.contactsOf(USER).toString().contains("Ann Lee"));
        assertEquals(3, PhoneContacts.names(host.app).size());
    }

    @Test
    public void recycleBinBringsDeletedContactsBackToCloudAndPhone() throws Exception {
        Host host = phoneBackedUp();
        Context c = host.app;
        PhoneContacts.delete(c, PhoneContacts.idOf(c, "Ann Lee"));
        PhoneContacts.delete(c, PhoneContacts.idOf(c, "Bob Ray"));
        ContactTaskRun.run(c, 1, 1);
        assertEquals(1, host.contacts.contactsOf(USER).length());

        Activity screen = Robolectric.buildActivity(ContactRevertActivity.class).setup().get();
        ListView list = waitForList(screen, 2);
        assertEquals("Ann Lee Bob Ray", names(list));
        // Select all, then restore.
        screen.findViewById(R.id.cancelButton).performClick();
        screen.findViewById(R.id.backupButton).performClick();
        PhoneState.waitFor(() -> host.contacts.contactsOf(USER).length() == 3);
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cid Moe"), PhoneContacts.names(c));
        assertArrayEquals(new byte[]{9, 8, 7, 6, 5}, PhoneContacts.photo(c, PhoneContacts.idOf(c, "Ann Lee")));
    }

    @Test
    public void aRestoredContactIsInItsGroupOnce() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        long dan = PhoneContacts.add(c, "Dan Poe", "5551004");
        PhoneContacts.addToGroup(c, dan, "Work");
        // The one-key backup sends the contact's cloud group ids with it.
        assertEquals(0, ContactTaskRun.oneWay(c, true).getInt("result"));
        PhoneContacts.delete(c, dan);
        ContactTaskRun.oneWay(c, true);
        assertEquals(1, host.contacts.contactsOf(USER).length());

        Activity screen = Robolectric.buildActivity(ContactRevertActivity.class).setup().get();
        waitForList(screen, 1);
        // Select all, then restore.
        screen.findViewById(R.id.cancelButton).performClick();
        screen.findViewById(R.id.backupButton).performClick();
        PhoneState.waitFor(() -> host.contacts.contactsOf(USER).length() == 2);
        assertEquals(Arrays.asList("Work"), PhoneContacts.groupsOf(c, PhoneContacts.idOf(c, "Dan Poe")));
    }

    @Test
    public void recycleBinRestoresAContactWhoseSidPassesTheIntRange() throws Exception {
        Host host = Host.start();
        host.contacts.firstId = 1L << 32;
        host.signIn(USER, "secret");
        CloudContacts.deleteFromAnotherPhone(host, CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005"));

        Activity screen = Robolectric.buildActivity(ContactRevertActivity.class).setup().get();
        waitForList(screen, 1);
        // Select all, then restore.
        screen.findViewById(R.id.cancelButton).performClick();
        screen.findViewById(R.id.backupButton).performClick();
        PhoneState.waitFor(() -> host.contacts.contactsOf(USER).length() == 1);
        assertEquals(Arrays.asList("Eve Fox"), PhoneContacts.names(host.app));
    }

    private static ListView waitForList(Activity screen, int rows) throws Exception {
        PhoneState.waitFor(() -> {
            ListView list = (ListView) screen.findViewById(R.id.contact_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
        });
        return (ListView) screen.findViewById(R.id.contact_list);
    }

    /** The names shown in the list, in its order. */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(i > 0 ? " " : "").append(((android.widget.TextView) row.findViewById(R.id.nameText)).getText());
        }
        return sb.toString();
    }

    /** The positive button of the dialog on screen. */
    private static void confirm() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
