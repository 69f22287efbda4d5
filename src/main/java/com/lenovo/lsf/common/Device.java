package com.lenovo.lsf.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The id the phone is known by to the servers: the IMEI where the phone has one, else the
 * Android id.
 */
public final class Device {

    private static final String TYPE_IMEI = "imei";
    private static final String TYPE_ANDROID_ID = "androidid";

    private Device() {
    }

    public static String getDeviceId(Context context) {
        String imei = getImei(context);
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * What kind of id getDeviceId gives.
     */
    public static String getDeviceidType(Context context) {
        return TextUtils.isEmpty(getImei(context)) ? TYPE_ANDROID_ID : TYPE_IMEI;
    }

    private static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
