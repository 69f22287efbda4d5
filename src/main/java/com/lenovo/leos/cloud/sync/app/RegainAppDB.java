/*
 * Serializable record of the last app restore: its start and end times and the list of restored
 * apps, kept unique by package name when entries are added one at a time. getRestoredAppInfos
 * returns the live list, while getLastestRestoredAppInfos returns a copy.
 */
package com.lenovo.leos.cloud.sync.app;

import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegainAppDB implements Serializable{
	
	private static final long serialVersionUID = -3489107004928271197L;
	
	private long lastRestoreStartTime;
	private long lastRestoreEndTime;
	private List<RestoredAppInfo> restoredAppInfos = Collections.synchronizedList(new ArrayList<RestoredAppInfo>());
	
	public  RegainAppDB(){
		restoredAppInfos = Collections.synchronizedList(new ArrayList<RestoredAppInfo>());
	}
	
	public  RegainAppDB(long lastRestoreStartTime,long lastRestoreEndTime,List<RestoredAppInfo> restoredAppInfos){
		this.lastRestoreStartTime = lastRestoreStartTime;
		this.lastRestoreEndTime = lastRestoreEndTime;
		// The caller's list is stored as given, neither copied nor wrapped, so it may be
		// unsynchronized or null.
		this.restoredAppInfos = restoredAppInfos;
	}
	
	public void setRestoredAppInfos(List<RestoredAppInfo> restoredAppInfos){
		// The contents are replaced in place, so a list obtained earlier from getRestoredAppInfos
		// sees the new entries.
		this.restoredAppInfos.clear();
		this.restoredAppInfos.addAll(restoredAppInfos);
	}
	
	public void setRestoreStartTime(long lastRestoreTime) {
		this.lastRestoreStartTime = lastRestoreTime;
	}
	
	public long getLastResotreStartTime(){
		return lastRestoreStartTime;
	}
	
	public void setRestoreEndTime(long lastRestoreEndTime) {
		this.lastRestoreEndTime = lastRestoreEndTime;
	}
	
	
	public List<RestoredAppInfo> getRestoredAppInfos(){
		return restoredAppInfos;
	}
	
	
	public void addRestoredAppInfo(RestoredAppInfo restoredAppInfo){
		boolean isAdd = false;
		// An entry whose package name is already present is ignored, so the first one added for a
		// package is kept.
		for(RestoredAppInfo old:restoredAppInfos){
			if(old.getPackageName().equals(restoredAppInfo.getPackageName())){
				isAdd=true;
				break;
			}
		}
		if(!isAdd){
			restoredAppInfos.add(restoredAppInfo);
		}
	}
	
	public void clearRestoredAppInfo(){
		restoredAppInfos.clear();
	}
	
	public boolean hasData(){
		// The null check covers a null list passed to the three-argument constructor.
		if(restoredAppInfos!=null && restoredAppInfos.size()>0){
			return true;
		}
		return false;
	}
	
	public List<RestoredAppInfo> getLastestRestoredAppInfos() {
		// A new list, so callers can change it without touching the stored entries.
		List<RestoredAppInfo> lastRestoredAppInfos = new ArrayList<RestoredAppInfo>();
		for(RestoredAppInfo info : restoredAppInfos) {
			lastRestoredAppInfos.add(info);
		}
		return lastRestoredAppInfos;		
	}

}
