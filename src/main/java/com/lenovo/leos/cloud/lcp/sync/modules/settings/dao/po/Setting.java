/*
 * Shared constants for the value type of each backed-up key, which the service reads to choose how
 * a value is read and written, plus an enum of setting groups.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.po;

public interface Setting {
    public static final int KEY_TYPE_INT = 1;
    public static final int KEY_TYPE_STRING = 2;
    public static final int KEY_TYPE_FLOAT = 3;
    public static final int KEY_TYPE_LONG = 4;
    public static final int KEY_TYPE_URI = 5;

    public static enum Item implements Setting {
        // 账号
        ACCOUNT,
        // wifi和蓝牙
        PARAMS,
        // 铃声
        RING,
        // 音量
        VOLUME,
        // 情景
        SCENE,
        // 屏幕
        DISPLAY,
        // 定位
        LOCATION,
        // 语言与输入法
        LANGUAGE,
        // 日期与时间
        DATE,
        // 常规设置
        REGULAR,
        // 特色功能
        SPECIAL
    }
}
