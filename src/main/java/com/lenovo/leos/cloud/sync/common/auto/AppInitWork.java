/*
 * Holds one process-wide object that registers the contact observer and carries two UI state
 * flags. AutoSyncService calls init, which registers ContactObserver for contact data changes and
 * shortens the DNS cache lifetime. ContactObserver reads the uiRuning flag to decide whether to
 * reload the contact total.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import java.security.Security;

public final class AppInitWork {
	private  static AppInitWork single = null;
	Context context = null;
	private AppInitWork(Context context){
		super();
		this.context = context;
	}
	
	private boolean uiRuning = false;
	
	private boolean notifyRuning = false;

	public boolean isUiRuning() {
		return uiRuning;
	}

	public void setUiRuning(boolean uiRuning) {
		this.uiRuning = uiRuning;
	}

	public boolean isNotifyRuning() {
		return notifyRuning;
	}

	public void setNotifyRuning(boolean notifyRuning) {
		this.notifyRuning = notifyRuning;
	}
	
	//static 函数   
	public static synchronized AppInitWork getInstance(Context context) { 
		if(single == null) {
			single = new AppInitWork(context);
			return single; 
		}
		return single; 
	} 

	public void init(){
        registerContactObserver();
  	   //重设Security.Property的缓存时间，调整到60秒后失效．
  	   Security.setProperty("networkaddress.cache.ttl", "60");  	    
	}
	
	/**
	 * Unregistering first means repeated init calls leave a single registration of the shared
	 * observer. The true argument also delivers changes on URIs below
	 * ContactsContract.Data.CONTENT_URI.
	 */
	public void registerContactObserver() {
		Log.d("AutoSyncService" ,"register contact content observer...");
		ContactObserver co = ContactObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(co);         
		cr.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, co);
	}
	
	public void unregisterContactObserver() {
		Log.d("AutoSyncService" ,"unregister contact content observer...");
		ContactObserver co = ContactObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(co);        
	}
}
