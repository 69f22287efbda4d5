/*
 * Opens a contact's photo stream, preferring a high-resolution variant when the platform offers
 * it. The first call looks up, by reflection, a three-argument openContactPhotoInputStream that
 * takes a boolean. If found, the method is cached and invoked with true; otherwise the standard
 * two-argument call is used. getContactPhotoLength reads such a stream to the end to measure the
 * photo in bytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ContactPhotoProxy {

    private ContactPhotoProxy(){}

    private static Method hdPhotoMethod = null;
    /**
     * Set once the reflective lookup throws, so the lookup is never tried again.
     */
    private static boolean onlySD = false;

    private static void initPhotoMethod(){
        if(hdPhotoMethod != null) {
            return;
        }
        if(onlySD){
            return;
        }
        try {
            trySetHDMethod();
        } catch (Exception e) {
            onlySD = true;
        }
    }

    private static void trySetHDMethod() throws NoSuchMethodException {
        Method me = ContactsContract.Contacts.class.getMethod("openContactPhotoInputStream",
                ContentResolver.class, Uri.class, boolean.class);
        // If the method exists but is not public static, neither field changes, so the lookup
        // repeats on the next call.
        if (Modifier.isPublic(me.getModifiers())
                && Modifier.isStatic(me.getModifiers())) {
            hdPhotoMethod = me;
        }
    }

    public static InputStream openContactPhotoInputStream(Context ctx, long contactId){
        initPhotoMethod();
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId);
        InputStream inStream = null;
        if (hdPhotoMethod != null) {
            try {
                inStream = (InputStream) hdPhotoMethod.invoke(
                        null, ctx.getContentResolver(), contactUri, true);
            } catch (Exception e) {
                // On a failed invoke the standard call is not tried, and null is returned.
                LogUtil.w(e);
            }
        } else {
            inStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    ctx.getContentResolver(), contactUri);
        }
        return inStream;
    }

    /**
     * Returns 0 when there is no photo stream, and only the bytes read so far if reading fails
     * part way.
     */
    public static int getContactPhotoLength(Context ctx, long contactId){
        int length = 0;
        initPhotoMethod();
        InputStream inst = openContactPhotoInputStream(ctx, contactId);
        if(inst != null){
            try {
                byte[] b = new byte[4096];
                int l = 0;
                // Sums each 4096-byte chunk; for example, a 10000-byte photo is read as 4096 +
                // 4096 + 1808.
                while((l = inst.read(b)) > 0){
                    length += l;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally {
                try {
                    inst.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return length;
    }

}
