/*
 * Holds the Weixin app id used to create and register the SDK API, and an app key.
 */
package com.lenovo.leos.cloud.sync.share.weixin;

public class Constants {
	public static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	
	public static final String APP_KEY = "YOUR_WEIXIN_APP_KEY";
}
