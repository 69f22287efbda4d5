/*
 * Static helpers for SMS sync: phone number normalising, per-message identity strings and checksum
 * keys, SQL where clauses, the JSON body for paged cloud queries, and the cloud message count.
 * formatPhone feeds getSmsUid, isBlackListContainsPhone and buildSmsAddressWhere, so numbers are
 * compared in one form. getSmsURIRoller supplies the endpoint used by doQuerySmsCloudCount.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信共通工具类。
 * 
 */
public final class SmsUtil {

	/**
	 * 防止实例化。
	 */
	private SmsUtil() {
	}
	
	/**
	 * A non-empty key is replaced by the adler32 and crc32 results of its UTF-8 bytes combined. A
	 * null or empty key is returned unchanged.
	 */
	public static String buildAdlerCrcKey(String strKey) {
		if (!TextUtils.isEmpty(strKey)) {
			byte[] bytes = getBytes(strKey);
			strKey = CrcAdlerUtil.adler32(bytes) + CrcAdlerUtil.crc32(bytes);
		}
		return strKey;
	}

	/**
	 * 构建短信云服务请求的URIRoller.
	 */
	public static URIRoller getSmsURIRoller(Context context, String requestUrl) {
		LcpConfigHub configHub = LcpConfigHub.init(context);
		LenovoId lenovoId = configHub.getLenovoId();
		return new BizURIRoller(LDSUtil.getSmsServer(context), requestUrl, lenovoId, "sms.service.example");
	}

	public static String getSmsUid(Sms sms) {
		String tempAddress = formatPhone(sms.getAddress());

		StringBuilder sb = new StringBuilder();
		sb.append(tempAddress);
		// The date is cut to whole seconds, so 1234567 becomes 1234000 and two copies that differ
		// only in milliseconds get the same identity.
		sb.append(sms.getDate() / 1000L * 1000L);
		sb.append(sms.getBody() == null ? "" : sms.getBody());// 脏数据可能为null
		sb.append(sms.getType());
		return sb.toString();
	}
	
	/**
	 * 电话号码处理，去掉+86，去掉非字母和非数字的字符.
	 * @param basePhone
	 * @return tempAddress
	 */
	public static String formatPhone(String basePhone) {
		if (!TextUtils.isEmpty(basePhone)) {
			String tempAddress = basePhone;
			String otherNum = "+86";
			// Only a leading "+86" is removed; then every character that is not a letter or digit
			// is dropped. For example, "+86 138-0000" becomes "1380000" and "+44 20" becomes
			// "4420".
			if (basePhone.startsWith(otherNum)) {
				tempAddress = basePhone.substring(otherNum.length());
			}
			tempAddress = tempAddress.replaceAll("[^a-zA-Z0-9]", "");
			basePhone = tempAddress;
		}
		return basePhone;
	}

	/**
	 * 黑名单包含该电话号码.
	 * @param smsBlackList 黑名单
	 * @param address 电话号码
	 * @return 是否包含
	 */
	public static boolean isBlackListContainsPhone(List<String> smsBlackList, String address) {
		// Only the address is normalised and the list entries are compared as they are, so the
		// blacklist must already hold formatted numbers.
		return smsBlackList != null && !smsBlackList.isEmpty() && smsBlackList.contains(formatPhone(address));
	}

	public static String buildSmsAddressWhere(List<SmsConversation> smsConversation) {
		StringBuilder sb = new StringBuilder();
		if (smsConversation != null && !smsConversation.isEmpty()) {
			// Each conversation adds three quoted values: the formatted number, "+86" plus it, and
			// the raw address with single quotes doubled. For example, "+86 138" gives
			// '138','+86138','+86 138'. Formatted values hold only letters and digits, so they
			// need no escaping.
			sb.append(" address in ( ");
			for (int i = 0; i < smsConversation.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				SmsConversation convers = smsConversation.get(i);
				String formatAddress = formatPhone(convers.getAddress()); // 这里需要添加格式化
				sb.append("'");
				sb.append(formatAddress);
				sb.append("'"); // 这里发现+86的num，所以这里需要附赠一份
				sb.append(",");
				sb.append("'");
				sb.append("+86" + formatAddress);
				sb.append("'");
				sb.append(",");
				sb.append("'");
				// 原始地址可能含单引号，需转义
				String address = convers.getAddress();
				sb.append(address == null ? null : address.replace("'", "''"));
				sb.append("'");
			}
			sb.append(" ) ");
			return sb.toString();
		}
		// A null or empty list gives "", which the caller must not join to other clauses with
		// "and".
		return "";
	}

