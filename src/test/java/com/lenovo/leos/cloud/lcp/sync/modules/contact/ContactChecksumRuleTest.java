package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppProcessRunner;
import host.Host;
import host.phone.PhoneContacts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The checksum comparison the contact sync rests on. */
@RunWith(AppProcessRunner.class)
public class ContactChecksumRuleTest {

    private static Field field(String mimetype, String flag, Object value) {
        Field f = Field.newInstance(mimetype);
        f.flag = flag;
        f.value = value;
        return f;
    }

    @Test
    public void checksumIgnoresOrderGroupsAndPhotosButNotTextOrStar() throws Exception {
        Context c = Host.start().app;
        ContactChecksumBuilder builder = new ContactChecksumBuilder(c, null);
        RawContact plain = new RawContact();
        RawContact starred = new RawContact();
        starred.starred = 1;
        Field name = field("NAME", "-1", new JSONObject().put("displayName", "Ann Lee").put("givenName", "Ann"));
        Field mobile = field("PHONE", "MOBILE", "5551001");
        Field home = field("PHONE", "HOME", "5551001");
        Field email = field("EMAIL", "HOME", "ann@example.com");
        Field group = field("GROUP", "-1", "3");
        Field empty = field("NOTES", "-1", " ");

        String[] sum = builder.computeChecksum(plain, list(name, mobile, email));
        assertArrayEquals(sum, builder.computeChecksum(plain, list(email, group, mobile, empty, name)));
        assertFalse(Arrays.equals(sum, builder.computeChecksum(starred, list(name, mobile, email))));
        assertFalse(Arrays.equals(sum, builder.computeChecksum(plain, list(name, home, email))));
        assertFalse(Arrays.equals(sum, builder.computeChecksum(plain, list(name, mobile))));

        // The core checksum (the same person) leaves out types, notes and the star.
        assertEquals(builder.computeCoreChecksum(list(name, mobile, email)),
                builder.computeCoreChecksum(list(email, home, name, field("NOTES", "-1", "met at work"))));
        assertNull(builder.computeCoreChecksum(list(group, empty)));
    }

    @Test
    public void contactsRestoredFromTheCloudCompareEqualToIt() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        Context c = host.app;
        long ann = PhoneContacts.add(c, "Ann Lee", "5551001", "5551011");
        PhoneContacts.addEmail(c, ann, "ann@example.com");
        ContentValues postal = new ContentValues();
        postal.put(StructuredPostal.STREET, "1 Main St");
        postal.put(StructuredPostal.CITY, "Springfield");
        postal.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
        PhoneContacts.addData(c, ann, StructuredPostal.CONTENT_ITEM_TYPE, postal);
        ContentValues org = new ContentValues();
        org.put(Organization.COMPANY, "Acme");
        org.put(Organization.TITLE, "Engineer");
        PhoneContacts.addData(c, ann, Organization.CONTENT_ITEM_TYPE, org);
        ContentValues note = new ContentValues();
        note.put(Note.NOTE, "met at work");
        PhoneContacts.addData(c, ann, Note.CONTENT_ITEM_TYPE, note);
        ContentValues star = new ContentValues();
        star.put(RawContacts.STARRED, 1);
        c.getContentResolver().update(RawContacts.CONTENT_URI, star, RawContacts._ID + " = ?",
                new String[]{String.valueOf(ann)});
        PhoneContacts.add(c, "Bob Ray", "5551002");
        assertEquals(0, ContactTaskRun.oneWay(c, true).getInt("result"));

        // The phone loses everything and gets it back from the cloud.
        PhoneContacts.delete(c, ann);
        PhoneContacts.delete(c, PhoneContacts.idOf(c, "Bob Ray"));
        assertEquals(0, ContactTaskRun.oneWay(c, false).getInt("result"));
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), PhoneContacts.names(c));

        // Backing up again, the cloud finds every contact the same as the one it holds.
        long restored = PhoneContacts.idOf(c, "Ann Lee");
        assertEquals(Arrays.asList("met at work"), PhoneContacts.values(c, restored, Note.CONTENT_ITEM_TYPE, Note.NOTE));
        assertEquals(Arrays.asList("Springfield"),
                PhoneContacts.values(c, restored, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY));

        // Backing up again, the cloud finds every contact the same as the one it holds.
        Bundle again = ContactTaskRun.oneWay(c, true);
        assertEquals(0, again.getInt("result"));
        assertEquals(0, again.getInt("countOfAdd") + again.getInt("countOfUpdate") + again.getInt("countOfDel"));
        assertEquals(2, host.contacts.contactsOf("alice@example.com").length());
    }


    private static List<Field> list(Field... fields) {
        return new ArrayList<Field>(Arrays.asList(fields));
    }
}
