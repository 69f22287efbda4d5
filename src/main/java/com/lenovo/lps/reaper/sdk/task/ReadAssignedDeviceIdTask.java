/*
 * Reads an externally assigned device id from two sources, a system setting and a file on external
 * storage, and hands both values to the local config manager when either exists. If neither source
 * gives an id, it queues a DeviceIdSyncWithServerTask on the report pool. That happens only when
 * the device is online and the config allows saving an assigned id. Nothing is queued when an id
 * was found locally.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.provider.Settings;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.PlusUtil;
import com.lenovo.lps.reaper.sdk.util.TLog;

public final class ReadAssignedDeviceIdTask implements Runnable {

    private static final String TAG = "ReadAssignedDeviceIdTask";
    private final LocalConfigManager localConfigManager;

    public ReadAssignedDeviceIdTask(final LocalConfigManager configuration) {
        this.localConfigManager = configuration;
    }

    @Override
    public void run() {
        // The server sync is a fallback, tried only when no local id was found.
        boolean existUserDefDeviceId = readCustomDeviceId();
        if (!existUserDefDeviceId){
            if (PlusUtil.NetworkStatus.isOnline()
                    && localConfigManager.hasPermissionForSaveAssignedDeviceId()){
                TaskHandler.getInstance().addTask(TaskHandler.TASK_TYPE_EVENT_REPORT
                        , new DeviceIdSyncWithServerTask(localConfigManager));
            }
        }
    }

    private boolean readCustomDeviceId() {
        String assignedDeviceIdDefinedBySettings = readAssignedDeviceIdFromSystemSettings();
        String assignedDeviceIdDefinedBySDCardFile = readAssignedDeviceIdFromStorage();
        // Either source being non-null counts; both values, one possibly null, go to
        // synAssignedDeviceId.
        boolean isDeviceIdDefined = (assignedDeviceIdDefinedBySettings
                != null
                || assignedDeviceIdDefinedBySDCardFile
                != null);

        if (isDeviceIdDefined) {
            localConfigManager.synAssignedDeviceId(assignedDeviceIdDefinedBySettings
                    , assignedDeviceIdDefinedBySDCardFile);
        }

        return isDeviceIdDefined;
    }

    private String readAssignedDeviceIdFromSystemSettings() {
        // Settings.System.getString returns null when the key is absent, which counts as "not
        // defined".
        final String assignedDeviceId = Settings.System.getString(localConfigManager
                .getApplicationContext().getContentResolver()
                , "ReaperAssignedDeviceId");
        TLog.i(TAG, "read device id from system settings: " + assignedDeviceId);
        return assignedDeviceId;
    }

    private String readAssignedDeviceIdFromStorage() {
        String assignedDeviceId = null;
        // Without the storage permission the file is not touched and this source reports null.
        if (!localConfigManager.hasPermissionForExternalStorage()) {
            TLog.i(TAG, "have no external storage permission.");
        } else {
            final byte[] buffer = AnalyticsTrackerUtils
                    .readSDCardFileContent("/LenovoReaper/did");
            if (buffer != null) {
                // Decoded with the platform default charset and not trimmed, so a trailing newline
                // in the file stays in the id.
                assignedDeviceId = new String(buffer);
                TLog.i(TAG, "read device id from sd card: " + assignedDeviceId);
            }
        }
        return assignedDeviceId;
    }
}
