/*
 * Holds the meta info of one backup file and writes it as the "key:value;key:value;key:value"
 * string that SDCardBackupUtil.readDataFromFile parses by position.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

public class SdcardBackupMetaInfo {

	public long backupTime;
	public int dataNumber;
	public String moduleName;
	/**
	 * 存放在SD卡中的完整路径
	 */
	public String fileFullPath;

	public static final String VALUE_SEPERATOR = ":";
	public static final String ELEMENT_SEPERATOR = ";";

	public static final String LOCAL_CATOGARY = "local_catogary";
	public static final String LOCAL_TIME = "local_time";
	public static final String LOCAL_NUMBER = "local_number";

	/**
	 * The order is category, time, count, e.g.
	 * "local_catogary:sms;local_time:1400000000000;local_number:12"; fileFullPath is not written.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(LOCAL_CATOGARY).append(VALUE_SEPERATOR).append(moduleName).append(ELEMENT_SEPERATOR);
		sb.append(LOCAL_TIME).append(VALUE_SEPERATOR).append(backupTime).append(ELEMENT_SEPERATOR);
		sb.append(LOCAL_NUMBER).append(VALUE_SEPERATOR).append(dataNumber);
		return sb.toString();
	}

	/**
	 * Uses the UTF-8 bytes of toString.
	 */
	public byte[] toBytes() {
		try {
			return this.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
}
