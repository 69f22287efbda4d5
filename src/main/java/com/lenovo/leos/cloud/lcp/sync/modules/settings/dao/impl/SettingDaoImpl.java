/*
 * Implements SettingDao by delegating each read and write to android.provider.Settings.System
 * through the held Context's ContentResolver, so every key lives in the system settings table.
 * Reads that take a default pass it to the platform call, and writes return the platform's success
 * flag.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;

/**
 * Setting表的DAO层实现
 */
public class SettingDaoImpl implements SettingDao {

    /**
     * Supplies the ContentResolver for every call, so it must be non-null before any method runs.
     */
    private Context context = null;

    public SettingDaoImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getString(String keyName, String dftValue) {
        return Settings.System.getString(context.getContentResolver(), keyName);
    }

    @Override
    public float getFloat(String keyName, float dftValue) {
        return Settings.System.getFloat(context.getContentResolver(), keyName, dftValue);
    }

    @Override
    public int getInt(String keyName, int dftValue) {
        return Settings.System.getInt(context.getContentResolver(), keyName, dftValue);
    }

    @Override
    public int getInt(String keyName) {
        try {
            // Unlike the two-argument overload, a missing key does not fall back to a caller
            // default: the SettingNotFoundException is printed and 0 is returned, so a stored 0
            // and an absent key look the same.
            return Settings.System.getInt(context.getContentResolver(), keyName);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public long getLong(String keyName, long dftValue) {
        return Settings.System.getLong(context.getContentResolver(), keyName, dftValue);
    }

    @Override
    public Uri getUriFor(String keyName, Uri dftValue) {
        // Builds the observer URI from the key alone, without querying the resolver.
        return Settings.System.getUriFor(keyName);
    }

    @Override
    public boolean putString(String keyName, String value) {
        return Settings.System.putString(context.getContentResolver(), keyName, value);
    }

    @Override
    public boolean putFloat(String keyName, float value) {
        return Settings.System.putFloat(context.getContentResolver(), keyName, value);
    }

    @Override
    public boolean putInt(String keyName, int value) {
        return Settings.System.putInt(context.getContentResolver(), keyName, value);
    }

    @Override
    public boolean putLong(String keyName, long value) {
        return Settings.System.putLong(context.getContentResolver(), keyName, value);
    }

}
