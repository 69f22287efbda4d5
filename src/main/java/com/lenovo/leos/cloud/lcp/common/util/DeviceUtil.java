package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;

import com.lenovo.lsf.common.Device;

public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * The id this phone is known by to the servers, as the address service sends it.
     */
    public static String getDeviceId(Context context) {
        return Device.getDeviceId(context);
    }
}
