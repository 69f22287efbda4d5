package com.lenovo.lps.reaper.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class PlusUtil {

    private PlusUtil() {
    }

    /**
     * Whether the phone has a connected network. initialize must be given a context first;
     * until then the phone counts as offline.
     */
    public static final class NetworkStatus {

        private static volatile Context context;

        private NetworkStatus() {
        }

        public static void initialize(Context appContext) {
            context = appContext.getApplicationContext();
        }

        public static boolean isOnline() {
            Context ctx = context;
            if (ctx == null) {
                return false;
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) ctx
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                return info != null && info.isConnected();
            } catch (RuntimeException e) {
                TLog.e("PlusUtil", "cannot read the network state.", e);
                return false;
            }
        }
    }
}
