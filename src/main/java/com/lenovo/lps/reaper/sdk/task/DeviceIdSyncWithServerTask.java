package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.request.ReportManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;

/**
 * Asks the report server for the device id it assigned to this phone and keeps it in the local
 * config, which then reports under it.
 */
public final class DeviceIdSyncWithServerTask implements Runnable {

    private final LocalConfigManager localConfigManager;

    public DeviceIdSyncWithServerTask(final LocalConfigManager configuration) {
        this.localConfigManager = configuration;
    }

    @Override
    public void run() {
        String address = ServerConfigManager.getInstance().getReportUrl();
        if (address == null) {
            return;
        }
        String deviceId = new ReportManager(localConfigManager).queryAssignedDeviceId(address);
        if (deviceId != null) {
            localConfigManager.setAssignedDeviceId(deviceId);
        }
    }
}
