/*
 * Shared values for SMS choose modes, list paging and the keys of cloud JSON responses.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

/**
 * 短信模块常量。
 */
public final class SmsConstant {
	public final static long SMS_CHOOSE_MODE_ALL = 0L;
	/**
	 * One week in milliseconds: 1000*60*60*24*7 = 604,800,000.
	 */
	public final static long SMS_CHOOSE_MODE_ONE_WEEK = 1000L * 60L * 60L * 24L * 7L;
	public final static long SMS_CHOOSE_MODE_TWO_WEEK = 1000L * 60L * 60L * 24L * 14L;
	/**
	 * The month mode is 28 days: 2,419,200,000 ms.
	 */
	public final static long SMS_CHOOSE_MODE_ONE_MONTH = 1000L * 60L * 60L * 24L * 28L;
	public final static long SMS_CHOOSE_MODE_KEYWORD = -1;
	public final static int SMS_LIST_CACHE_LIMIT = 2000;
	public final static int OFFSET_INCREASE = 200;
	public final static String RESULT = "result";
	public final static String DATA = "data";
	/**
	 * 禁止创建实例。
	 */
	private SmsConstant() {
	}
}
