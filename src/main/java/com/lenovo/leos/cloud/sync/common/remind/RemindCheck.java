package com.lenovo.leos.cloud.sync.common.remind;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

public class RemindCheck {
    public static final String NAME = "REMIND_TIME";
    
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long offset = 24 * 60 * 60 * 1000;
    
    /**
     * 记录备份提醒的时间
     */
    public static void saveRemindTime(Context context) {
        long time = System.currentTimeMillis();
        SettingTools.saveLong(context, NAME, time);
    }
    
    /**
     * 读取备份提醒的时间
     */
    public static long readRemindTime(Context context){
        return SettingTools.readLong(context, NAME, 0L);
    }
    
    /**
     * 一天之内只提醒一次
     */
    public static boolean check(Context context){
        long lastTime = readRemindTime(context);
        long currentTime = System.currentTimeMillis();
        // Every call stores now before comparing, so a false result still restarts the one-day
        // window. With no stored time (0), the first call returns true.
        saveRemindTime(context);
        return (currentTime - lastTime) > offset ? true : false;
    }
}
