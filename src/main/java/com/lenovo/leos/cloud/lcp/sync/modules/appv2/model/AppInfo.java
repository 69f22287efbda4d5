/*
 * Holds the state an app row needs in the app lists: names, icon, sizes, progress and install
 * flags, status, selection and backup time. Subclasses supply the version code, JSON form and
 * Parcelable writing. A few members transform values. setDataBackupTime reformats a timestamp,
 * setSelected works only when the app is selectable, and getAppVersion computes a shortened
 * version string once and caches it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.Devices;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public abstract class AppInfo implements Parcelable{
	protected String name,packageName;
	protected int id;
	protected Drawable icon;
	/**
	 * formatVersionName doubles as the cache for getAppVersion; setting it to null forces a
	 * recompute.
	 */
	protected String versionName, iconUrl, formatVersionName;
	protected long size;
	protected boolean selected;
	protected int currentProgress;
	protected boolean isProgressing = false;
	protected int index;
	protected AppStatus appStatus;


	protected Long appDataSize;
	protected String dataBackupTime;

	protected String versionAndSize;

	protected ApplicationInfo appInfo;
	/**
	 * Defaults to false, and while false setSelected has no effect.
	 */
	protected boolean isSelectable;
	public static final String TAG = "SelectableAppInfo";
	protected boolean installing = false;

	public boolean isInstalling() {
		return installing;
	}

	public void setInstalling(boolean installing) {
		this.installing = installing;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getFormatVersionName() {
		return formatVersionName;
	}
	
	public void setFormatVersionName(String formatVersionName) {
		this.formatVersionName = formatVersionName;
	}
	
	public String getVersionAndSize() {
		return versionAndSize;
	}
	
	public void setVersionAndSize(String versionAndSize) {
		this.versionAndSize = versionAndSize;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName ) {
		this.versionName = versionName;
	}
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}


	public boolean isSelectable() {
		return isSelectable;
	}

	public void setSelectable(boolean selectable) {
		isSelectable = selectable;
	}

	public int getCurrentProgress() {
		return currentProgress;
	}
	
	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}
	
	public boolean isProgressing(){
		return isProgressing;
	}
	
	public void setProgressing(boolean progressing){
		this.isProgressing = progressing;
	}

	public AppStatus getAppStatus() {
		return appStatus;
	}

	public abstract int getVersionCode();
	
	public Long getAppDataSize() {
		return appDataSize;
	}

	public void setAppDataSize(Long appDataSize) {
		this.appDataSize = appDataSize;
	}

	public void setAppStatus(AppStatus appStatus) {
		this.appStatus = appStatus;
	}

	/**
	 * Goes through getSize(), so subclass overrides such as a size read from the cloud version are
	 * used.
	 */
	public double getMBSize() {
		return Devices.getMBSize(getSize());
	}
	
	public void setIndex(int i){
		index = i;
	}
	
	public int getIndex(){
		return index;
	}
	
	public abstract JSONObject asJson();

	public String getDataBackupTime() {
		return dataBackupTime;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" and stores only the date, in the year-month-day form with
	 * Chinese unit characters, dropping the time of day.
	 */
	public void setDataBackupTime(String dataBackupTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
		// A null or unparsable input leaves the previously stored value untouched; a parse error
		// is only logged.
		if(dataBackupTime!=null){
			try {
				Date d = sdf.parse(dataBackupTime);
				this.dataBackupTime = df.format(d);
			} catch (ParseException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Synchronized because the lazy cache is written on first call. An empty version name returns
	 * "" and caches nothing. Later version changes are not reflected once cached.
	 */
	public synchronized String getAppVersion() {
		String v = getVersionName();
		if (!TextUtils.isEmpty(v)) {
			if (formatVersionName == null) {
				String[] itms = v.split("\\.");
				if (itms.length >= 4) {
					v = itms[0] + "." + itms[1] + "." + itms[2] + "...";
				}
				formatVersionName = v;
			}
			return formatVersionName;
		}

		return "";
	}
	
	public void setSelected(boolean selected){
		if(this.isSelectable)
			this.selected = selected;
	}
	
	public boolean isSelected(){
		return this.selected;
	}

	/**
	 * Same value as isSelected.
	 */
	public boolean getSelected(){
		return this.selected;
	}
	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public ApplicationInfo getAppInfo(){
		return appInfo;
	}

	public void setAppInfo(ApplicationInfo appInfo){
		this.appInfo = appInfo;
	}

	public String getIconUrl(){
		return iconUrl;
	}

}
