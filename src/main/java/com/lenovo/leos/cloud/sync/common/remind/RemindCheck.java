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
        // The time is stored only when a reminder is due, so a false result leaves the one-day
        // window as it was. With no stored time (0), the first call returns true.
        boolean remind = (currentTime - lastTime) > offset ? true : false;
        if (remind) {
            saveRemindTime(context);
        }
        return remind;
    }
}
