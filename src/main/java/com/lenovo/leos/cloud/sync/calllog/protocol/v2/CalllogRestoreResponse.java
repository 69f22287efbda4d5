/*
 * Parses a restore reply: the constructor reads the body into JSON and makes an empty list,
 * getAllCalllog fills that list from the data array, and the getters read counts and the result
 * code from the root. Counts read 0 and the result -1 when their keys are missing.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应体
 * 数据格式:<br>
{<br>
	"result":1,<br>
	"error": "",<br>
	"add_num": 30,<br>
	"update_num": 3,<br>
	"local_number":100,<br>
	"data":[{calllog object},...]<br>
}<br>
"result": 结果代码<br>
"error": 错误信息<br>
 *
 */
public class CalllogRestoreResponse implements Protocol {
	
	JSONObject root = null;
	private List<Calllog> calllogList;
	
	public CalllogRestoreResponse(String bodyString) throws JSONException {
		root = new JSONObject(bodyString);
		calllogList = instanceCalllog();
	}
	
	/**
	 * Empty until getAllCalllog runs; both return the same list object.
	 */
	public List<Calllog> getCalllogList(){
		return calllogList;
	}

	private List<Calllog> instanceCalllog() {
		if (calllogList == null) {
			calllogList = new ArrayList<Calllog>();
		}
		return calllogList;
	}
	
	public int getResult(){
		return null != root && root.has(KEY_RESULT)? root.optInt(KEY_RESULT): -1;
	}
	
	public String getError(){
		return null == root ? null: root.optString(KEY_ERROR);
	}
	
	public int getAddNum(){
		return root.optInt(KEY_ADD_NUM);
	}
	public int getUpdateNum(){
		return root.optInt(KEY_UPDATE_NUM);
	}
	public int getLocalNumber(){
		return root.optInt(LOCAL_NUMBER);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

	/**
	 * Each call appends again to the same list, so calling it twice lists every record twice; a
	 * missing data array adds nothing.
	 */
	public List<Calllog> getAllCalllog() {
		try {
			JSONArray array = getDataArray();
			int len = array == null ? 0 : array.length();
			for(int i = 0; i < len; ++i) {
				JSONObject object = array.getJSONObject(i);
				Calllog log = new Calllog();
				// Only these six fields are read; a missing number becomes "" and a missing date
				// 0.
				log.number = object.optString(KEY_NUMBER);
				log.date = object.optLong(KEY_DATE);
				log.type = object.optInt(KEY_TYPE);
				log.duration = object.optLong(KEY_DURATION);
				log.isNew = object.optInt(KEY_NEW);
				log.isRead = object.optInt(KEY_IS_READ);
				calllogList.add(log);
			}
		} catch (JSONException e) {
			// An element that is not an object ends the loop, keeping the records already added.
			e.printStackTrace();
		}
		return calllogList;
	}

	private JSONArray getDataArray() throws JSONException {
		return root.optJSONArray(KEY_DATA);
	}
}
