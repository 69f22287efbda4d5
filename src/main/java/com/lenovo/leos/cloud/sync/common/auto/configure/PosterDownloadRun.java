package com.lenovo.leos.cloud.sync.common.auto.configure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.AutoTaskService;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.ConfigBaseService;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.ForceUpgradeService;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.SplashPhotoService;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the terminal config at most once per interval and hands it to the splash, auto-sync and
 * force-upgrade services.
 */
public class PosterDownloadRun implements Runnable {
    
    private Context context;
    public static final String REQUEST_BEGIN_TIME = "request_begin_time";
    /**
     * 12 h in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    public static final long mainPhotoIntervalTime = 12L * 60 * 60 * 1000;
    private static Thread singleThread;
    
    public PosterDownloadRun(Context context){
        this.context = context;
    }
    
    /**
     * Returns true when a fetch is requested, even if a fetch thread is already running. Inside
     * the interval, it replays tasks from stored settings without any network call.
     */
    public boolean start(){
        boolean haveTask = true;
        long nowTime = System.currentTimeMillis();
        long beginTime = SettingTools.readLong(context, REQUEST_BEGIN_TIME, -1);
        // -1 means no fetch has been recorded yet.
        if(beginTime != -1){//a request has been made before
            if(nowTime - beginTime >= mainPhotoIntervalTime){// after mainPhotoIntervalTime request the config again
               startDowload();
            } else{
               haveTask =  checkAndRestartTask();
            }
        } else{
            startDowload();
        }
        return haveTask;
    }
    
    /**
     * A null config means no fresh response, so each service runs only from settings stored by an
     * earlier resolveJson. The result is true if any service started a task.
     */
    private boolean checkAndRestartTask(JSONObject configResult){
        boolean haveNewTask = false;
        ConfigBaseService splashPhotoService = SplashPhotoService.getInstance(context);
        if(configResult != null){
           String forbidAccountType = configResult.optString("forbid_backup_account_type");
           // A missing or empty value falls back to the default exclusion list, because optString
           // returns "" for a missing key.
           SettingTools.saveString(context, "CONTACT_SYNC_EXCLUDABLE_ACCOUNTS", TextUtils.isEmpty(forbidAccountType)?"sim,com.tencent.mm.account":forbidAccountType);
           splashPhotoService.resolveJson(configResult);
        }
        haveNewTask = splashPhotoService.checkAndstart();

        ConfigBaseService autoTaskService = AutoTaskService.getInstance(context);
        if(configResult != null){
           autoTaskService.resolveJson(configResult);
        }
        // The service call sits left of || so it always runs; swapping the operands would skip it
        // once an earlier service reported a task.
        haveNewTask = autoTaskService.checkAndstart() || haveNewTask;
        
        ConfigBaseService forceUpgradeService = ForceUpgradeService.getInstance(context);
        if(configResult != null){
            forceUpgradeService.resolveJson(configResult);
        }
        haveNewTask = forceUpgradeService.checkAndstart() || haveNewTask;
        return haveNewTask;
    }
    
    private boolean checkAndRestartTask(){
        return this.checkAndRestartTask(null);
    }
    
    /**
     * Allows only one fetch thread at a time. The background-task counter is raised only when a
     * thread actually starts, and run() lowers it again.
     */
    private void startDowload(){
        if(singleThread == null || !singleThread.isAlive()){
            ApplicationUtil.increaseBackgroundTask();
            singleThread = new Thread(this);
            singleThread.start();
        }
    }
    
