package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;

import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskRun;

import java.util.Arrays;

import host.AppProcessRunner;
import host.Host;
import host.cloud.CloudContacts;
import host.phone.PhoneContacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The one-way contact backup and restore (v4), as the one-key manager starts them. */
@RunWith(AppProcessRunner.class)
public class ContactOneWayTaskTest {

    private static final String USER = "alice@example.com";
    private static final byte[] PHOTO = {7, 7, 1, 2};

    @Test
    public void backupCopiesThePhoneRestoreCopiesTheCloud() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long ann = PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.setPhoto(c, ann, PHOTO);
        PhoneContacts.addToGroup(c, ann, "Friends");
        long bob = PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.addEmail(c, bob, "bob@example.com");
        PhoneContacts.add(c, "Cid Moe", "5551003");

        assertEquals(0, ContactTaskRun.oneWay(c, true).getInt("result"));
        JSONArray cloud = host.contacts.contactsOf(USER);
        assertEquals(3, cloud.length());
        assertTrue(cloud.toString(), cloud.toString().contains("bob@example.com"));
        assertTrue(CloudContacts.hasPhoto(host, "Ann Lee"));

        // The phone loses Ann, changes Bob and gains Dan; another phone adds Eve and deletes Cid.
        PhoneContacts.delete(c, ann);
        PhoneContacts.setPhone(c, bob, "5559999");
        PhoneContacts.add(c, "Dan Poe", "5551004");
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");
        CloudContacts.deleteFromAnotherPhone(host, sidOf(cloud, "Cid Moe"));

        assertEquals(0, ContactTaskRun.oneWay(c, false).getInt("result"));
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Dan Poe", "Eve Fox"), PhoneContacts.names(c));
        long restored = PhoneContacts.idOf(c, "Ann Lee");
        assertArrayEquals(PHOTO, PhoneContacts.photo(c, restored));
        assertEquals(Arrays.asList("Friends"), PhoneContacts.groupsOf(c, restored));
        assertEquals(Arrays.asList("5551002"),
                PhoneContacts.values(c, PhoneContacts.idOf(c, "Bob Ray"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(3, host.contacts.contactsOf(USER).length());
    }

    @Test
    public void restoreTakesCloudContactsAndGroupsWhoseSidsPassTheIntRange() throws Exception {
        Host host = Host.start();
        host.contacts.firstId = 1L << 32;
        host.signIn(USER, "secret");
        Context c = host.app;
        long ann = PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.addToGroup(c, ann, "Friends");
        assertEquals(0, ContactTaskRun.oneWay(c, true).getInt("result"));
        PhoneContacts.delete(c, ann);
        c.getContentResolver().delete(Groups.CONTENT_URI, Groups.TITLE + "=?", new String[] {"Friends"});
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");

        assertEquals(0, ContactTaskRun.oneWay(c, false).getInt("result"));
        assertEquals(Arrays.asList("Ann Lee", "Eve Fox"), PhoneContacts.names(c));
        assertEquals(Arrays.asList("Friends"), PhoneContacts.groupsOf(c, PhoneContacts.idOf(c, "Ann Lee")));
    }


    private static String sidOf(JSONArray cloud, String name) throws Exception {
        for (int i = 0; i < cloud.length(); i++) {
            JSONObject ct = cloud.getJSONObject(i);
            if (ct.toString().contains("\"" + name + "\"")) {
                return ct.getString("sid");
            }
        }
        throw new AssertionError(name);
    }
}
