/*
 * Stand-in for the usage-analytics server's policy, which the analytics SDK would fetch from its
 * server: here the SDK is always enabled and every event is reported (isEnableSDK and needReport
 * answer true); only the report address is looked up, through the address service.
 */
package com.lenovo.lps.reaper.sdk.serverconfig;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.task.TaskHandler;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;
import com.lenovo.lsf.lds.ServerAddressManager;

/**
 * What the server side decides for the SDK. The report address comes from the address service
 * under REPORT_SID and is looked up again once it is older than UPDATE_INTERVAL_MILLIS. The
 * address service serves nothing else for the SDK, so the SDK stays enabled, every event is
 * reported, and only throwables go to the LV0 queue.
 */
public class ServerConfigManager {

    private static final String TAG = "ServerConfigManager";

    private static final String REPORT_SID = "rrpt001";

    private static final long UPDATE_INTERVAL_MILLIS = 60 * 60 * 1000L;

    private static final int HTTP_TIMEOUT_MILLIS = 20 * 1000;

    private static final ServerConfigManager serverConfig = new ServerConfigManager();

    private volatile Context context;

    private volatile boolean updating = false;

    private volatile long updateTimestamp = 0;

    private volatile String reportUrl;

    private ServerConfigManager() {
    }

    public static ServerConfigManager getInstance() {
        return serverConfig;
    }

    public void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public boolean isEnableSDK() {
        return true;
    }

    public boolean needReport(String category, String action, double value) {
        return isEnableSDK();
    }

    public Constants.StorageQueue.Priority getPriority(String category, String action) {
        return "__THROWABLE__".equals(category) ? Constants.StorageQueue.Priority.LV0
                : Constants.StorageQueue.Priority.LV1;
    }

    public int getHttpTimeoutMillis() {
        return HTTP_TIMEOUT_MILLIS;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * True when the configuration was never fetched or is older than the update interval.
     */
    public boolean checkUpdateTimestamp() {
        return System.currentTimeMillis() - updateTimestamp > UPDATE_INTERVAL_MILLIS;
    }

    public void addConfigTask(final LocalConfigManager localConfig) {
        updating = true;
        TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_COMMON, new Runnable() {
            @Override
            public void run() {
                try {
                    update(localConfig.getApplicationContext());
                } finally {
                    updating = false;
                }
            }
        });
    }

    /**
     * The address reports are sent to, ending with "/". If none was fetched yet it is fetched
     * now, so call this off the main thread. Null when the address service gives none.
     */
    public String getReportUrl() {
        String url = reportUrl;
        Context ctx = context;
        if (url == null && ctx != null) {
            url = update(ctx);
        }
        return url;
    }

    private synchronized String update(Context ctx) {
        try {
            String address = ServerAddressManager.getServerAddress(ctx, REPORT_SID);
            if (address != null && address.length() > 0) {
                reportUrl = address.endsWith("/") ? address : address + "/";
                updateTimestamp = System.currentTimeMillis();
            }
        } catch (Exception e) {
            TLog.e(TAG, "cannot get the report address.", e);
        }
        return reportUrl;
    }
}
