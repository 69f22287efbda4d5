/*
 * Resolves the server addresses for a service id. It prefers a cached lookup result kept per sid
 * and locale, and queries the lookup service when that cache is absent or expired. The lookup host
 * comes from an app-wide cache, otherwise from the first line of a config file in a companion
 * package signed with the same key, otherwise from the request's built-in default. A successful
 * non-empty reply is cached, and known ids fall back to a hard-coded URL when no usable result
 * exists.
 */
package com.lenovo.lsf.lds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lenovo.lsf.http.HttpClientManager;
import com.lenovo.lsf.http.RequestFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.apache.http.client.HttpClient;

public class ServerAddressManager {
	
	private static final String TAG = "ServerAddressManager";
	
	private static final String KEY_REQUEST_ADDRESS = "RequestServerAddress";
	
	private static final String NAME_LDS_CACHE = "lds.cache";
	private static final String KEY_LDS = "lds";
	
	public static String[] getServerAddresses(Context con, String sid, Locale locale) {
		// Example: sid "pay" with locale en_US uses the file "pay-address.cache.en_US"; the raw
		// sid names the cache, while the mapped sid goes into the query.
		String cacheFile = sid + "-address.cache";
		if(null!=locale && locale.toString().length()>0)
			cacheFile += "."+locale.toString();
		ServerAddress serverAddr = ServerAddress.restore(con, cacheFile);
		// If the refresh throws or returns false, serverAddr still holds the expired cache, so its
		// addresses are returned rather than the default URL.
		if (serverAddr == null || serverAddr.isExpired()) {
			try {
				HttpClient httpClient = HttpClientManager
						.getHttpClient(KEY_REQUEST_ADDRESS);
				QueryAddressRequest stRequest = new QueryAddressRequest(
						httpClient, con, getSid(sid), locale);
				
				//Get lds server from cache
				String lds = getCachedLds(con);
				// The companion file is read only when no host is cached; once found it is cached
				// and wins on later calls.
				if(lds == null){
					lds = getChangeServerAddress(con);
					if (lds != null) {
						setCachedLds(con, lds);
					}
				}
				if(lds != null){
					stRequest.setLdsDefault(lds);
				}
				// keepalive is false, so no Keep-Alive header is added.
				if (stRequest.execute(false)) {
					serverAddr = stRequest.getServerAddress();
					if (serverAddr != null && serverAddr.getAddresses().size() > 0) {
						serverAddr.save(con, cacheFile);
					} else {
						// A null or empty parsed result is dropped so the hard-coded fallback
						// below applies; the cache file keeps its old contents.
						serverAddr = null;
					}
				}
			} catch (RequestFailedException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				// The client is shut down after both success and failure of the lookup.
				HttpClientManager.shutdown(KEY_REQUEST_ADDRESS);
			}
		}
		String[] addrsArray = null;
		if(serverAddr!=null)
			addrsArray =serverAddr.getAddress(); 
		else{
			addrsArray = new String[1];
			addrsArray[0] = getDefalutUrl(getSid(sid));
			// Sids without a default return null rather than a one-element array holding null.
			if(addrsArray[0] == null)
				addrsArray = null;
		}
		return addrsArray;
	}
	public static String[] getServerAddresses(Context context, String sid){
		return getServerAddresses(context, sid, null);
	}
	
	public static String getServerAddress(Context con, String sid, Locale locale){
		String[] serverAddrs = getServerAddresses(con, sid, locale);
		return serverAddrs!=null?serverAddrs[0]:null;
	}
	
	public static String getServerAddress(Context con, String sid) {
		return getServerAddress(con, sid, null);
	}
	
	private static String getSid(String sid){
		// Maps a few short sids onto the ids that getDefalutUrl recognises; any other sid, such as
		// "rapp001", passes through unchanged.
		if("rwebdsk".equals(sid))	sid ="rpbs001";
		else if("rfw0001".equals(sid))	sid ="rfus001";
		else if("pay".equals(sid))	sid ="rpay001";
		else if("psb".equals(sid))	sid ="rpsb001";
		else if("uss".equals(sid))	sid ="russ001";
		else if("wth".equals(sid))	sid ="rwthr01";
		return sid;
	}
	
	private static String getDefalutUrl(String strSid)
	{
		String defalutUrl = null;
		if ("rpbs001".equals(strSid)){
			defalutUrl = "http://pbs.service.example/";
		}
		else if ("rfus001".equals(strSid)){
			defalutUrl = "http://fus.service.example/";
		}
		else if("rpay001".equals(strSid)){
			defalutUrl = "https://pay.service.example/"; 
		}
		else if("rpsb001".equals(strSid)){
			defalutUrl = "http://psb.service.example/";
		}
		else if("russ001".equals(strSid)){
			defalutUrl = "https://uss.service.example/";
		}
		else if("rwthr01".equals(strSid)){
			defalutUrl = "http://wth.service.example/";
		}
		else if("rapp001".equals(strSid)){
			defalutUrl = "http://ams.service.example/";
		}
		return defalutUrl;
	}

	
	
	private static String getChangeServerAddress(Context context){
		
		BufferedReader br = null;
		try{
			PackageManager pm = context.getPackageManager();
			// Proceeds only if the companion package is signed with the same key as this app; a
			// package that is not installed gives a non-matching result.
			if (pm.checkSignatures(context.getPackageName(), "com.lenovo.ChangeServerAddress") != PackageManager.SIGNATURE_MATCH) {
				return null;
			}
			ApplicationInfo ai = pm.getApplicationInfo("com.lenovo.ChangeServerAddress", PackageManager.GET_META_DATA);
			
			StringBuilder filePath = new StringBuilder();
			filePath.append(ai.dataDir).append("/files/lds.cfg");
			File file = new File(filePath.toString());
			if( !file.exists()){
				return null;
			}
			br = new BufferedReader(new FileReader(file));
			// Only the first line is used, as the lookup base URL.
			String line = br.readLine();
			if(null!=line){
				Log.d(TAG, "Changed to LDS server:"+line);
				return line;
			}else{
				return null;
			}
		}catch(Exception e){
		}finally{
			if(null!=br)
				try{ br.close();} catch(Exception e){}
		}
		return null;
	}
	
	protected static String getCachedLds(Context con){
		String result = null;
		try{
			SharedPreferences sp = con.getSharedPreferences(NAME_LDS_CACHE, Context.MODE_PRIVATE);
			if(!sp.contains(KEY_LDS)){
				return null;
			}
			result = sp.getString(KEY_LDS, null);
			if(result!=null){
				Log.d(TAG, "Cached LDS server:"+result);
			}
		}catch(Exception e){
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	protected static boolean setCachedLds(Context con, String lds){
		boolean result = false;
		try{
			SharedPreferences sp = con.getSharedPreferences(NAME_LDS_CACHE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(KEY_LDS, lds);
			// commit writes synchronously and its result is returned; any exception leaves the
			// result false.
			result = editor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
