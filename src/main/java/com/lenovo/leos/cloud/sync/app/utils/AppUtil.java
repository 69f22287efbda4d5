/*
 * Queries app counts: the local installed count directly, and the cloud backup counts through
 * AppBackupService after checking for a service ticket. Every query swallows its exceptions. The
 * local query yields an empty string on failure. The cloud queries yield null when no ticket
 * exists, when the call returns nothing or a non-success result, or when an exception is thrown.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;

public class AppUtil {

    public static String doQueryLocalAppNumber(Context context) {
        String result = "";
        try {
            final int localAppCount = Devices.getLocalAppCount(context, false);
            result = String.valueOf(localAppCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public static interface OnCallback {
        public void onGetData(Object result);
    }
    /**
     * The work runs inside the Runnable given to WeakRunUtil.execute, and the callback receives
     * the count string or null; synchronized only covers handing the Runnable over.
     */
    public static synchronized void queryCloudAppNumber(final Context context, final OnCallback callback) {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                String number = doQueryCloudAppNumber(context);
                callback.onGetData(number);
            }
        });
    }

    /**
     * Reads the data count from the same getCloudBackupCount reply from which
     * doQueryCloudAppNumber reads the app count.
     */
    public static String doQueryCloudAppDataNumber(Context context) {
        String queryRoamResult = null;
        try {
            final String lpsust = getAppUserTicket(context, false);
            if (lpsust != null) {
                final AppBackupService backupService = AppBackupService.getInstance(context);
                final HttpResult statResult = backupService.getCloudBackupCount();
                if (statResult != null && statResult.getResult() == HttpResult.RESULT_SUCCESS) {
                    final int cloundAppDataCount = statResult.getDataCount();
                    queryRoamResult = String.valueOf(cloundAppDataCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryRoamResult;
    }

    public static String doQueryCloudAppNumber(Context context) {
        String queryRoamResult = null;
        try {
            final String lpsust = getAppUserTicket(context, false);
            if (lpsust != null) {
                final AppBackupService backupService = AppBackupService.getInstance(context);
                final HttpResult statResult = backupService.getCloudBackupCount();
                if (statResult != null && statResult.getResult() == HttpResult.RESULT_SUCCESS) {
                    final int cloundAppCount = statResult.getCount();
                    queryRoamResult = String.valueOf(cloundAppCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryRoamResult;
    }

    /**
     * Asks Utility for a ticket for a fixed service name; fromServer is passed through unchanged,
     * and both cloud queries pass false.
     */
    public static String getAppUserTicket(Context context, boolean fromServer) {
        String appSupport = "contact.cloud.lps.lenovo.com";
        return Utility.getServiceTicket(context, appSupport, fromServer);
    }
}
