/*
 * Writes one module's backup summary as key:value pairs joined by semicolons; for example,
 * moduleName "sms", backupTime 1500 and dataNumber 3 give
 * "local_catogary:sms;local_time:1500;local_number:3".
 */
package com.lenovo.leos.cloud.sync.common.sdcard.vo;

public class SdcardBackupMetaInfo {

	/** 属性定义 */
	public static final String LOCAL_CATOGARY = "local_catogary"; //备份模块类型
	public static final String LOCAL_TIME = "local_time";//备份模块的时间
	public static final String LOCAL_NUMBER = "local_number";//备份模块数据的个数
	public static final String ELEMENT_SEPERATOR = ";";//元素间分隔符
	public static final String VALUE_SEPERATOR = ":"; //key，value分隔符
	
	public String moduleName; //备份模块类型
	public long backupTime;   //备份的时间
	public int dataNumber;    //备份模块中的数据总个数
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(LOCAL_CATOGARY).append(VALUE_SEPERATOR).append(moduleName).append(ELEMENT_SEPERATOR)
		.append(LOCAL_TIME).append(VALUE_SEPERATOR).append(backupTime).append(ELEMENT_SEPERATOR)
		.append(LOCAL_NUMBER).append(VALUE_SEPERATOR).append(dataNumber);
		return sb.toString();
	}
	
	public byte[] toBytes() {
		// String.getBytes() with no argument uses the platform default charset; a null moduleName
		// is written as the text null.
		return this.toString().getBytes();
	}
}
