/*
 * Contract for tasks that report progress: listener registration plus a current status code and
 * its text, with codes spaced 0, 1, 1000 and 10000 so later stages compare larger.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface Progressable {
	public static final int STATUS_BEFORE_START = 0;//开始前
	public static final int STATUS_START = 1;        //开始
	public static final int STATUS_ONGOING = 1000;      //进行中
	public static final int STATUS_END = 10000;            //结束 
	
	public void addProgressListener(ProgressListener listener);  
	  
	public void setProgressListener(ProgressListener listener);
	  
	public int getProgressStatus();	

	public  String getStatusDiscription(int status);
	
}
