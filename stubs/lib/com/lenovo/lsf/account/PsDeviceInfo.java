/*
 * Stand-in for the account (sign-in) SDK's device info: the id the servers know the phone by.
 */
package com.lenovo.lsf.account;

import android.content.Context;

import com.lenovo.lsf.common.Device;

public final class PsDeviceInfo {

    private PsDeviceInfo() {
    }

    public static String getDeviceId(Context context) {
        return Device.getDeviceId(context);
    }
}
