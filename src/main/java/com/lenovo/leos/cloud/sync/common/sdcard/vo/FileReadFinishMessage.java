/*
 * Holds what was read about one set of backup files: a last-modified time kept as a decimal
 * string, plus a file name and an item count, both strings, for each of the SMS, call log, app and
 * contact modules. FileVisitor hands a finished list of these to a callback in one call, and
 * Mycomparator sorts such a list by parsing each time as a long.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.vo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class FileReadFinishMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Gets the whole list at once; the shown code puts no rule on what the returned boolean means.
	 */
	public interface FileVisitor{
		public boolean onfinish(List<FileReadFinishMessage> list); 
	}
	/** 按照时间降序排列 */
	public static class Mycomparator implements Comparator<Object>,Serializable{

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Object o1, Object o2) {
			// Starts at 1, so a null o1 sorts after o2 whatever o2 is, even when o2 is also null.
			int b = 1;
			// The casts run before the null checks; casting null is allowed, but any argument that
			// is not a FileReadFinishMessage throws ClassCastException.
			FileReadFinishMessage f1 = (FileReadFinishMessage) o1;
			FileReadFinishMessage f2 = (FileReadFinishMessage) o2;
			if (o1 != null) {
				if (o2 == null) {
					// A non-null message sorts before a null one.
					b = -1;
				} else if (Long.parseLong(f1.getTime()) > Long.parseLong(f2.getTime())) {
					// Times "200" and "100" give -1, so the 200 entry comes first. A time that is
					// null or not a decimal long makes parseLong throw NumberFormatException.
					b = -1;
				} else if (Long.parseLong(f1.getTime()) == Long.parseLong(f2.getTime())) {
					b = 0;
				} else {
					b = 1;
				}
			}
			return b;
		}
		
	}
	/**
	 * Starts as "0" so the comparator can parse it, but the constructor replaces it, and passing
	 * null there makes later comparisons throw.
	 */
	public String time = "0"; //文件的最后修改时间
	public String smsFileName ; //短信文件名
	public String calllogFileName;//通话日志文件名
	public String appFileName;// 应用文件名
	public String contactFileName;//联系人文件名
	public String smsCount;//短信条数
	public String contactCount;// 联系人条数
	public String calllogCount;// 通话日志条数
	public String appCount;// 应用条数
	
	public FileReadFinishMessage(String time){
		this.time = time;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getSmsFileName() {
		return smsFileName;
	}
	public void setSmsFileName(String sMSFileName) {
		smsFileName = sMSFileName;
	}
	public String getCalllogFileName() {
		return calllogFileName;
	}
	public void setCalllogFileName(String calllogFileName) {
		this.calllogFileName = calllogFileName;
	}


	public String getAppFileName() {
		return appFileName;
	}
	public void setAppFileName(String appFileName) {
		this.appFileName = appFileName;
	}
	public String getContactFileName() {
		return contactFileName;
	}
	public void setContactFileName(String contactFileName) {
		this.contactFileName = contactFileName;
	}
	
	public String getSmsCount() {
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
	public void setSmsCount(String smsCount) {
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
	
	
}
