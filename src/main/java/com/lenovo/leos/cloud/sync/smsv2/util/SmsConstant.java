/*
 * Holds paging and cache sizes and the SMS backup range selectors: three time spans in
 * milliseconds, plus 0 for all and -1 for keyword. The 28-day span is 2,419,200,000 ms, past the
 * int limit, hence its L suffix; the week spans fit in int.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

public class SmsConstant {

    public final static int OFFSET_INCREASE = 200;

    /**
     * 短信缓存最大值
     */
    public final static int SMS_LIST_CACHE_LIMIT = 2000;

    /** 备份最近两个星期的短信*/
    public static final long SMS_CHOOSE_MODE_TWO_WEEK= 14 * 24 * 60*60*1000;
    /** 备份最近一个月的短信*/
    public static final long SMS_CHOOSE_MODE_ONE_MONTH = 4 * 7 * 24 * 60 *60*1000L;
    /** 备份最近一周的短信*/
    public static final long SMS_CHOOSE_MODE_ONE_WEEK = 1000*60*60*24*7;
    /**全部备份短信*/
    public static final long SMS_CHOOSE_MODE_ALL = 0 ;
    /** 选关键子备份短信*/
    public static final long SMS_CHOOSE_MODE_KEYWORD = -1;//不是时间，仅作为区别而定义

}
