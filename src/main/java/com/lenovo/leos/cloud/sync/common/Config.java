/*
 * Holds process-wide static switches for which data kinds get synced, plus the activity classes
 * used as the main and splash screens. The MMS flag has no setter of its own: setSmsEnabled writes
 * both flags, so SMS and MMS are always on or off together.
 */
package com.lenovo.leos.cloud.sync.common;

import com.lenovo.leos.cloud.sync.common.activity.SplashScreenActivity;
import com.lenovo.lps.cloud.sync.row.SYNCitMainActivity;

public class Config {
	
	/**
	 * These are public, mutable statics, so any caller can swap the entry activity classes at
	 * runtime.
	 */
	public static Class<?> sMAIN_ACTIVITY = SYNCitMainActivity.class;
	public static Class<?> sSPLASH_ACTIVITY = SplashScreenActivity.class;

	// 数据总开关
	private static boolean sSmsEnabled = true; // Used to control sms & mms
	private static boolean sCalllogEnabled = true;
	private static boolean sAppEnabled = true;
	private static boolean sMmsEnabled = true; // 此属性不在开关中. 根据<code>sSmsEnabled</code>属性值 而变化.

	public static boolean isAppEnabled() {
		return sAppEnabled;
	}

	public static void setAppEnabled(boolean enable) {
		sAppEnabled = enable;
	}

	public static boolean isMmsEnabled() {
		return sMmsEnabled;
	}

	public static boolean isCalllogEnabled() {
		return sCalllogEnabled;
	}

	public static boolean isSmsEnabled() {
		return sSmsEnabled;
	}

	public static void setCalllogEnabled(boolean enable) {
		sCalllogEnabled = enable;
	}

	public static void setSmsEnabled(boolean enable) {
		sSmsEnabled = enable;
		sMmsEnabled = enable;
	}
}