	public static String buildSmsConversWhere(List<SmsConversation> smsConversation) {
		StringBuilder sb = new StringBuilder();
		if (smsConversation != null && !smsConversation.isEmpty()) {
			sb.append(" thread_id in ( ");
			for (int i = 0; i < smsConversation.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				SmsConversation convers = smsConversation.get(i);
				sb.append("'");
				// Thread ids are written as quoted strings.
				sb.append(convers.getThreadId());
				sb.append("'");
			}
			sb.append(" ) ");
			return sb.toString();
		}
		return "";
	}

	public static String buildTimeAndKeywordWhere(Long startTime, Long endTime, String keyword) {
		StringBuffer where = new StringBuffer();
		where.append(" 1=1 ");
		// The range applies only when both bounds are non-null and nonzero, and it excludes both
		// ends.
		if (startTime != null && endTime != null && startTime != 0 && endTime != 0) {
			where.append(" and date < ");
			where.append(endTime);
			where.append(" and date > ");
			where.append(startTime);
		}
		if (!TextUtils.isEmpty(keyword)) {
			where.append(" and body like ? escape ? ");
		}
		return where.toString();
	}
	
	public static String buildNearSmsListReq(Long _startTime, Long _endTime, String keyword, int limit, int offset) {
		JSONObject requestBody = new JSONObject();
		try {
			String sortbyImportant = "false";
			// stime and etime are sent only as a pair; a single bound is dropped.
			if (_startTime != null && _endTime != null) {
				requestBody.put("stime", _startTime);
				requestBody.put("etime", _endTime);
			}
			// A null keyword sends no keyword and leaves sortby_important "false". "" also sends
			// no keyword but sets it to "true". Any other value is sent as the keyword.
			// sortby_important is sent as a string, not a JSON boolean.
			if (keyword != null) {
				if ("".equals(keyword)) {
					sortbyImportant = "true";
				} else {
					requestBody.put("keyword", keyword);
				}
			}
			requestBody.put("sortby_important", sortbyImportant);
			requestBody.put("limit", limit);
			requestBody.put("offset", offset);
		} catch (JSONException e) {
			// JSONException is rethrown unchecked, so callers need no catch.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		return requestBody.toString();
	}
	
	/**
	 * 把obj对象转成字节数组
	 * 
	 * @param obj
	 *            被转类型的对象
	 * @return 字节数组
	 */
	public static byte[] getBytes(Object obj) {
		// null gives null; any other object is converted with toString and encoded as UTF-8.
		if (obj == null) {
			return null;
		}

		String s = obj.toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * 获取云端短信总数量.
	 * @param context
	 * @return totalCount。 
	 */
	public static int doQuerySmsCloudCount(Context context) {
		// -1 means the count is unknown. It is returned when result is not "1", and when any
		// exception occurs, including a failed request, malformed JSON or non-numeric data.
		int totalCount = -1;
		HttpRequestMachine requestMachine = new HttpRequestMachine();
		String httpResponse = null;
		try {
			URIRoller uriRoller = SmsUtil.getSmsURIRoller(context, "pcs/v3/total");
			httpResponse = requestMachine.getForText(uriRoller);
			JSONObject json = new JSONObject(httpResponse);
			String result = json.getString(SmsConstant.RESULT);
			if (result != null && result.equals("1")) {
				totalCount = Integer.parseInt(json.getString(SmsConstant.DATA));
			} else {
				LogUtil.e("ContactUtil返回结果错误,result:" + result);
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return totalCount;
	}
}
