/*
 * Wraps PsAuthenServiceL and PsDeviceInfo calls that return the user name, device id and service
 * tickets. The one-argument getServiceTicket supplies RID as the default resource id and delegates
 * to the two-argument form.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;

import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.lsf.account.PsDeviceInfo;

public final class LSFUtil {

	/**
	 * Same resource id that LDSUtil passes for its contact, MMS, app config, app, activities and
	 * calendar lookups.
	 */
	public static final String RID = "contact.cloud.lps.lenovo.com";

	private LSFUtil() {
	}

	/**
	 * 获取用户名
	 * 
	 * @param context
	 *            上下文环境
	 * @return 用户名
	 */
	public static String getUserName(Context context) {
		return PsAuthenServiceL.getUserName(context);
	}

	/**
	 * 
	 * 获取云账号st(默认资源域名)
	 */
	public static String getServiceTicket(Context context) {
		return getServiceTicket(context, RID);
	}

	/**
	 * 
	 * 获取云账号st(指定资源域名)
	 */
	public static String getServiceTicket(Context context, String rid) {
		// 获取指定RID的ST，用于访问对应的应用服务
		return PsAuthenServiceL.getStData(context, rid, false);
	}
	
	/**
	 * 
	 * 获取设备id
	 */
	public static String getDeviceId(Context context) {
		return PsDeviceInfo.getDeviceId(context);
	}
}
