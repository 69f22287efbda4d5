/*
 * Stand-in for the account (sign-in) SDK's device info, as its MMS users import it.
 */
package com.lenovo.lsf.util;

import android.content.Context;

import com.lenovo.lsf.common.Device;

public final class PsDeviceInfo {

    private PsDeviceInfo() {
    }

    public static String getDeviceId(Context context) {
        return Device.getDeviceId(context);
    }
}
