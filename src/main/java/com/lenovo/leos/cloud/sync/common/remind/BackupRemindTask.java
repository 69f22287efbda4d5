/*
 * Runs an update check and then decides, on a separate thread, whether to post an update
 * notification and open a backup reminder screen. start() raises the background-task count and
 * hands a listener to VersionUpdateUtil. The listener calls executeRemindTask, and both of its
 * return paths lower that count again. A reported new version is always posted as a notification,
 * even when the app is in front. The reminder activity starts only when the app's own package is
 * not on top, with the new-version prompt taking priority over never-backed-up, which takes
 * priority over changed contacts.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.common.activity.AutoDownloadUpdate;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.remind.service.BackupRemindManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.List;

public class BackupRemindTask {
    private Context context;

    private BackupRemindManager backupRemind;

    public BackupRemindTask(Context context) {
        this.context = context;
        backupRemind = new BackupRemindManager(context);
    }

    public void start() {
        // This increment is balanced by decreaseBackgroundTask inside executeRemindTask, so the
        // count stays raised until the listener has run.
        ApplicationUtil.increaseBackgroundTask();
        VersionUpdateUtil.notifyCheckUpdate(context, new VersionUpdateUtil.UpdateVersionListener() {

            @Override
            public void onVersionUpdate(boolean flag, String param) {
                executeRemindTask(flag, param);
            }

        });
    }

    /**
     * Posts under the fixed AppConstants.UPDATE_NOTIFICATION_ID, so a repeat call replaces the
     * earlier notification instead of adding a second one.
     */
    private void showUpdateNotification(Context context, String params) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.logo, context.getString(R.string.update_notification_title),
                System.currentTimeMillis());
        Intent autoDownloadIntent = new Intent(context, AutoDownloadUpdate.class);
        autoDownloadIntent.putExtra("params", params);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent keeps its
        // identity but takes the newest "params" extra, so tapping opens AutoDownloadUpdate with
        // the latest update parameters.
        PendingIntent downloadIntent = PendingIntent.getActivity(context, 0, autoDownloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, context.getString(R.string.update_notification_title),
                context.getString(R.string.remind_message_new_version), downloadIntent);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(AppConstants.UPDATE_NOTIFICATION_ID, notification);

    }

    /**
     * 
     * 检测应用程序本身是不是处于前台，如果处于前台，则不再给备份提醒
     * 
     * @return 是否处于前台
     */
    private boolean isTopActivity() {
        String packageName = Devices.getPackageName();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for one task returns at most the top task; an empty list or a null package name
        // yields false.
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        return tasksInfo.size() > 0 && packageName != null
                && packageName.equals(tasksInfo.get(0).topActivity.getPackageName());
    }

    private void executeRemindTask(final boolean flag, final String params) {
        // The backup checks and the activity launch run on their own thread rather than inside the
        // update callback.
        new Thread() {
            @Override
            public void run() {

                Intent desIntent = null;

                // The notification comes before the foreground test, so an update is announced
                // whether or not the app is on top.
                if (flag) {
                    showUpdateNotification(context, params);
                }

                // When the app is already in front, no reminder is shown, but the task count is
                // still lowered before returning.
                if (isTopActivity()) {
                    ApplicationUtil.decreaseBackgroundTask(context);
                    return;
                } else {
                    if (flag) {
                        // notify new version ,no backup.
                        desIntent = backupRemind.buildIntent(BackupRemindManager.NEW_VERSION_CHECK);
                        // These extras let NotifyAcitvity tell the new-version case apart and
                        // carry on the update parameters.
                        desIntent.putExtra("hasNewVersion", true);
                        desIntent.putExtra("Version_param", params);
                    } else {
                        // Contacts are checked only when some backup has already happened; if
                        // neither check fires, desIntent stays null and nothing is launched.
                        if (backupRemind.checkForNeverBackup()) {
                            desIntent = backupRemind
                                    .buildIntent(BackupRemindManager.NEVER_CHECK);
                        } else if (backupRemind.checkForContactBackup()) {
                            desIntent = backupRemind
                                    .buildIntent(BackupRemindManager.CONTACT_CHECK);
                        }
                    }
                    if (desIntent != null) {
                        // The notify-running flag is set before the activity starts, and only when
                        // a reminder is actually launched.
                        AppInitWork.getInstance(context).setNotifyRuning(true);
                        // Starting from a plain Context works because buildIntent sets
                        // FLAG_ACTIVITY_NEW_TASK.
                        context.startActivity(desIntent);
                    }
                    ApplicationUtil.decreaseBackgroundTask(context);
                }
            }

        }.start();

    }
}
