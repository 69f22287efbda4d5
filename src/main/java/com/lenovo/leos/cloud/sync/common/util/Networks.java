/*
 * Classifies the device's network connection and gates work on it. Most checks read
 * ConnectivityManager's active network. isConnectionFast and isConnectionFastByNetworkStrategy
 * apply the same subtype table, giving either a fast/slow answer or an NW2G/NW3G/WIFI level.
 * isConnectionByNetworkStrategy compares that level with a required one. checkNetwork uses these
 * checks to run a callback at once or first show a dialog, and opentNetworkSettingActivity opens
 * system settings for a result tagged with NETWORK_SETTING_CODE.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.sync.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.lps.cloud.sync.row.R;

public class Networks {

    /**
     * 定义打开网络设置页面的请求码
     */
    public static final int NETWORK_SETTING_CODE = 99;

    /**
     * 已废弃，始终返回true
     * 
     * @param context
     * @return true
     */
    @Deprecated
    public static boolean isConnected(Context context) {
        return true;
    }

    /**
     * @param context
     * @param type ConnectivityManager.TYPE_*, 2G|3G:ConnectivityManager.TYPE_MOBILE,
     *        wifi:ConnectivityManager.TYPE_WIFI
     * @return true if support specified type networks
     */
    public static boolean isConnectionType(Context context, int type) {
        // Only the active network counts; with no active network the answer is false for every
        // type.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.getType() == type;
    }

    public static boolean isWIFI(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unlike isConnectionType, this scans every network, not just the active one, and matches
        // the type name "WIFI" together with a connected state.
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if(info != null) {
            for(int i = 0; i < info.length; i++) {
                if("WIFI".equals(info[i].getTypeName()) && info[i].isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }    

    public static boolean is2GNetWork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = manager.getActiveNetworkInfo();
            // A missing or not fully connected network counts as not 2G. Anything isConnectionFast
            // calls slow counts as 2G, including a connected network that is neither Wi-Fi nor
            // mobile.
            if(netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED) {
                int networkType = netinfo.getType();
                int subtypeType = netinfo.getSubtype();
                if(!isConnectionFast(networkType, subtypeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wi-Fi is fast, and any type other than Wi-Fi or mobile is slow. For mobile, 1xRTT, CDMA,
     * EDGE, GPRS, IDEN and UNKNOWN are slow, and the listed EVDO, HSPA-family and UMTS subtypes
     * are fast. Any unlisted subtype reaches the default and is fast.
     */
    public static boolean isConnectionFast(int type, int subType) {
        if(type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        if(type == ConnectivityManager.TYPE_MOBILE) {
            switch(subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前网络名称
     * 
     * @param context
     * @return
     */
    public static String getNetworkName(Context context) {
        // Returns the active network's type name, or the literal "NOTHING" when none is active.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? ni.getTypeName() : "NOTHING";
    }

    /**
     * Implemented by callers to run the deferred task once the network check lets it go ahead.
     */
    public static interface NetworkCallback {
        void onGoing();
    }

    /**
     * 判断网络：
     * 
     * 1.如果没有联网，则提示设置网络</br>
     * 
     * 2.如果联网接入2G网络，则提示2G网络可能产生的问题</br>
     * 
     * 3.如果联网，且网络环境没有问题，则直接执行任务
     * 
     * @param context
     * @param callback
     */
    public static void checkNetwork(final Context context, final NetworkCallback callback) {
        // isConnected returns true, so the choice here is between the 2G dialog and running the
        // callback directly.
        boolean isConn = isConnected(context);
        if(!isConn) {
            Dialogs.createNetworkTipsDialog(context).show();
        } else if(is2GNetWork(context)) {
            // On a slow link the task runs only from the dialog's on-going listener, not directly.
            WifiDialog wifidialog = new WifiDialog(context);
            wifidialog.setTitle(R.string.dialog_coutesy_reminder);
            wifidialog.setMessage(R.string.dialog_wifi_message);
            wifidialog.setOnGoingListener(new WifiDialog.OnGoingListener() {
                
                @Override
                public void onGoing() {
                    executeCallback(callback);
                }
            });
            wifidialog.show();
        } else if(isConn) {
            executeCallback(callback);
        }
    }

    private static void executeCallback(NetworkCallback callback) {
        // A null callback is accepted and ignored.
        if(callback != null) {
            callback.onGoing();
        }
    }

    public static void opentNetworkSettingActivity(Context context) {
        // Non-Activity contexts are ignored because startActivityForResult needs an Activity; the
        // result returns with NETWORK_SETTING_CODE as its request code.
        if(context instanceof Activity) {
            // From API level 14 the general settings screen is opened with the launcher category;
            // earlier versions open the wireless settings screen.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ((Activity)context).startActivityForResult(intent, NETWORK_SETTING_CODE);
            } else {
                ((Activity)context).startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                        NETWORK_SETTING_CODE);
            }
        }
    }

    /**
     * 判断当前网络是否满足指定的网络策略
     *
     * @param context
     * @return 是/否
     */
    public static boolean isConnectionByNetworkStrategy(Context context,NetworkStrategyEnum networkStrategy) {
        // Levels rank WIFI above NW3G above NW2G, and the current level must reach the required
        // one. A required NW2G accepts any level, NW3G accepts NW3G or WIFI, and null or any other
        // value needs WIFI. getNetworkStrategy reports WIFI when nothing is connected, so that
        // case passes every requirement.
        boolean isConnected = false;
        NetworkStrategyEnum networkStrategyLocal = getNetworkStrategy(context);
        if(networkStrategy!=null&&networkStrategy==NetworkStrategyEnum.NW2G){
            if(networkStrategyLocal==NetworkStrategyEnum.NW2G||networkStrategyLocal==NetworkStrategyEnum.NW3G||networkStrategyLocal==NetworkStrategyEnum.WIFI){
                isConnected = true;
            }
        }else if(networkStrategy!=null&&networkStrategy==NetworkStrategyEnum.NW3G){
            if(networkStrategyLocal==NetworkStrategyEnum.NW3G||networkStrategyLocal==NetworkStrategyEnum.WIFI){
                isConnected = true;
            }
        }else{
            if(networkStrategyLocal==NetworkStrategyEnum.WIFI){
                isConnected = true;
            }
        }
        return isConnected;
    }


    public static NetworkStrategyEnum getNetworkStrategy(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is reported as WIFI, the same result as having no
        // connected network below.
        if(connectivityManager == null) {
            return NetworkStrategyEnum.WIFI;
        }
        NetworkStrategyEnum networkStrategy = null;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = manager.getActiveNetworkInfo();
        // For example, a connected mobile network with subtype EDGE maps to NW2G, and one with
        // HSDPA maps to NW3G.
        if(netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED) {
            int networkType = netinfo.getType();
            int subtypeType = netinfo.getSubtype();
            networkStrategy = isConnectionFastByNetworkStrategy(networkType, subtypeType);
        } else {
            networkStrategy = NetworkStrategyEnum.WIFI;
        }
        return networkStrategy;
    }

    /**
     * Follows the table in isConnectionFast: subtypes that are slow there map to NW2G, and fast
     * ones map to NW3G, including unlisted subtypes through the default. Types other than Wi-Fi
     * and mobile map to NW2G.
     */
    public static NetworkStrategyEnum isConnectionFastByNetworkStrategy(int type, int subType) {
        NetworkStrategyEnum networkStrategy = null;
        if(type == ConnectivityManager.TYPE_WIFI) {
            networkStrategy = NetworkStrategyEnum.WIFI;
            return networkStrategy;
        }
        if(type == ConnectivityManager.TYPE_MOBILE) {
            switch(subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkStrategy = NetworkStrategyEnum.NW2G;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkStrategy = NetworkStrategyEnum.NW2G;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkStrategy = NetworkStrategyEnum.NW2G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkStrategy = NetworkStrategyEnum.NW3G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkStrategy = NetworkStrategyEnum.NW3G;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkStrategy = NetworkStrategyEnum.NW2G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkStrategy = NetworkStrategyEnum.NW3G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkStrategy = NetworkStrategyEnum.NW3G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkStrategy = NetworkStrategyEnum.NW3G;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkStrategy = NetworkStrategyEnum.NW2G;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkStrategy = NetworkStrategyEnum.NW3G;
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkStrategy = NetworkStrategyEnum.NW2G;
                break;
            default:
                networkStrategy = NetworkStrategyEnum.NW3G;
                break;
            }
        }else{
            networkStrategy =  NetworkStrategyEnum.NW2G;
        }
        return networkStrategy;
    }

}
