package com.lenovo.leos.cloud.sync.contact.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import host.AppProcessRunner;
import host.Host;
import host.HolderRun;
import host.phone.PhoneContacts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Contacts to the SD card and back, as the one-key SD screens run them. */
@RunWith(AppProcessRunner.class)
public class ContactSdcardTest {

    private static final byte[] PHOTO = {1, 3, 5, 7, 9};

    @Test
    public void contactsGoToTheSdCardAndComeBackOnce() throws Exception {
        Context c = Host.start().app;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long ann = PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.setPhoto(c, ann, PHOTO);
        long bob = PhoneContacts.add(c, "Bob Ray", "5551002", "5551012");
        PhoneContacts.addEmail(c, bob, "bob@example.com");
        PhoneContacts.add(c, "Cid Moe", "5551003");

        HolderRun.sdCard(activity, true, new String[4], true, false, false, false);
        List<FileReadFinishMessage> versions = HolderRun.history(c);
        assertEquals(1, versions.size());
        FileReadFinishMessage version = versions.get(0);
        assertEquals("3", version.getContactCount());

        // The file: a ZIP with the meta entry and the contacts as JSON.
        ZipFile zip = new ZipFile(new File(version.getContactFileName()));
        StringBuilder json = new StringBuilder();
        String meta = null;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            String text = new String(readAll(zip, entry), "UTF-8");
            if (entry.getName().equals("info.mt")) {
                meta = text;
            } else {
                assertEquals(3, new JSONObject(text).getJSONArray("ct").length());
                json.append(text);
            }
        }
        zip.close();
        assertTrue(meta, meta.startsWith("local_catogary:contact;local_time:") && meta.endsWith(";local_number:3"));
        assertTrue(json.toString(), json.toString().contains("bob@example.com"));

        // The phone loses Ann and Bob and changes nothing else; the restore brings them back.
        PhoneContacts.delete(c, ann);
        PhoneContacts.delete(c, bob);
        String[] files = {version.getContactFileName(), null, null, null};
        HolderRun.sdCard(activity, false, files, true, false, false, false);
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cid Moe"), PhoneContacts.names(c));
        assertArrayEquals(PHOTO, PhoneContacts.photo(c, PhoneContacts.idOf(c, "Ann Lee")));
        long bob2 = PhoneContacts.idOf(c, "Bob Ray");
        assertEquals(Arrays.asList("5551002", "5551012"), PhoneContacts.values(c, bob2, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(Arrays.asList("bob@example.com"), PhoneContacts.values(c, bob2, Email.CONTENT_ITEM_TYPE, Email.ADDRESS));

        // Restoring the same version again adds nothing.
        HolderRun.sdCard(activity, false, files, true, false, false, false);
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cid Moe"), PhoneContacts.names(c));
    }

    private static byte[] readAll(ZipFile zip, ZipEntry entry) throws Exception {
        java.io.InputStream in = zip.getInputStream(entry);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
