/*
 * Records an app restored to the device: package name, name, version code, restore time, install
 * state and local APK path, each set through its own setter. Of the AppInfo methods, only
 * getPackageName and getVersionCode return stored values. Name, version name, checksum and JSON
 * are null, size and index are 0, and setIndex and loadIcon do nothing.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.widget.ImageView;

import org.json.JSONObject;

public class RestoredAppInfo implements AppInfo{
	private String packageName;
	private String appName;
	private int versionCode;
	private long restoredTime;//恢复时间
	/**
	 * Holds one of the APP_ constants below; it is 0 until set.
	 */
	private int installStatus;
	
	public static final int APP_INSTALLED = 1;//已安装
	public static final int APP_NOT_INSTALLED = 2;//未安装
	public static final int APP_NOT_EXIST = 3;//本地不存在
	public static final int APP_INSTALLING= 4;//安装中
	public static final int APP_CAN_NOT_OPEN = 5;//app无法打开
	
	private String apkPath;//本地存储路径

	private static final long serialVersionUID = 307004258860315413L;
	
	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getInstallStatus() {
		return installStatus;
	}

	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public void setIndex(int mIndex) {
		
	}

	/**
	 * The name set by setAppName is read through getAppName, not here.
	 */
	@Override
	public String getName() {
		return null;
	}

	/**
	 * Sets the value returned by getPackageName.
	 */
	public void setPacageName(String packageName){
		this.packageName=packageName;
	}
	
	@Override
	public String getPackageName() {
		return this.packageName;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public void loadIcon(ImageView imageview, Context context) {
		
	}

	@Override
	public int getVersionCode() {
		return this.versionCode;
	}

	@Override
	public String getVersionName() {
		return null;
	}

	@Override
	public String getChecksum() {
		return null;
	}

	@Override
	public JSONObject asJson() {
		return null;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setRestoredTime(long restoredTime) {
		this.restoredTime = restoredTime;
	}
	
	public long getRestoredTime(){
		return restoredTime;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}
}
