/*
 * Decides, on each received broadcast, whether to show a reminder or start an automatic backup. It
 * first checks that the network is connected and applies a 30-second throttle, and it stops when
 * the foreground task is already showing NotifyAcitvity. A screen-unlock broadcast starts a poster
 * download, cleans the app cache at most every six hours, and then runs one of two reminders: a
 * monthly first-run reminder on a background thread, which counts contacts, or a two-week backup
 * reminder. Auto backup runs only if none of these steps claimed the pass. The background-task
 * counter goes up when onReceive starts and down on each return path, and startThread adds its own
 * matching pair. Timestamps are kept through SettingTools.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.app.CleanAppCache;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.auto.configure.PosterDownloadRun;
import com.lenovo.leos.cloud.sync.common.remind.BackupRemindTask;
import com.lenovo.leos.cloud.sync.common.remind.RemindCheck;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactCheckTask;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;

/**
 * 广播接收器，处理屏幕解锁等广播
 */
public class FirstNotifyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = null;
    private boolean needShowFirst;
    /**
     * Set at the start of every onReceive, then read by the helper methods and by the notify
     * thread.
     */
    private Context context = null;
    private Thread notifyThread = null;
    /**
     * Thirty seconds in milliseconds, the minimum gap between broadcasts that checkCondition lets
     * through.
     */
    private static final int interval = 30 * 1000;
    /**
     * Static, so the throttle window is shared by every receiver instance in the process, not kept
     * per object.
     */
    private static long lastReceiveTime = 0;

    /**
     * 检测是否满足条件：网络已连接，且距上次放行至少30秒
     */
    private boolean checkCondition() {
        boolean isNetConnect = Networks.isConnected(context);
        if (!isNetConnect) return false;
        // The timestamp moves only when a broadcast passes. For example, a pass at 0 s means a
        // broadcast at 20 s is rejected and one at 31 s passes, because rejected calls do not
        // extend the window.
        long curr = System.currentTimeMillis();
        if (curr - lastReceiveTime < interval) return false;
        lastReceiveTime = curr;
        return true;
    }

    @Override
    public void onReceive(Context context2, Intent intent) {
        long start = System.currentTimeMillis();
        context = context2;
        // Incremented before any check, so each early return below must decrement to keep the
        // counter balanced.
        ApplicationUtil.increaseBackgroundTask();
        if (!checkCondition()) {
            ApplicationUtil.decreaseBackgroundTask(context2);
            return;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            ApplicationUtil.decreaseBackgroundTask(context2);
            return;
        }
        // Asking for one task returns at most the foreground task.
        List<ActivityManager.RunningTaskInfo> runingtaskinfo = activityManager.getRunningTasks(1);
        // Stops when the top activity is unknown or NotifyAcitvity is already in front, so a
        // second reminder is not stacked on the first.
        if (runingtaskinfo == null || runingtaskinfo.size() == 0 || runingtaskinfo.get(0).topActivity == null || runingtaskinfo.get(0).topActivity.getClassName().equalsIgnoreCase(NotifyAcitvity.class.getName())) {
            ApplicationUtil.decreaseBackgroundTask(context2);
            return;
        }
        ReaperUtil.checkOrInit(context);
        boolean needDoAutoBackupCheck = true;

        // Only screen unlock leads to posters, cache cleaning and reminders, while other actions
        // go straight to the auto-backup check.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
            PosterDownloadRun posterDownloadRun = new PosterDownloadRun(context);
            // A poster download that started takes the place of this round's auto backup.
            if(posterDownloadRun.start()){
                needDoAutoBackupCheck = false;
            }
            if (Config.isAppEnabled()) {
                checkAndcleanAppCache(context);
            }
            // The flag defaults to true when it has never been saved.
            needShowFirst = SettingTools.readBoolean(context, "show_firstNotify", true);
            if (needShowFirst) {//时间间隔一个月以上
                long curr = System.currentTimeMillis();
                long dataTime = SettingTools.readLong(context, "show_firstNotify_time", 0);
                // 1000*60*60*24 fits in an int (86,400,000), and multiplying by 30L makes
                // 2,592,000,000 ms, one month of 30 days, as a long.
                long interval_one_month = 1000*60*60*24*30L;

                // A missing time defaults to 0, so the first check passes. The new time is saved
                // before the thread starts, so unlocks within the next month do not start it
                // again.
                if (curr - dataTime > interval_one_month) {
                    SettingTools.saveLong(context,
                            "show_firstNotify_time", curr);
                    startThread();
                }
                // Auto backup is skipped while the first-notify flag is on, even in months when no
                // reminder thread starts.
                needDoAutoBackupCheck = false;
            } else {
                if(RemindCheck.check(context2)) {
                    RemindCheck.saveRemindTime(context2);
                    if(checkAndRemindUser()) {
                        needDoAutoBackupCheck = false;
                    }
                }
            }
        }
        if(needDoAutoBackupCheck) {
            checkAndAutoBackup();
        }
        Log.d(TAG, "firstNotifyBroadcastReceiver 使用时间:" + (System.currentTimeMillis() - start));
        ApplicationUtil.decreaseBackgroundTask(context2);
    }

    /**
     * 自动备份检查
     */
    private void checkAndAutoBackup() {
        AutoBackupTask autoBackupTask = AutoBackupTask.getIntance(context);
        autoBackupTask.execute();
    }

    /**
     * 备份提醒，每两周提醒一次
     * @return 当前是否需要提醒
     */
    private boolean checkAndRemindUser(){
        boolean ret = false;
        long curr = System.currentTimeMillis();
        // 604,800,000 ms is one week, so the gap is 1,209,600,000 ms.
        long interval_two_weeks = 2 * 604800000L;
        // A missing value defaults to now, which gives a difference of zero and no reminder.
        long lastTime = SettingTools.readLong(context,
                "show_NotifySystem_time", curr);
        if (curr - lastTime > interval_two_weeks) {//检测是否过了两周
            SettingTools.saveLong(context,
                    "show_NotifySystem_time", curr);
            SettingTools.saveBoolean(context, "show_NotifySystem_time_first", false);
            BackupRemindTask backupRemindTask = new BackupRemindTask(context.getApplicationContext());
            backupRemindTask.start();
            ret = true;
        }
        return ret;
    }

    /**
     * 清除应用缓存,每6小时清除一次
     *
     * @param context 上下文
     */
    void checkAndcleanAppCache(Context context) {
        long time = System.currentTimeMillis();
        String key = "last_clean_cache_time";

        // -1 means no cleaning has been recorded, so the cache is cleaned at once.
        long last = SettingTools.readLong(context, key, -1);
        if (last == -1) {
            CleanAppCache.cleanAppCache(context);
            SettingTools.saveLong(context, key, time);
        } else {
            // 21,600,000 ms. For example, after a cleaning at 10:00 the next one happens on the
            // first unlock after 16:00.
            long interval = 6 * 60 * 60 * 1000;//6小时
            if ((last + interval) < time) {
                CleanAppCache.cleanAppCache(context);
                SettingTools.saveLong(context, key, time);
            }
        }
    }

    /**
     * 启动后台线程检测联系人，在后台启动提醒时，需要后台运行数量加1，线程执行结束后，运行数量减1
     */
    private void startThread() {
        // Keeps a single notify thread per receiver instance.
        if (notifyThread == null || !notifyThread.isAlive()) {
            // This increment pairs with the decrement at the end of run, which also runs after an
            // exception is caught.
            ApplicationUtil.increaseBackgroundTask();
            notifyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(15 * 1000);
                        String number = ContactUtil.doQueryLocalContactNumber(context);
                        // Ten or more local contacts leads to the never-backed-up reminder, and
                        // fewer leads to the SIM-import reminder if the SIM has contacts to
                        // import. A number that cannot be parsed throws, the catch below handles
                        // it, and no reminder is shown.
                        if (number != null && Integer.parseInt(number) >= 10) {
                            AppInitWork.getInstance(context).setNotifyRuning(true);
                            startShift();
                        } else {
                            IccContactCheckTask iccContactCheckTask = new IccContactCheckTask(context);
                            if (iccContactCheckTask.checkSimContactNeedImport()) {
                                startSimShift();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ApplicationUtil.decreaseBackgroundTask(context);
                }
            });
            notifyThread.start();
        }
    }

    /**
     * 启动安装后首次运行窗口
     */
    private void startShift() {
        Intent mIntent = new Intent(context, NotifyAcitvity.class);
        mIntent.putExtra("notify_Text", context.getString(R.string.remind_message_never_backup));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    private void startSimShift() {
        // Same launch as startShift, but the text offers SIM contact import.
        Intent mIntent = new Intent(context, NotifyAcitvity.class);
        mIntent.putExtra("notify_Text", context.getString(R.string.import_sim_remider));
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }
}
