/*
 * Builds the JSON body of a checksum request that summarizes messages by month and phone number.
 * The root data array holds one holder per month, each with its own data array of per-phone
 * entries. Each entry carries a count, a sum of message times and, optionally, the times of locked
 * messages. addMonthData appends a ready-made entry, while addSms2Request folds one message into
 * the entry for its month and formatted phone, creating holder and entry when absent. A separate
 * phonelist array collects numbers, and toBytes sends the whole body as UTF-8.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest implements Protocol {

	JSONObject requestBody = new JSONObject();
	
	public ChecksumRequest(String device_id, String pid) {
		
		try {
			requestBody.put(KEY_DEVICE_ID, device_id);
			requestBody.put(KEY_PID, pid);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addType(String type) {
		
		try {
			requestBody.put(KEY_TYPE, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString(){
		return requestBody.toString();
	}
	
	@Override
	public byte[] toBytes() {
		
		String val = toString();
		
		byte[] bytes = null;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = val.getBytes();
		}
		
		return bytes;
	}

	/**
	 * 添加短信月份数据到校验请求中
	 * 
	 * 月份数据格式:<br>
	 *            {<br>
	 * 			"month":"200508"<br>
	 *            "data":[{contact object},{contact object},{contact object}]<br>
	 *            }
	 */
	public void addMonthData(String month, String phone, int nums, long timesum, List<Long> locked) {

		try {
			
			JSONObject monthDataHolder = getMonthDataHolder(month);
			
			JSONObject itemData = new JSONObject();
			itemData.put(KEY_PHONE, phone); // 电话号码
			itemData.put(KEY_NUMS, nums); // 该月份内与该电话号码相关的短信数量
			itemData.put(KEY_TIMESUM, timesum); // 该月份内与该电话号码相关的短信时间的和
			
			// The locked key is left out when the list is null or empty.
			if(null != locked && locked.size() > 0) {
				JSONArray lockeds = new JSONArray();
				for (Long l : locked) {
					lockeds.put(l);
				}
				itemData.put(KEY_LOCKED, lockeds); // 凭证数组
			}
			// Holders built by getMonthDataHolder carry a data array, which this append relies on.
			JSONArray itemDatas = monthDataHolder.optJSONArray(KEY_DATA);
			// Appends without checking for an existing entry for this phone, unlike
			// addSms2Request, which merges into it.
			itemDatas.put(itemData);
			
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	public void addSms2Request(Sms sms) {
		if (null != sms ) {
			String smsPhone = SmsUtil.formatPhone(sms.getAddress()); 
			long smsDate = sms.getDate();//时间
			// The month key is the four-digit year followed by the two-digit month, in the default
			// time zone, matching the holders' month strings.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
			String month = format.format(smsDate);//月份
			try {
				JSONObject monthDataHolder = getMonthDataHolder(month);
				JSONArray monthData = monthDataHolder.optJSONArray(KEY_DATA);
				boolean isSuccessAdd = false;
				for (int i = 0; i < monthData.length(); i++) {
					JSONObject monthContactData = monthData.optJSONObject(i);
					String requestPhone = monthContactData.optString(KEY_PHONE);
					if (smsPhone.equals(requestPhone)) {
						findAndAddSms2Request(monthContactData, smsDate, smsPhone, sms.getLocked());
						isSuccessAdd = true;
						break;
					}
				}
				
				// 如果没有电话号码匹配上，则新建该电话号码的数据并放入月份数据中
				if (!isSuccessAdd) {
					JSONObject monthContactData = new JSONObject();
					// The fresh entry is filled before it is added, so it enters the array with
					// phone, count and sum already set.
					findAndAddSms2Request(monthContactData, smsDate, smsPhone, sms.getLocked());
					monthData.put(monthContactData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void findAndAddSms2Request(JSONObject monthContactData, long smsDate, String smsPhone, int locked) throws JSONException {

		if (null == monthContactData) {
			monthContactData = new JSONObject();
		}
		
		String requestPhone = monthContactData.optString(KEY_PHONE);
		// An empty phone marks an entry just created by the caller.
		if (TextUtils.isEmpty(requestPhone)) { // 如果出现以前没有添加过该号码的情况
			requestPhone = smsPhone;
			monthContactData.put(KEY_PHONE, requestPhone);
		}
		
		// 数量加一
		int requestNums = monthContactData.optInt(KEY_NUMS) + 1;
		// optInt gives 0 when the key is absent, so a new entry starts at 1.
		monthContactData.put(KEY_NUMS, requestNums);
		
		// 时间累加
		long requestTimesum = monthContactData.optLong(KEY_TIMESUM) + smsDate;
		// Times add as longs: an entry with timesum 300 taking a message at 50 ends at 350.
		monthContactData.put(KEY_TIMESUM, requestTimesum);
		
		// Only a locked value of 1 is recorded; the put stores a newly made array and re-stores an
		// existing one.
		if(locked == 1) {
			// 记录锁定短信的时间
			JSONArray requestLocked = monthContactData.optJSONArray(KEY_LOCKED);
			if(null == requestLocked){
				requestLocked = new JSONArray();
			}
			requestLocked.put(smsDate);
			monthContactData.put(KEY_LOCKED, requestLocked);
		}
	}
	
	/**
	 * Returns the first holder whose month equals the key; otherwise it appends a new one with an
	 * empty data array, so every call yields a holder that is part of the request.
	 */
	public JSONObject getMonthDataHolder(String month) throws JSONException {
		JSONArray items = getDataArray();
		int size = items.length();
		JSONObject item = null;
		for (int i = 0; i < size; i++) {
			item = items.getJSONObject(i);
			String m = item.optString(KEY_MONTH);
			if (null != m && m.equals(month)) {
				return item;
			}
		}

		item = new JSONObject();
		item.put(KEY_MONTH, month);
		item.put(KEY_DATA, new JSONArray());
		items.put(item);

		return item;
	}

	public JSONArray getDataArray() throws JSONException {
		JSONArray array = requestBody.optJSONArray(Protocol.KEY_DATA);
		if (null == array) {
			array = new JSONArray();
			requestBody.put(Protocol.KEY_DATA, array);
		}
		return array;
	}

	/**
	 * Numbers are appended as given, with no check for repeats.
	 */
	public void addPhoneList(String tmpPhone) {
		JSONArray array;
		try {
			array = getPhoneDataArray();
			array.put(tmpPhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取抓取图片使用的电话号码列表
	 */
	private JSONArray getPhoneDataArray() throws JSONException {
		JSONArray array = requestBody.optJSONArray(Protocol.KEY_PHONELIST);
		if (null == array) {
			array = new JSONArray();
			requestBody.put(Protocol.KEY_PHONELIST, array);
		}
		return array;
	}

}
