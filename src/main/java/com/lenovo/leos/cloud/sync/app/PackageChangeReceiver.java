/*
 * Reacts to package broadcasts by refreshing the local app count in the statistics data source and
 * passing the action and package name to observers registered through addObserver. The observable
 * is static, so observers outlive any one receiver instance and stay registered until
 * deleteObserver removes them.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class PackageChangeReceiver extends BroadcastReceiver {
    public final static String TAG = "PackageChangeReceiver";

    public static final String APP_ADD = "android.intent.action.PACKAGE_ADDED";
    public static final String APP_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    public static final String APP_REMOVE = "android.intent.action.PACKAGE_REMOVED";
    private static PackageObservable observable = new PackageObservable();

    @Override
    public void onReceive(Context context, Intent intent) {
	try{
	    process(context, intent);
	}catch(SQLiteException e) {
		e.fillInStackTrace();
	}catch (Exception e) {
		LogUtil.e(e);
	}catch (Error e) {
		LogUtil.e(e);
	}finally{
		// Runs after every broadcast, whether process succeeded or threw.
		ApplicationUtil.killBackgroudProcess(context);
	}	
    }   

    public static void addObserver(Observer o) {
	observable.addObserver(o);
    }
    
    public static void deleteObserver(Observer o) {
	observable.deleteObserver(o);
    }

    private void process(Context context, Intent intent)
	    throws PackageManager.NameNotFoundException, IOException {
	String action = intent.getAction();
	StatisticsInfoDataSource.getInstance(context).loadLocalAppNumber();
	String appInfo = intent.getDataString();
	// Data string has the form "package:<name>"
	String pkgName = appInfo.substring(appInfo.indexOf(':') + 1);
	Log.d(TAG, "action = " + action + ", package = " + pkgName);
	try {
	    // Observable.notifyObservers does nothing unless the changed flag is set, and setChanged
	    // is protected, hence this subclass method.
	    observable.setPackageChanged();
	    // Observers receive a String array of the action followed by the package name, called in
	    // turn on this thread.
	    observable.notifyObservers(new String[] { action, pkgName });
	} catch (Exception ex) {
	    Log.d("Change", "notify change error!", ex);
	}
    }

    static class PackageObservable extends Observable {
	void setPackageChanged() {
	    setChanged();
	}
    }
}
