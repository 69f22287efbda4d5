/*
 * Resolves lists of server addresses by service id (sid). With a Context it asks
 * ServerAddressManager. The three-argument form first gets a service ticket for the rid and the
 * account's registration location through PsAuthenServiceL; if that location has text it asks for
 * the addresses of that region, and otherwise, or on any exception, it falls back to the plain
 * lookup. With no Context, a fixed table maps a few sids, after aliases are resolved by getSid, to
 * a single default address. The per-service getters only fix the sid and rid, except
 * getCalendarsServer, which also rewrites the path.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.lsf.lds.ServerAddressManager;

import java.util.Locale;

public final class LDSUtil {

	private LDSUtil() {
	}

	/**
	 * Returns null for any sid not in the table; getServerAddress turns that null into an empty
	 * array.
	 */
	private static String getDefalutUrl(String sid) {
		if ("rpbs001".equals(sid)) {
			return "http://pbs.example/";
		} else if ("rfus001".equals(sid)) {
			return "http://fus.example/";
		} else if ("rpay001".equals(sid)) {
			return "https://pay.example/";
		} else if ("rpsb001".equals(sid)) {
			return "http://psb.example/";
		} else if ("russ001".equals(sid)) {
			return "https://uss.example/";
		} else if ("rwthr01".equals(sid)) {
			return "http://wth.example/";
		} else if ("rapp001".equals(sid)) {
			return "http://ams.example/";
		}
		return null;
	}

	/**
	 * Maps short alias ids to the sids known to getDefalutUrl, e.g. "pay" becomes "rpay001"; any
	 * other value, null included, is returned unchanged.
	 */
	private static String getSid(String sid) {
		if ("rwebdsk".equals(sid)) {
			sid = "rpbs001";
		} else if ("rfw0001".equals(sid)) {
			sid = "rfus001";
		} else if ("pay".equals(sid)) {
			sid = "rpay001";
		} else if ("psb".equals(sid)) {
			sid = "rpsb001";
		} else if ("uss".equals(sid)) {
			sid = "russ001";
		} else if ("wth".equals(sid)) {
			sid = "rwthr01";
		}
		return sid;
	}

	public static String[] getServerAddress(Context context, String sid) {
		if (context == null) {
			String[] result = new String[] { getDefalutUrl(getSid(sid)) };
			// An unknown sid gives an empty array rather than an array holding null; e.g.
			// "rpnd001" is in neither table, so getNetDiskServer1(null) returns length 0.
			if (result[0] == null) {
				result = new String[0];
			}
			return result;
		}

		return ServerAddressManager.getServerAddresses(context, sid);
	}

	public static String[] getServerAddress(Context context, String sid,
			String rid) {
		if (context == null) {
			// Without a Context neither the account lookup nor ServerAddressManager is used, so
			// the rid is ignored and only the static table applies.
			return getServerAddress(context, sid);
		}
		try {
			String lpst = PsAuthenServiceL.getStData(context,
					rid, false);
			String logc = PsAuthenServiceL.getRegistLogcation(
					context, lpst, rid);
			// use the address of the account's registration region when known
			if (!TextUtils.isEmpty(logc)) {
				// The location string becomes the Locale's country, with an empty language.
				return ServerAddressManager.getServerAddresses(context, sid,
						new Locale("", logc));
			}
		} catch (Exception e) {
			// A failure in the account calls is only logged as a warning, and control falls
			// through to the lookup without a region.
			LogUtil.w(e);
		}
		return ServerAddressManager.getServerAddresses(context, sid);
	}

	public static String[] getContactServer(Context context) {
		return getServerAddress(context, "rpim001", "contact.cloud.lps.lenovo.com");
	}

	/**
	 * Uses the same sid and rid as getSmsServer, so both methods perform the same lookup.
	 */
	public static String[] getCalllogServer(Context context) {
		return getServerAddress(context, "rpms001", "sms.cloud.lps.lenovo.com");
	}
	
	public static String[] getSmsServer(Context context){
		return getServerAddress(context, "rpms001", "sms.cloud.lps.lenovo.com");
	}
	public static String[] getMmsServer(Context context){
		return getServerAddress(context, "rmms001", "contact.cloud.lps.lenovo.com");
	}

	public static String[] getAppConfigServer(Context context) {
		return getServerAddress(context, "rpco001", "contact.cloud.lps.lenovo.com");
	}
	
	public static String[] getAppServer(Context context) {
		return getServerAddress(context, "rpca001", "contact.cloud.lps.lenovo.com");
	}

	public static String[] getNetDiskServer1(Context context) {
		return getServerAddress(context, "rpnd001");
	}

	public static String[] getNetDiskServer2(Context context) {
		return getServerAddress(context, "rpnd002");
	}

	public static String[] getNetDiskServer3(Context context) {
		return getServerAddress(context, "rpnd003");
	}

	public static String[] getPhotoServer(Context context) {
		return getServerAddress(context, "rpcp001", "photo.cloud.lps.lenovo.com");
	}
	
	public static String[] getActivitiesServer(Context context) {
		return getServerAddress(context, "rpat001", "contact.cloud.lps.lenovo.com");
	}
	
	public static String[] getCalendarsServer(Context context) {
		// A null result passes through unchanged. replaceAll treats "calendar/" as a regex, but it
		// holds no special characters, so each occurrence in each address becomes "calendarapi/".
		// An empty array from the no-Context path skips the loop.
		String[] result = getServerAddress(context, "rpcd001", "contact.cloud.lps.lenovo.com");
		if (result != null) {
			for (int i = 0; i < result.length; i ++) {
				result[i] = result[i].replaceAll("calendar/", "calendarapi/");
			}
		}
		return result;
	}
}
