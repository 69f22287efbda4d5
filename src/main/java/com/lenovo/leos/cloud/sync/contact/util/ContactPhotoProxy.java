/*
 * Opens a contact's photo stream, preferring the three-argument
 * ContactsContract.Contacts.openContactPhotoInputStream found by reflection with high resolution
 * requested, and otherwise using the two-argument form. A second method measures a photo by
 * reading its stream to the end. The reflected method and a give-up flag are static state, set
 * lazily on first use.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ContactPhotoProxy {
	
	private static Method hdPhotoMethod = null;
	/**
	 * Set once the reflective lookup throws, so later calls go straight to the two-argument form
	 * without retrying reflection.
	 */
	private static boolean onlySD = false;
	
	private static void initPhotoMethod() {
		if (hdPhotoMethod == null && !onlySD) {
			try {
				trySetHDMethod();
			} catch (Exception e) {
				onlySD = true;
			}
		}
	}
	
	private static void trySetHDMethod() throws NoSuchMethodException {
		Method hdMethod = ContactsContract.Contacts.class.getMethod(
				"openContactPhotoInputStream", 
				ContentResolver.class, Uri.class, Boolean.TYPE);
		
		// invoke is called with a null receiver, so only a public static method is kept.
		if (Modifier.isPublic(hdMethod.getModifiers()) 
				&& Modifier.isStatic(hdMethod.getModifiers())) {
			hdPhotoMethod = hdMethod;
		}
	}
	
	public static InputStream openContactPhotoInputStream(Context ctx, long contactId) {
		initPhotoMethod();
		InputStream is = null;
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		if (hdPhotoMethod != null) {
			// If the reflective call throws, is stays null and the two-argument form is not tried,
			// so callers must handle null.
			try {
				is = (InputStream) hdPhotoMethod.invoke(null, ctx.getContentResolver(),
						contactUri, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			is = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), 
					contactUri);
		}
		
		return is;
	}
	
	public static int getContactPhotoLength(Context ctx, long contactId) {
		initPhotoMethod();
		int photoSize = 0;
		InputStream is = ContactPhotoProxy.openContactPhotoInputStream(ctx, contactId);
		if (is != null) {
			try {
				int l;
				byte[] bf = new byte[4096];
				// Sums the byte counts of each read. A 10000-byte photo is read as 4096 + 4096 +
				// 1808 = 10000.
				while ((l = is.read(bf)) > 0) {
					photoSize += l;
				}
			} catch (Exception e) {
				// 读取出错时返回已读取的长度
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return photoSize;
	}

}
