/*
 * Classifies exceptions for the install flow: one check spots out-of-space failures by their text,
 * and the other marks the exceptions after which Installer falls back to a root install.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.lps.cloud.sync.row.R;

import java.lang.reflect.InvocationTargetException;

public class ExceptionUtils {


    /**
     * Matches the exception's toString against two English phrases and the localized disc_full
     * string.
     */
    public static boolean onNoneSpaceIOException(Context context, Exception e) {
        String str = e.toString();
        String enough_space = "enough space";
        String disc_full = context.getString(R.string.disc_full);
        String no_space = "No space left on device";
        return str.contains(enough_space) || str.contains(disc_full) || str.contains(no_space);
    }

    public static boolean onSilentInstallException(Exception e) {
        return e instanceof SecurityException 
                || e instanceof NoSuchMethodException
                || e instanceof IllegalArgumentException 
                || e instanceof IllegalAccessException 
                || e instanceof InvocationTargetException;
    }

}
