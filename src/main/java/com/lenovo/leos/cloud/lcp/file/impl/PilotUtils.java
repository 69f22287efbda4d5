/*
 * Fetches Pilot credentials from the photo server's "v2/netdisk/config" endpoint into
 * Config.DEFAULT, along with three net-disk server addresses from LDSUtil. The static
 * lastPhotoServerUrls remembers the photo server URLs of the last successful fetch. The fetch is
 * skipped while LDSUtil still returns an equal URL list.
 */
package com.lenovo.leos.cloud.lcp.file.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.ObjectUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.Config;

import java.io.IOException;

import org.json.JSONObject;

public final class PilotUtils {

	public static final int ERROR_PARAMS = 400;
	public static final int ERROR_NETWORK = -1;
	public static final int ERROR_UNKNOWN = 417;
	public static final int ERROR_NO_SPACE = 403;
	public static final int ERROR_NO_ALBUM = 405;
    
    private static HttpRequestMachine httpMachine = new HttpRequestMachine();

    private static String[] lastPhotoServerUrls = null;
    
    private PilotUtils(){
    }

	/**
	 * Missing JSON fields become empty strings through optString. Any fetch or parse failure
	 * arrives as AuthenticationException, and Config.DEFAULT is left unchanged.
	 */
	public static void loadPilotParameter(Context context) throws IOException, AuthenticationException {
		if(needLoadServerConfig(context)){
			JSONObject serverConfig = fetchServerConfig(context);
			Config.DEFAULT.setDeveloperKid(serverConfig.optString("keyid"));
			Config.DEFAULT.setDeveloperKey(serverConfig.optString("key"));
			Config.DEFAULT.setAppId(serverConfig.optString("appid"));
			Config.DEFAULT.setCosURIRoller(new URIRoller.DefaultURIRoller(LDSUtil.getNetDiskServer1(context)));
			Config.DEFAULT.setAirURIRoller(new URIRoller.DefaultURIRoller(LDSUtil.getNetDiskServer2(context)));
			Config.DEFAULT.setIocosURIRoller(new URIRoller.DefaultURIRoller(LDSUtil.getNetDiskServer3(context)));
		}
	}
	
    /**
     * The first call always loads, because nothing has been remembered yet. After that it loads
     * only when the URL list changes.
     */
    private static boolean needLoadServerConfig(Context context) {
        boolean needLoad = true;
        if (lastPhotoServerUrls != null) {
            String[] photoServerUrls = LDSUtil.getPhotoServer(context);
            if (ObjectUtil.isEquals(photoServerUrls, lastPhotoServerUrls)) {
                needLoad = false;
            }
        }
        return needLoad;
    }
    
	/**
	 * Every exception, including network and JSON parse errors, is wrapped as
	 * AuthenticationException.
	 */
	private static JSONObject fetchServerConfig(Context context) throws AuthenticationException {
		try {
		    String[] photoServerUrls = LDSUtil.getPhotoServer(context);
		    LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
			BizURIRoller roller = new BizURIRoller(photoServerUrls, "v2/netdisk/config", lenovoId, "photo.cloud.lps.lenovo.com");
			String responseString = httpMachine.getForText(roller);
			JSONObject serverConfig = new JSONObject(responseString);
			// Stored only after the response parses, so a failed request or a body that is not
			// JSON makes the next call fetch again.
			lastPhotoServerUrls = photoServerUrls;
			return serverConfig;
		} catch (Exception e) {
			throw new AuthenticationException(e);
		}
	}
}
