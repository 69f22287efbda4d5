package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao;

import android.net.Uri;
import android.provider.Settings;

/**
 * 设置Setting表DAO层接口
 */
public interface SettingDao {
    /**
     * System表地址
     */
    public static final Uri SYSTEM_URI = Settings.System.CONTENT_URI;

    /**
     * System表地址
     */
    public static final Uri GLOBAL_URI = Settings.System.CONTENT_URI;

    /**
     * System表地址
     */
    public static final Uri SECURE_URI = Settings.System.CONTENT_URI;

    /**
     * 获取设置内容
     * 
     * @param keyName 键
     * @param dftValue 默认值
     * 
     * @return 设置内容
     */
    public String getString(String keyName, String dftValue);

    /**
     * 获取设置内容
     * 
     * @param keyName 键
     * @param dftValue 默认值
     * 
     * @return 设置内容
     */
    public float getFloat(String keyName, float dftValue);

    /**
     * 获取设置内容
     * 
     * @param keyName 键
     * @param dftValue 默认值
     * 
     * @return 设置内容
     */
    public int getInt(String keyName, int dftValue);

    public int getInt(String keyName);

    /**
     * 获取设置内容
     * 
     * @param keyName 键
     * @param dftValue 默认值
     * 
     * @return 设置内容
     */
    public long getLong(String keyName, long dftValue);

    /**
     * 获取设置内容
     * 
     * @param keyName 键
     * @param dftValue 默认值
     * 
     * @return 设置内容
     */
    public Uri getUriFor(String keyName, Uri dftValue);

    /**
     * 设置值
     * 
     * @param keyName 键
     * @param value 值
     * 
     * @return 是否成功
     */
    public boolean putString(String keyName, String value);

    /**
     * 设置值
     * 
     * @param keyName 键
     * @param value 值
     * 
     * @return 是否成功
     */
    public boolean putFloat(String keyName, float value);

    /**
     * 设置值
     * 
     * @param keyName 键
     * @param value 值
     * 
     * @return 是否成功
     */
    public boolean putInt(String keyName, int value);

    /**
     * 设置值
     * 
     * @param keyName 键
     * @param value 值
     * 
     * @return 是否成功
     */
    public boolean putLong(String keyName, long value);

}
