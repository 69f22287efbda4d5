/*
 * Posts a status-bar notification whose tap opens the app's splash activity, and defines two
 * notification ids named for auto-install outcomes.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.lps.cloud.sync.row.R;

/**
 * 用于显示与升级相关的通知栏Notification
 */
public final class NotificationUtil {

    public static final int ID_AUTO_INSTALL_SUCCESS = 2001;

    public static final int ID_AUTO_INSTALL_FAILED = 2002;

    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, int modeId, String tickerText, String title, String desc) {
        Notification n = new Notification();
        n.icon = R.drawable.logo;
        n.tickerText = tickerText;
        n.defaults = Notification.DEFAULT_LIGHTS;
        // Lights only, with no sound or vibration, and the notification clears itself when tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(context, Config.sSPLASH_ACTIVITY));
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP avoids a second splash instance when one is already on top, and
        // RESET_TASK_IF_NEEDED brings the existing task forward.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_CANCEL_CURRENT makes each call replace the previous pending
        // intent for this target.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        n.setLatestEventInfo(context, title, desc, contentIntent);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // modeId is the notification id, so posting again with the same id updates the existing
        // notification.
        nm.notify(modeId, n);
    }

    private NotificationUtil() {

    }

}
