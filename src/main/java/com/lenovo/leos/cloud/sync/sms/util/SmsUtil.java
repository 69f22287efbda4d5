/*
 * Static helpers for the SMS sync screens: count local messages through the SMS DAO, fetch the
 * cloud message count over HTTP, load the block list and normalize phone numbers. The cloud count
 * comes back as a string, and any failure yields "" rather than an exception. formatPhone and
 * isBlackListContainsPhone work as a pair: an address is normalized before it is looked up in the
 * list that queryBlackList returns.
 */
package com.lenovo.leos.cloud.sync.sms.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.serivce.BlackListService;
import com.lenovo.leos.cloud.sync.sms.serivce.BlackListSmsService;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class SmsUtil {

	public static String doQueryLocalSmsNumber(Context context) {
		return doQueryLocalSmsNumber(context, null);
	}

	/**
	 * The "data" string is returned only when a ticket exists, the status is 200 and the JSON
	 * "result" equals "1". Every other path, including exceptions from the network or from JSON
	 * parsing, ends at the empty string.
	 */
	public static String doQueryCloudSmsNumber(Context context) {
		try {
			String lpsust = Utility.getServiceTicket(context,
					"sms.cloud.sync.example", false);
			// The ticket value is not passed on in this method; a null ticket just skips the
			// request.
			if (lpsust != null) {
				String url = "pcs/v3/total";
				HttpURIMaker hu = Utility.getSmsURIMaker(context, url);
				HttpResponse httpResp = BaseNetWorker.doGetResponse(context, hu);
				StatusLine line = httpResp.getStatusLine();
				if (line.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResp.getEntity();
					// The body is read through getUngzippedContent before parsing, so a compressed
					// response still reaches the JSON parser as text.
					InputStream in = AndroidHttpClient.getUngzippedContent(httpEntity);
					String respJson = StreamUtil.read(in);
					JSONObject jsonObject = new JSONObject(respJson);
					String result = jsonObject.getString("result");
					if (result != null && result.equals("1")) {
						return jsonObject.getString("data");
					} else {
						Log.d("ContactUtil", "返回结果错误,result:" + result);
					}
				}
			}
		} catch (Exception e) {
			Log.d("SmsUtil", "返回结果错误", e);
		}
		return "";
	}
	
	public static String getSmsUserTicket(Context context){
		return Utility.getServiceTicket(context, "sms.cloud.sync.example", false);
	}

	/**
	 * The list goes straight to the DAO; the one-argument overload passes null here.
	 */
	public static String doQueryLocalSmsNumber(Context context,
			List<String> blackList) {
		SmsDao dao = new SmsDaoImpl();
		return dao.doQueryLocalSmsNumber(context, blackList);
	}

	/**
	 * Returns null when the query throws, so callers must accept null; isBlackListContainsPhone
	 * treats null as an empty list.
	 */
	public static List<String> queryBlackList(Context context) {
		BlackListService blackListService = new BlackListSmsService(context);
		List<String> blackList = null;
		try {
			blackList = blackListService.query().getAllData();
		} catch (Exception e) {
			Log.d("SmsUtil", "查询黑名单出错", e);
		}
		return blackList;
	}

	/**
	 * Null or empty input is returned unchanged. Example: "+86 138-0013-8000" loses the "+86"
	 * prefix, then every non-digit, giving "13800138000". Only a leading "+86" is stripped, so
	 * "+44 20" becomes "4420".
	 */
	public static String formatPhone(String basePhone) {
		String address = basePhone;
		if (!TextUtils.isEmpty(basePhone)) {
			String tempAddress = basePhone;
			if (basePhone.startsWith("+86")) {
				tempAddress = basePhone.substring(3);
			}
			tempAddress = tempAddress.replaceAll("[^\\d]", "");
			address = tempAddress;
		}
		return address;
	}

	public static boolean isBlackListContainsPhone(List<String> blackList,
			String address) {
		if (null != blackList && !blackList.isEmpty()) {
			// contains compares exact strings, so list entries match only if they are already in
			// formatPhone's digits-only form.
			return blackList.contains(SmsUtil.formatPhone(address));
		}
		return false;
	}

	private SmsUtil() {
	}

}
