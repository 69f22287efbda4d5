package com.lenovo.lps.reaper.sdk.localconfig;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;
import com.lenovo.lsf.common.Device;

/**
 * What the phone and the host app tell about themselves: app token, channel and version, the user
 * id, and the device id. The version starts as the package's own; token, channel and user stay
 * null until set. An assigned device id is kept in the SDK's SharedPreferences.
 */
public class LocalConfigManager {

    private static final String TAG = "LocalConfigManager";

    /**
     * Application meta-data that, set to true, leaves reporting to AnalyticsTracker.dispatch().
     */
    private static final String META_CUSTOM_DISPATCH = "analytics.custom_dispatch";

    private static final String KEY_ASSIGNED_DEVICE_ID = "assignedDeviceId";

    private final Context context;
    private final SharedPreferences preferences;
    private final boolean customDispatch;

    private volatile String appToken;
    private volatile String appChannel;
    private volatile String appVersionName;
    private volatile int appVersionCode;
    private volatile String userId;
    private volatile String userIdClass;
    private volatile String assignedDeviceId;

    public LocalConfigManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(Constants.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        assignedDeviceId = preferences.getString(KEY_ASSIGNED_DEVICE_ID, null);
        boolean custom = false;
        try {
            PackageManager pm = this.context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), 0);
            appVersionName = pi.versionName;
            appVersionCode = pi.versionCode;
            ApplicationInfo ai = pm.getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            custom = ai.metaData != null && ai.metaData.getBoolean(META_CUSTOM_DISPATCH, false);
        } catch (PackageManager.NameNotFoundException e) {
            TLog.e(TAG, "cannot read the package info.", e);
        }
        customDispatch = custom;
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getApplicationToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserIdClass() {
        return userIdClass;
    }

    public void setUserId(String userId, String userIdClass) {
        this.userId = userId;
        this.userIdClass = userIdClass;
    }

    public boolean isCustomDispatch() {
        return customDispatch;
    }

    /**
     * The phone's own number, or null when the phone does not give it.
     */
    public String getPhoneNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getLine1Number();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The id reports are sent under: the assigned one when there is one, else the phone's own.
     */
    public String getDeviceId() {
        String assigned = assignedDeviceId;
        return assigned != null ? assigned : Device.getDeviceId(context);
    }

    public boolean hasPermissionForExternalStorage() {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asking the server for an id sends it the phone's id, so it is permitted only while data
     * reporting is.
     */
    public boolean hasPermissionForSaveAssignedDeviceId() {
        return AnalyticsTracker.getInstance().isPermitReportData();
    }

    /**
     * Takes the id from system settings when given, else the one from the storage file.
     */
    public void synAssignedDeviceId(String fromSettings, String fromStorage) {
        setAssignedDeviceId(fromSettings != null ? fromSettings : fromStorage);
    }

    public void setAssignedDeviceId(String deviceId) {
        if (deviceId == null) {
            return;
        }
        assignedDeviceId = deviceId;
        preferences.edit().putString(KEY_ASSIGNED_DEVICE_ID, deviceId).commit();
    }
}
