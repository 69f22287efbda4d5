package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings and bookkeeping values, kept in one SharedPreferences file. A value that
 * was never saved, or was removed, reads back as the default the caller gives.
 */
public final class SettingTools {

    private static final String SETTINGS_FILE = "settings";

    private SettingTools() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int readInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long readLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static String readString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
