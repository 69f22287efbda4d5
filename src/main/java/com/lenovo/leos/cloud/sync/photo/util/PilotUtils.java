/*
 * Keeps one shared PilotOss client and the credentials used to log it in. A static block builds a
 * client when the class loads, first calling PilotOssCloud.setS760() if the lower-cased model name
 * matches. resetParameters replaces the credentials that loginPilotOss reads, so it must run
 * before a login for new values to apply.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.os.Build;

import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;
import com.lenovo.pilot.PilotOssCloud;

public class PilotUtils {
	private static final String APP_SPEC_SHAPE = "vip";
	private static final String WORKSPACE = "lecloud";
	private static String developerKid = "YOUR_DEVELOPER_KEY_ID";
	private static String developerKey = "YOUR_DEVELOPER_KEY";
	private static String appId = "YOUR_APP_ID";

	private static PilotOss pilotOss;
    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_PARAMS = 400;
    public static final int ERROR_NO_SPACE = 403;
    public static final int ERROR_NO_ALBUM = 405;
    public static final int ERROR_UNKNOWN = 417;

	static {
		if (Build.MODEL != null) {
			if (Build.MODEL.toLowerCase().indexOf("s760") != -1)
				PilotOssCloud.setS760();
		}
		pilotOss = PilotOssCloud.CreateOssCloud(null);
	}

	public static void resetParameters(String devKeyId, String devKey,
			String appId) {
		PilotUtils.developerKid = devKeyId;
		PilotUtils.developerKey = devKey;
		PilotUtils.appId = appId;
	}

	public static PilotOss loginPilotOss(String realmId, String lpsust)
			throws PilotException {
		// Each login builds a fresh client and stores it before logging in, so the client from the
		// static block is dropped. If login throws a PilotException, the new client stays in the
		// field without a login.
		pilotOss = PilotOssCloud.CreateOssCloud(null);
		pilotOss.loginByLenovoST(appId, developerKid, developerKey, realmId,
				lpsust, APP_SPEC_SHAPE, WORKSPACE);
		return pilotOss;
	}
}