    @Override
    public void run() {
        try{
            // When the server is unreachable, the timestamp is not saved, so the next start()
            // tries again.
            if(Utility.isServerReachable(context)){
                try{
                    JSONObject jsonObject = this.getConfigJson();
                    if(jsonObject != null){
                        this.checkAndRestartTask(jsonObject);
                    }
                }catch (Exception e) {
                    // A failed fetch or parse still falls through to the timestamp save below, so
                    // the next attempt waits a full interval.
                    e.printStackTrace();
                }
                SettingTools.saveLong(context, REQUEST_BEGIN_TIME, System.currentTimeMillis());
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        // This is always reached because both blocks catch Exception, which keeps the counter
        // balanced with startDowload.
        ApplicationUtil.decreaseBackgroundTask(context);
    }
    
    private JSONObject getConfigJson() throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException, PackageManager.NameNotFoundException{
        JSONObject jsonObj = this.getSystemInfo(this.context);
        String requestResource = "v1/terminalconfig";
        HttpURIMaker splashPhotoURIMaker = Utility.getActivityURIMaker(this.context, requestResource);
        String resultInfo = BaseNetWorker.doPost(context, splashPhotoURIMaker, jsonObj.toString());
        // A response that is not a JSON object throws JSONException here.
        return new JSONObject(resultInfo);
    }
    
    public static final String KEY_STORE_ID = "lenovo:channel";
    private JSONObject getSystemInfo(Context ctx) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject result = new JSONObject();

        TelephonyManager tm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);

        result.put("device_id", tm.getDeviceId());
        result.put("device_model", Build.MODEL);
        result.put("brand", Build.BOARD);
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("lang", getLanguage(ctx));
        result.put("android_version", Build.VERSION.SDK_INT);
        result.put("version_release", Build.VERSION.RELEASE);
        result.put("android_sdk", Build.VERSION.SDK);
        result.put("mac", getMacAddr(ctx));

        JSONObject properties = new JSONObject();

        // SIM fields are sent only for a ready SIM. Any failure, such as a cell location that is
        // not GSM, leaves the properties filled so far.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            try {
                properties.put("phone_line_1", tm.getLine1Number());
                properties.put("network", tm.getNetworkOperator());
                properties.put("network_name", tm.getNetworkOperatorName());
                properties.put("sim_operator", tm.getSimOperator());
                properties.put("sim_serial_number", tm.getSimSerialNumber());
                properties.put("sim_subscriber_id", tm.getSubscriberId());
                GsmCellLocation gsmLocal = (GsmCellLocation) tm.getCellLocation();
                if (gsmLocal != null) {
                    int cid = gsmLocal.getCid();
                    int lac = gsmLocal.getLac();
                    properties.put("gsm_location_cid", cid);
                    properties.put("gsm_location_lac", lac);
                }
            } catch (Exception e) {
                // SIM properties are optional
            }
        }

        try {
            properties.put("lenovo_user_name",
                    PsAuthenServiceL.getUserName(ctx));
        } catch (Exception e) {
            // user name is optional
        }
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        if (metrics != null) {
            result.put("dpi", metrics.densityDpi);
            // Width*height in pixels, for example "1080*1920".
            result.put("screen", String.format("%d*%d", metrics.widthPixels,
                    metrics.heightPixels));
        }

        ApplicationInfo appInfo = ctx.getApplicationInfo();
        result.put("package_name", appInfo.packageName);
        PackageManager manager = ctx.getPackageManager();
        PackageInfo packageInfo = manager.getPackageInfo(appInfo.packageName,
                0);
        result.put("in_system",
                (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

        result.put("version_code", packageInfo.versionCode);
        result.put("version_name", packageInfo.versionName);

        // If firstInstallTime can't be read, the current time is sent in its place.
        try {
            Class<? extends PackageInfo> pkg = packageInfo.getClass();
            Field f = pkg.getField("firstInstallTime");
            if (null != f) {
                result.put("install_time", f.getLong(packageInfo));
            }
        } catch (Exception e) {
            result.put("install_time", System.currentTimeMillis());
        }

        ApplicationInfo info2 = manager.getApplicationInfo(
                appInfo.packageName, PackageManager.GET_META_DATA);
        Bundle bundle = info2.metaData;
        if (bundle != null) {
            String spread_channel_id = bundle.getString(KEY_STORE_ID);
            // The key is left out when the channel id is missing or empty.
            if (!TextUtils.isEmpty(spread_channel_id)) {
                result.put("spread_channel_id", spread_channel_id);
            }
            String channel = bundle.getString("SUS_VERTYPE");
            // With org.json, putting a null value leaves no "channel" key.
            result.put("channel", channel);
        }

        result.put("properties", properties);

        return result;
    }

    /**
     * Returns the MAC upper-cased with colons, dots and spaces removed, for example
     * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". Returns "unknown" when the MAC is empty or null.
     */
    private String getMacAddr(Context context) {
        WifiManager wifiMan = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String mac = wifiInf.getMacAddress();
        if (TextUtils.isEmpty(mac))
            mac = "unknown";
        else
            mac = mac.toUpperCase().replaceAll("[:\\. ]+", "");
        return mac;
    }

    private static String getLanguage(Context ctx) {

        String lang = "zh-CN";
        try {
            Configuration conf = ctx.getResources().getConfiguration();
            // Locale "en_US" becomes "en-US". On any failure the "zh-CN" default is kept.
            lang = conf.locale.toString().replace('_', '-');
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lang;
    }
}
