/*
 * A call-log record held in public fields, with a readable dump for logs, a text key that
 * identifies one call, and a comparator that orders records by phone number. The key and the
 * comparator read only number, date and type, so records that differ in other fields can share a
 * key.
 */
package com.lenovo.leos.cloud.sync.calllog.dao.po;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 数据库操作的映射
 * 表字段描述:
 * id(数据库中的id),number(电话号码),date(通话时间),type(来电,去电,未接),
 * name(名字),is_read(是否已读),new(未接电话的提示通知),duration(通话时长),
 */
public class Calllog {
	public int _id;
	public long clientId;
	public int type;
	public String number;
	/**
	 * Boxed, so it may be null; uid() unboxes it and would then throw NullPointerException.
	 */
	public Long date;
	public int isRead;
	public String cachedName;
	public long duration;
	public int isNew;
	public String defaultSortOrder;
	public String contentType;
	public int cachedNumberType;
	public String cachedNumberLabel;
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("_id:").append(_id);
		sb.append("client_id:").append(clientId).append(',');
		sb.append("type:").append(type).append(",");
		sb.append("number:").append(number).append(',');
		sb.append("date:").append(date).append(',');
		sb.append("is_read:").append(isRead).append(',');
		sb.append("cached_name:").append(cachedName).append(',');
		sb.append("duration:").append(duration).append(',');
		sb.append("is_new:").append(isNew).append(',');
		sb.append("default_sort_rder:").append(defaultSortOrder).append(',');
		sb.append("content_type:").append(contentType).append(',');
		sb.append("cached_number_type:").append(cachedNumberType).append(',');
		sb.append("cached_number_label").append(cachedNumberLabel);
		return sb.toString();
	}

	/**
	 * calllog的唯一标识,由电话号码(去掉空格)、日期(精确到秒)和类型拼接而成
	 */
	public String uid() {
		
		StringBuilder sb = new StringBuilder();
		if (null != number) {
			int len = number.length();
			for (int i = 0; i < len; ++i) {
				char ch = number.charAt(i);
				if(' ' != ch) {
					sb.append(ch);
				}
			}
		}
		// Spaces are dropped and the parts are joined with no separator: number "12 34", date
		// 61500 and type 1 give "1234" + "61" + "1" = "1234611", since integer division cuts off
		// the milliseconds.
		sb.append(date / 1000).append(type);
		return sb.toString();
	}
	
	public static class CalllogComparator implements Comparator<Calllog>,Serializable {
		
		private static final long serialVersionUID = -6581811593564146155L;

		@Override
		public int compare(Calllog lhs, Calllog rhs) {
			
			int result = 0;
			
			// The same reference, including two nulls, is equal; a null record sorts after any
			// other, and a null number counts as the empty string, so it sorts first among
			// non-null records.
			if(lhs == rhs) {
				result = 0;
			} else if(null == rhs) {
				result = -1;
			} else if(null == lhs) {
				result = 1;
			} else {
				String lNumber = null == lhs.number ? "" : lhs.number;
				String rNumber = null == rhs.number ? "" : rhs.number;
				result = lNumber.compareTo(rNumber);
			}
			return result;
		}
		
	}
}
