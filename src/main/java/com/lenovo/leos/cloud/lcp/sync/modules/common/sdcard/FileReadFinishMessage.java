/*
 * Holds what one backup set read from storage describes: its time, and the file name and item
 * count for each data kind, all as strings. A FileVisitor receives the finished list of these
 * messages. Mycomparator orders such lists newest first by parsing the time string as a long.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class FileReadFinishMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	public String smsFileName;
	public String calllogFileName;
	public String contactFileName;
	public String appFileName;
	private String mmsFileName;
	/**
	 * Defaults to "0" so a message always has a parsable time. The constructor overwrites it with
	 * the caller's value.
	 */
	public String time = "0";
	public String smsCount;
	public String calllogCount;
	public String contactCount;
	public String appCount;
	private String mmsCount;
	
	public FileReadFinishMessage(String time)
	{
		this.time = time;
	}

	/**
	 * Callback handed the collected messages once reading ends. What its boolean result means is
	 * up to the caller.
	 */
	public interface FileVisitor {
		public boolean onfinish(List<FileReadFinishMessage> list);
	}
	
	public String getMmsCount() {
		return mmsCount;
	}

	public void setMmsCount(String mmsCount) {
		this.mmsCount = mmsCount;
	}
	
	public String getMmsFileName() {
		return mmsFileName;
	}

	public void setMmsFileName(String mmsFileName) {
		this.mmsFileName = mmsFileName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	
	public String getSMSFileName() {
		return smsFileName;
	}

	public void setSMSFileName(String sMSFileName) {
		smsFileName = sMSFileName;
	}

	public String getCalllogFileName() {
		return calllogFileName;
	}

	public void setCalllogFileName(String fileName) {
		calllogFileName = fileName;
	}
	
	public String getAppFileName() {
		return appFileName;
	}

	public void setAppFileName(String fileName) {
		appFileName = fileName;
	}
	
	public String getContactFileName() {
		return contactFileName;
	}

	public void setContactFileName(String fileName) {
		contactFileName = fileName;
	}

	public String getSMSCount() {
		return smsCount;
	}
	
	public String getCalllogCount() {
		return calllogCount;
	}
	
	public String getContactCount() {
		return contactCount;
	}
	
	public String getAppCount() {
		return appCount;
	}
	
	public void setSMSCount(String smsCount) {
		this.smsCount = smsCount;
	}
	
	public void setCalllogCount(String calllogCount) {
		this.calllogCount = calllogCount;
	}
	
	public void setContactCount(String contactCount) {
		this.contactCount = contactCount;
	}
	
	public void setAppCount(String appCount) {
		this.appCount = appCount;
	}
	
	public static class Mycomparator implements Serializable,Comparator<Object> {

		private static final long serialVersionUID = 9054013609609145524L;

		@Override
		public int compare(Object o1, Object o2) {
			FileReadFinishMessage fs = (FileReadFinishMessage) o1;
			FileReadFinishMessage fss = (FileReadFinishMessage) o2;
			
			if (o1 == null) {
				return o2 == null ? 0 : 1;
			}
			else if (o2 == null) {
				return -1;
			}
			else {
				long t1 = Long.parseLong(fs.time);
				long t2 = Long.parseLong(fss.time);
				if (t1 < t2) {
					return 1;
				}
				else if (t1 > t2) {
					return -1;
				}
				else {
					return 0;
				}
			}

		}
	}	
}
