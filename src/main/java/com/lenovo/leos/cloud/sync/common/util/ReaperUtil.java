/*
 * Sends usage statistics through the shared AnalyticsTracker singleton. checkOrInit must run
 * first: every forwarding method passes its data on only while the tracker reports itself
 * initialized and otherwise drops it without error. Two static fields carry state between calls:
 * the page last resumed, which trackPage pauses before the next one, and the user id last sent.
 * setDailyReaper sends a daily event with the common parameters and records the day in settings,
 * so later calls on the same day send nothing.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ReaperUtil {
	
    public static final String TAG = "ReaperUtil";

    private ReaperUtil() {
        
    }
    
    /**
     * Page last resumed by trackPage; it is paused on the next trackPage call.
     */
    private static String lastActivity = null;
    
    public static final String DATE_STYLE = "yyyyMMdd";
    
    /**
     * User id last passed to the tracker; repeated equal ids are not sent again.
     */
    private static String lastUserId;

    /**
     * Initializes the tracker and Devices together, only while the tracker is not yet initialized,
     * so repeated calls do nothing.
     */
    public static void checkOrInit(Context context) {
        if (!AnalyticsTracker.getInstance().isTrackerInitialized()) {
            AnalyticsTracker.getInstance().initialize(context);
            Devices.checkOrInit(context);
        }
    }

    /**
     * The seconds argument is sent as the event's numeric value. Debug logging happens even when
     * the tracker is not ready.
     */
    public static void trackEvent(String category, String event, String label, int seconds) {
    	if(Devices.debug){
    		Log.d(TAG, "trackEvent, category:"+category+",action:"+event+",label:"+label+",value:"+seconds);
    	}
        if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
            AnalyticsTracker.getInstance().trackEvent(category, event, label, seconds);
        }
    }
    
   /**
    * 发送用户反馈
    * @param title
    * @param cusmsg
    */
   public static void trackUserAdvice(String title, String cusmsg) {
	   if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
	       AnalyticsTracker.getInstance().addUploadMsg(title, cusmsg);
       }
   }
   
   /**
    * 统计activity的使用情况
    * @param activity
    */
   public static void trackPage(String activity) {
	   try {
	   if (lastActivity != null) {
		   trackPagePause(lastActivity);
       }
       if (activity != null) {
    	   trackPageResume(activity);
    	   lastActivity = activity;
       }
	   }catch (Exception e) {
		   e.printStackTrace();
	   }
   }
   
   public static void setUserId(String userId){
       try{
           // lastUserId is updated only once the id is sent, so an id given before the tracker
           // is ready is sent on a later call.
           if (!TextUtils.equals(lastUserId, userId)){
               if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                   lastUserId = userId;
                   // An empty id is sent as null.
                   userId = TextUtils.isEmpty(userId) ? null : userId;
                   AnalyticsTracker.getInstance().setUserId(userId);
               }
           }
       }catch(Exception e){
           
       }
   }
   
   public static void trackUserAction(String action) {
       try{
    	   if(Devices.debug){
    		   Log.d(TAG, "trackUserAction, userAction:"+action);
    	   }
           // A null action sends nothing.
           if (action != null) {
               if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                   AnalyticsTracker.getInstance().trackUserAction(action);
               }
           }
       }catch (Exception e) {
           e.printStackTrace();
       }
   }
   
   public static void trackUserAction(String action, String label) {
       try{
    	   if(Devices.debug){
    		   Log.d(TAG, "trackUserAction, userAction:"+action+" pageName:"+label);
    	   }
           // Both action and label must be non-null, or nothing is sent.
           if (action != null && label != null) {
               if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                   AnalyticsTracker.getInstance().trackUserAction(action, label);
               }
           }
       }catch (Exception e) {
           e.printStackTrace();
       }
   }
   
   public static void trackPagePause(String activity) {
       try{
    	   if(Devices.debug){
    		   Log.d(TAG, "trackPagePause, activity:"+activity);
    	   }
           if (activity != null) {
               if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                   AnalyticsTracker.getInstance().trackPagePause(activity);
               }
           }
       }catch (Exception e) {
           e.printStackTrace();
       }
   }
   
   public static void trackPageResume(String activity) {
       try{
    	   if(Devices.debug){
    		   Log.d(TAG, "trackPageResume, activity:"+activity);
    	   }
           if (activity != null) {
               if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                   AnalyticsTracker.getInstance().trackPageResume(activity);
               }
           }
       }catch (Exception e) {
           e.printStackTrace();
       }
   }
   
   /**
    * The index selects a custom parameter slot; this file fills slots 1 to 5.
    */
   public static void setParam(int index,String name,String value){
       if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
           AnalyticsTracker.getInstance().setParam(index, name, value);
       }
   
   }
   
   /**
    * Lists the 1-based positions of true entries, separated by commas. For example,
    * {true,false,true} gives "1,3" and {false,true,true} gives "2,3". The length check stops a
    * leading comma when the first true entry is not at position 1. An empty or all-false array
    * gives "".
    */
   public static String resolveCheckItems(boolean[] checkItems){
		StringBuilder checkList = new StringBuilder();
		int position = 1;
		for (boolean checkItem : checkItems) {
			if (checkItem) {
				if (position != 1 && checkList.length() != 0) {
					checkList.append(",");
				}
				checkList.append(position + "");
			}
			position++;
		}
		return checkList.toString();
	}
	
	public static void setDailyReaper(Context context, int usersyncAC) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_STYLE);
		String todayDate = sdf.format(new Date());
		// The default "-1" never equals a formatted day, so the first call on a device always
		// sends.
		String lastDate = SettingTools.readString(context, "REAPER_DAILY_DATE", "-1");
		if (!todayDate.equals(lastDate)) {
			try {
				String appchannel = ApplicationUtil.getMetaData(context, "lenovo:channel");
				// If the package info cannot be found, the exception is caught below and the day
				// is not saved.
				setCommonParams(context);
				ReaperUtil.setParam(5, "userName", Utility.getUserName(context));
				// The channel meta-data is the label and usersyncAC is the value.
				ReaperUtil.trackEvent("PCMGen", "G03", appchannel, usersyncAC);
				// The day is saved only while the tracker is ready, so an event dropped before
				// initialization is tried again by a later call that day.
				if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
					SettingTools.saveString(context, "REAPER_DAILY_DATE", todayDate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills parameter slots 1 to 4 with version code, version name, device id and device model.
	 * Fails with NameNotFoundException when the current package info is unavailable.
	 */
	public static void setCommonParams(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo pi = ApplicationUtil.getCurPackageInfo(context);
		ReaperUtil.setParam(1, "versionCode", String.valueOf(pi.versionCode));
		ReaperUtil.setParam(2, "versionName", String.valueOf(pi.versionName));
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei=phoneMgr.getDeviceId();
		ReaperUtil.setParam(3, "deviceId", imei);
		ReaperUtil.setParam(4, "deviceModel", android.os.Build.MODEL);
	}
   
}
