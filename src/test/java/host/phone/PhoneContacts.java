package host.phone;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: writes and reads the phone's contacts the way a contacts app does; after each write
 * the main looper runs, so the app's contact observer hears of it.
 */
public final class PhoneContacts {

    private PhoneContacts() {
    }

    /** A phone contact with a name and phone numbers; answers its raw contact id. */
    public static long add(Context context, String name, String... phones) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String phone : phones) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        long id = ContentUris.parseId(context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        ShadowLooper.idleMainLooper();
        return id;
    }

    public static void addEmail(Context context, long rawId, String email) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        v.put(Email.ADDRESS, email);
        v.put(Email.TYPE, Email.TYPE_HOME);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        ShadowLooper.idleMainLooper();
    }

    /** A data row of any kind: the mimetype and its columns. */
    public static void addData(Context context, long rawId, String mimetype, ContentValues columns) {
        ContentValues v = new ContentValues(columns);
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        ShadowLooper.idleMainLooper();
    }

    public static void setPhoto(Context context, long rawId, byte[] photo) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        v.put(Photo.PHOTO, photo);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        ShadowLooper.idleMainLooper();
    }

    /** An entry of the SIM card's phone book. */
    public static void addSim(Context context, String name, String phone, String emails) {
        addSim(context, name, phone, null, emails);
    }

    /** An entry of the SIM card's phone book with a second number. */
    public static void addSim(Context context, String name, String phone, String phone2, String emails) {
        ContentValues v = new ContentValues();
        v.put("tag", name);
        v.put("number", phone);
        v.put("anrs", phone2);
        v.put("emails", emails);
        context.getContentResolver().insert(Uri.parse("content://icc/adn"), v);
    }

    /** Puts the contact in the group of this title, making the group when the phone has none. */
    public static void addToGroup(Context context, long rawId, String title) {
        long group = groupId(context, title);
        if (group < 0) {
            ContentValues g = new ContentValues();
            g.put(Groups.TITLE, title);
            g.put(Groups.GROUP_VISIBLE, 1);
            group = ContentUris.parseId(context.getContentResolver().insert(Groups.CONTENT_URI, g));
        }
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        v.put(GroupMembership.GROUP_ROW_ID, group);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        ShadowLooper.idleMainLooper();
    }

    /** The titles of the groups the contact is in, sorted. */
    public static List<String> groupsOf(Context context, long rawId) {
        List<String> titles = new ArrayList<String>();
        for (String id : values(context, rawId, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID)) {
            Cursor c = context.getContentResolver().query(Groups.CONTENT_URI, new String[]{Groups.TITLE},
                    Groups._ID + " = ? AND " + Groups.DELETED + " = 0", new String[]{id}, null);
            try {
                if (c.moveToFirst()) {
                    titles.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        Collections.sort(titles);
        return titles;
    }

    private static long groupId(Context context, String title) {
        Cursor c = context.getContentResolver().query(Groups.CONTENT_URI, new String[]{Groups._ID},
                Groups.TITLE + " = ? AND " + Groups.DELETED + " = 0", new String[]{title}, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Changes the first phone number of the contact. */
    public static void setPhone(Context context, long rawId, String phone) {
        ContentValues v = new ContentValues();
        v.put(Phone.NUMBER, phone);
        context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, v,
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(rawId), Phone.CONTENT_ITEM_TYPE});
        ShadowLooper.idleMainLooper();
    }

    public static void delete(Context context, long rawId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), null, null);
        ShadowLooper.idleMainLooper();
    }

    /** The raw contact id of the live contact with this name, or -1. */
    public static long idOf(Context context, String name) {
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.DELETED + " = 0 AND " + RawContacts.DISPLAY_NAME_PRIMARY + " = ?", new String[]{name}, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The display names of the live contacts, sorted. */
    public static List<String> names(Context context) {
        List<String> names = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.DISPLAY_NAME_PRIMARY}, RawContacts.DELETED + " = 0", null, null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        Collections.sort(names);
        return names;
    }

    /** The values of one data column of a contact's rows of a mimetype, sorted. */
    public static List<String> values(Context context, long rawId, String mimetype, String column) {
        List<String> out = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{column},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(rawId), mimetype}, null);
        try {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        Collections.sort(out);
        return out;
    }

    /** The contact's photo bytes, or null. */
    public static byte[] photo(Context context, long rawId) {
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(rawId), Photo.CONTENT_ITEM_TYPE}, null);
        try {
            while (c.moveToNext()) {
                if (c.getBlob(0) != null) {
                    return c.getBlob(0);
                }
            }
            return null;
        } finally {
            c.close();
        }
    }
}
