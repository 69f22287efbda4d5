/*
 * Performs a blocking HTTP GET under a partial wake lock and packs the status code, body and a
 * reader over the body into a PsPushHttpReturn. Each call builds its own client with 5-second
 * connect and read timeouts and shuts it down afterwards. Any exception is logged and leaves an
 * empty body and reader, with the code left at whatever PsPushHttpReturn starts with.
 */
package com.lenovo.lsf.lds;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class PsPushHttpRequest{
	
	private final static int  DEFAULTTIMEOUT = 5000;
	
	private final static String TAG = "RK_PUSHSDK";
	
	public PsPushHttpRequest(boolean isHttps){
	}
		
	public PsPushHttpReturn executeHttpGet(Context context, String url) {
		PsPushHttpReturn ret = new PsPushHttpReturn();
		
		Log.i(TAG, "URL: " + url.replace("https://","http://"));

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushSetting");
		// Held for the whole exchange so the device does not sleep mid-request; the release sits
		// after the catch, so a caught exception does not skip it.
		wakeLock.acquire();
		try {
			// 设置连接超时等参数
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULTTIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DEFAULTTIMEOUT);
			HttpClientParams.setRedirecting(httpParams, true);
			
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			try {
			// The https scheme is rewritten to http, so the request itself goes out over plain
			// http, matching the logged URL.
			HttpGet httpget = new HttpGet(url.replace("https://","http://"));
			
			HttpResponse response = client.execute(httpget);
			int code = response.getStatusLine().getStatusCode();
			Log.i(TAG, "ResponseCode: " + String.valueOf(code));

			String responsebody = EntityUtils.toString(response.getEntity());
			Log.i(TAG, "Responsebody: " + responsebody);

			ret.code = code;
			ret.body = responsebody;
			ret.reader = new StringReader(responsebody);
			} finally {
				// Shutting down this per-call connection manager frees its sockets whether the
				// read succeeded or threw.
				client.getConnectionManager().shutdown();
			}

		} catch (Exception e) {
			Log.i(TAG, "PsPushHttpRequest.executeHttpGet() Exception");
			ret.body = "";
			ret.reader = new StringReader("");
		}
		
		wakeLock.release();
		
		return ret;
	}
}
