/*
 * Static helpers for the call log screens: account service ticket, device id, user name, date
 * formatting, and counting call log entries in the cloud and on the device. The cloud count gates
 * on a ticket, then reads a total from a GET request and returns its "data" field only when
 * "result" is "1". The local count queries the system call log provider, optionally skipping
 * numbers on a block list. Both counts return an empty string rather than throwing on any failure.
 */
package com.lenovo.leos.cloud.sync.calllog.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class CalllogUtil  {
	
	
	/**
	 * 获取服务令牌
	 */
	public static String getServiceTicket(Context context,boolean createST) {
		String st = PsAuthenServiceL.getStData(context, "sms.cloud.lps.lenovo.com", createST);
		// With no ticket, an asynchronous fetch is started with a listener that does nothing, the
		// caller blocks for two seconds and one retry follows; the result may still be null, and
		// an interrupt only cuts the wait short.
		if (st == null) {
			//pdp未登录，需要回调通知状态 
			PsAuthenServiceL.getStData(context, "sms.cloud.lps.lenovo.com", new PsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean isSuccess, String lpsust) {
				}
			}, false);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			st = PsAuthenServiceL.getStData(context, "sms.cloud.lps.lenovo.com", createST);
		}
		return st;
	}

	/**
	 * 获取设备id
	 */
	public static String getDeviceId(Context context) {
		String did = PsDeviceInfo.getDeviceId(context);
		
		if (did == null) {
			// "-1" stands in when the device id is unavailable.
			did = "-1";
		}
		return did;
	}

	/**
	 * 获取用户名称
	 */
	public static String getAccountName(Context context) {
		return PsAuthenServiceL.getUserName(context);
	}

	/**
	 * 获取String格式时间
	 */
	public static String getStringDate(long ldate) {
		String returnDate = "";
		// Zero or negative times give ""; otherwise the date is formatted in the default time
		// zone, without a time of day.
		if (ldate > 0) {
			Date dt = new Date(ldate);
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
			returnDate = date.format(dt);
		}
		return returnDate;
	}
	
	/**
	 * 查询云的
	 */
	public static String doQueryCloudCalllogNumber(Context context) {
		try {		
		    String lpsust = Utility.getServiceTicket(context, "sms.cloud.lps.lenovo.com", false);
			// The ticket only decides whether the request is made; the request itself is built by
			// the URI maker.
			if (lpsust != null) {
				String url = "callhistory/api/total";
				HttpURIMaker maker = Utility.getCalllogURIMaker(context, url);
				HttpResponse response = BaseNetWorker.doGetResponse(context, maker);
				StatusLine statusLine = response.getStatusLine();
				// Non-200 status, a result other than "1", a missing JSON key and network errors
				// all fall through to "".
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					String content = StreamUtil.read(AndroidHttpClient.getUngzippedContent(response.getEntity()));
					JSONObject json = new JSONObject(content);
					String result = json.getString("result");	
						if(result != null && result.equals("1")){
							return json.getString("data");
						}else{
							Log.e("CallogUtil", "返回结果错误,result:" + result);					
						}
					}
				}
			  } catch (Exception e) {
				e.printStackTrace();
		     }
		return "";
	}	
	
	/**
	 * 查询本地通话记录数目
	 */
	public static String doQueryLocalCalllogNumber(Context context) {
		return doQueryLocalCalllogNumber(context,null);
	}
	
	private static Cursor queryCalllogs(ContentResolver resolver){
		// Column order matters: index 4 is NUMBER, which the block-list count reads.
		String[] projection = new String[]{
				CallLog.Calls._ID,
				CallLog.Calls.TYPE,
				CallLog.Calls.DATE,
				CallLog.Calls.DURATION,
				CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.CACHED_NUMBER_LABEL,
				CallLog.Calls.CACHED_NUMBER_TYPE,
				CallLog.Calls.NEW,
		};
		
		// Keeps types strictly between 0 and 4, that is 1, 2 and 3; no sort order is requested.
		String selection = CallLog.Calls.TYPE + " < ? and "
				+ CallLog.Calls.TYPE + " > ? ";
		String[] selectionArgs = new String[] { "4", "0" };
		
		return resolver.query(
				CallLog.Calls.CONTENT_URI, 
				projection, 
				selection,
				selectionArgs,
				null);
	}
	
	
	/**
	 * A null or empty block list returns the cursor's row count directly; otherwise each row's
	 * number is checked, so 10 rows with 3 blocked give "7". A null cursor or an exception yields
	 * "", and the cursor is always closed.
	 */
	public static String doQueryLocalCalllogNumber(Context context,List<String> blackList) {
		String number = "";
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = queryCalllogs(resolver);
			if(cursor == null) return number;
			
			if(blackList == null || blackList.isEmpty()){
				number =  String.valueOf(cursor.getCount());
			}else{
				int actualCount = 0;
				while(cursor.moveToNext()){
					String phoneNumber = cursor.getString(4); 
					if(SmsUtil.isBlackListContainsPhone(blackList,phoneNumber))continue;
					actualCount += 1;
				}
				number = actualCount +"";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return number;
	}
	
	
}
