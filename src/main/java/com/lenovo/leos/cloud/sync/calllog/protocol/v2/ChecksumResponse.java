/*
 * Parses a checksum reply and walks its three lists of month-and-phone entries: records only on
 * the server, only on the device, and on both with differing checksums. The has methods test for a
 * non-empty list, and the get methods return the raw array or null. The traverse methods pass each
 * valid entry to a Visitor, together with the share of the list reached so far.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据格式:<br>
 * {<br>
 * "result":1,<br>
 * "error": "", <br>
 * "s_add":[{month, phone}, {month, phone}, ...], <br>
 * "c_add":[{month, phone}, {month, phone}, ...], <br>
 * "diff": [{month, phone}, {month, phone}, ...], <br>
 * }<br>
 * "result": 结果代码<br>
 * "error": 错误信息<br>
 * "s_add": //服务器有而本地没有的联系人<br>
 * "c_add": //本地有而服务器没有的联系人<br>
 * "diff": //服务器和本地都有但是校验和不一致的联系人<br>
 * 每一项中 "month" 为月份, "phone" 为电话号码数组<br>
 * 
 */
public class ChecksumResponse implements Protocol {

	/**
	 * Receives one month and its phone numbers per valid entry, with progress above 0 and at most
	 * 1.
	 */
	public interface Visitor {

		public void onVisit(float progress, String month, String... phones);
	}

	JSONObject root = null;

	public ChecksumResponse(String bodyString) throws JSONException {
		root = new JSONObject(bodyString);
	}

	public int getResult() {
		return null != root && root.has(KEY_RESULT) ? root.optInt(KEY_RESULT)
				: -1;
	}

	public String getError() {
		return null == root ? null : root.optString(KEY_ERROR);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

	public boolean hasSAdd() {

		JSONArray jArray = root.optJSONArray(KEY_S_ADD);
		return null != jArray && jArray.length() > 0;
	}

	public boolean hasCAdd() {

		JSONArray jArray = root.optJSONArray(KEY_C_ADD);
		return null != jArray && jArray.length() > 0;
	}

	public boolean hasDiff() {

		JSONArray jArray = root.optJSONArray(KEY_DIFF);
		return null != jArray && jArray.length() > 0;
	}

	public void traverseContactSAdd(Visitor visitor) {
		JSONArray array = root.optJSONArray(KEY_S_ADD);
		traverse(array, visitor);
	}

	public void traverseContactDiff(Visitor visitor) {
		JSONArray array = root.optJSONArray(KEY_DIFF);
		traverse(array, visitor);
	}

	public void traverseContactCAdd(Visitor visitor) {
		JSONArray array = root.optJSONArray(KEY_C_ADD);
		traverse(array, visitor);
	}
	
	public JSONArray getSAdd() {
		return root.optJSONArray(KEY_S_ADD);		
	}

	public JSONArray getCAdd() {
		return root.optJSONArray(KEY_C_ADD);
	}

	public JSONArray getDiff() {
		return root.optJSONArray(KEY_DIFF);
	}

	// 遍历 {month, phone} 数组, 对每个有效的月份回调 visitor 并给出进度
	private void traverse(JSONArray array, Visitor visitor) {

		if (null == array) {
			return;
		}

		int len = array.length();
		for (int i = 0; i < len; ++i) {
			JSONObject itm = array.optJSONObject(i);
			if(null != itm) {
				String month = itm.optString(KEY_MONTH);
				JSONArray phones = itm.optJSONArray(KEY_PHONE);
				// Entries with no month or no phones are skipped but still counted in len, so with
				// four entries and only the last valid, the visitor is called once, with progress
				// 1.0.
				if(TextUtils.isEmpty(month) || null == phones || phones.length() == 0) {
					continue;
				}
				
				String[] phoneList = new String[phones.length()];
				for (int j = 0; j < phoneList.length; j++) {
					// A missing element becomes an empty string.
					String phoneNum = phones.optString(j);
					phoneList[j] = phoneNum;
				}
				
				// Progress is position over total: index 0 of 4 entries gives 0.25.
				float progress = 1.f * (i + 1) / len;
				visitor.onVisit(progress, month, phoneList);
			}
		}
	}
}
