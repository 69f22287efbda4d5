/*
 * Builds the JSON body of a call-log backup request and turns it into UTF-8 bytes. The constructor
 * stores device id and pid, and addCalllog appends one object per record to a data array made on
 * first use. The put methods add counts, time and category at the root. hasBackupData tells
 * whether any record was added, and toBytes serializes whatever the body holds at that moment.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话记录备份请求
 * 数据格式:<br>
{<br>
"device_id":"",<br>
"pid":"",<br>
"data":[{calllog object},{calllog object},{calllog object},...]<br>
}
 *
 */
public class CalllogBackupRequest implements Protocol {

	JSONObject requestBody = new JSONObject();
	
	/**
	 * A failed put is printed and swallowed, so construction does not fail on it.
	 */
	public CalllogBackupRequest(String device_id, String pid) {
		
		try {
			requestBody.put(KEY_DEVICE_ID, device_id);
			requestBody.put(KEY_PID, pid);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The data key exists only after the first addCalllog call creates it.
	 */
	public boolean hasBackupData() {
		return null != requestBody.opt(KEY_DATA);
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
			// Falls back to the platform default charset if UTF-8 is not supported.
			bytes = val.getBytes();
		}
		
		return bytes;
	}
	
	public void addCalllog(Calllog calllog){
		
		try {
			JSONArray array = getDataArray();
			JSONObject object = new JSONObject();
			// client_id is taken from _id, not from clientId; null fields such as number or date
			// are left out, since putting null removes a key.
			object.put(Protocol.KEY_CLIENT_ID, calllog._id);
			object.put(Protocol.KEY_NUMBER, calllog.number);
			object.put(Protocol.KEY_DATE, calllog.date);
			object.put(Protocol.KEY_CACHED_NAME, calllog.cachedName);
			object.put(Protocol.KEY_CACHED_NUMBER_LABEL, calllog.cachedNumberLabel);
			object.put(Protocol.KEY_CACHED_NUMBER_TYPE, calllog.cachedNumberType);
			object.put(Protocol.KEY_CONTENT_TYPE, calllog.contentType);
			object.put(Protocol.KEY_DEFAULT_SORT_ORDER, calllog.defaultSortOrder);
			object.put(Protocol.KEY_DURATION, calllog.duration);
			object.put(Protocol.KEY_IS_READ, calllog.isRead);
			object.put(Protocol.KEY_NEW, calllog.isNew);
			object.put(Protocol.KEY_TYPE, calllog.type);
			array.put(object);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private JSONArray getDataArray() throws JSONException{
		
		JSONArray array = requestBody.optJSONArray(Protocol.KEY_DATA);
		if(null == array) {
			array =  new JSONArray();
			requestBody.put(Protocol.KEY_DATA, array);
		}
		return array;
	}

	/**
	 * Unlike addCalllog, these root setters pass JSONException on to the caller.
	 */
	public void putLocalTotalNumber(int totalNumber) throws JSONException {

		requestBody.put(LOCAL_NUMBER, totalNumber);
	}

	public void putTimeToJSONroot(long operationTime) throws JSONException {
		
		requestBody.put(LOCAL_TIME, operationTime);
	}

	public void putCatogaryToJSONroot(String string) throws JSONException {
		
		requestBody.put(LOCAL_CATOGARY, string);
	}
}
