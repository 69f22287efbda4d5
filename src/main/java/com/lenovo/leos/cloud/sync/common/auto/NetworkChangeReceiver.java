/*
 * Refreshes the statistics data source when connectivity changes, but only if there is an active
 * network and AppInitWork reports that the UI is running. The time of the last refresh is stored
 * in preferences under LAST_NOTIFIED, which limits refreshes to one every ten seconds.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;

public class NetworkChangeReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calls equals on the action, which requires the intent to carry an action.
        if (action.equals(NET_ACTION)) {
            NetworkInfo aActiveInfo = getActiveNetwork(context);
            if (aActiveInfo != null) {
                if(AppInitWork.getInstance(context).isUiRuning()){
                    long cur = System.currentTimeMillis();
                    long lastNotified = SettingTools.readLong(context, LAST_NOTIFIED, 0L);
                    // 10,000 ms. For example, with a refresh at 0 s, a change at 8 s is ignored
                    // and one at 12 s reloads.
                    if(cur - lastNotified > 1000 * 10) {
                        StatisticsInfoDataSource.getInstance(context).reloadData();
                        // Saves a fresh time taken after reloadData returns, not the cur value
                        // read before it.
                        SettingTools.saveLong(context, LAST_NOTIFIED, System.currentTimeMillis());
                    }
                }
            }
        }
    }

    /**
     * Returns null when the connectivity service is unavailable or no network is active.
     */
    private NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager mConnMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMgr == null) {
            return null;
        }

        return mConnMgr.getActiveNetworkInfo();
    }

    public static final String NET_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String LAST_NOTIFIED = "lastnotified";

}
