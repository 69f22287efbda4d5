/*
 * Parses a photo checksum reply into seven optional arrays read from root. They cover server-side
 * and client-side added, changed and deleted portraits, plus two "exist" lists. Raw arrays are
 * handed out as they are. The server-deleted, client-diff, client-add and server-diff sets are
 * also offered as string lists, built on first request and cached in fields. isPhotoChanged tells
 * whether the reply holds any entries at all.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoChecksumResponse extends ContactProtocol {

	private JSONArray sAdd, sDiff, sDel, cDiff, cAdd, cexist, exist;
	private List<String> cAddList;
	private List<String> cDiffList, sDiffList;
	private List<String> sDelList;

	/**
	 * Any array key absent from the reply leaves its field null; a body that is not a JSON object
	 * throws JSONException from here.
	 */
	public PhotoChecksumResponse(String jsonResponse) throws JSONException {
			root = new JSONObject(jsonResponse);
			/** server added portrait JSONArray */
			sAdd = root.optJSONArray("s_add");
			/** server diff portrait JSONArray */
			sDiff = root.optJSONArray("s_diff");
			/** server deleted portrait JSONArray */
			sDel = root.optJSONArray("s_del");
			/** client diff portrait JSONArray */
			cDiff = root.optJSONArray("c_diff");
			/** client added portrait JSONArray */
			cAdd = root.optJSONArray("c_add");
			
			exist = root.optJSONArray("exist");
			cexist = root.optJSONArray("cexist");
	}
	
	public JSONArray getPortraitSAdd() {
		return sAdd;
	}
	
	public JSONArray getPortraitSDiff() {
		return sDiff;
	}
	
	public List<String> getPortraitSDel() {
		if (sDelList == null) {
			sDelList = buildList(sDel);
		}
		return sDelList;
	}
	
	public List<String> getPortraitCDiff() {
		if (cDiffList == null) {
			cDiffList = buildList(cDiff);
		}
		return cDiffList;
	}
	
	public JSONArray getPortraitExist() {
		return exist;
	}
	
	public JSONArray getPortraitCExist() {
		return cexist;
	}
	
	/**
	 * Unlike getPortraitSDiff, this yields only each entry's "csid"; for example s_diff
	 * [{"csid":"7","x":1}] gives ["7"].
	 */
	public List<String> getPortraitSDiffList() {
		if (sDiffList == null) {
			sDiffList = buildJsonObjectList(sDiff);
		}
		return sDiffList;
	}
	
	private List<String> buildJsonObjectList(JSONArray array) {

		List<String> resultList = new ArrayList<String>();
		if (array == null || array.length() == 0) {
			return resultList;
		}

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			String res = item.optString("csid");
			resultList.add(res);
		}
		return resultList;

	}
	
	public List<String> getPortraitCAdd() {
		if (cAddList == null) {
			cAddList = buildList(cAdd);
		}

		return cAddList;
	}
	
	/**
	 * optString turns each element into text, so numbers come back in their string form; null or
	 * empty arrays give an empty list, never null.
	 */
	private List<String> buildList(JSONArray array) {

		List<String> resultList = new ArrayList<String>();
		if (array == null || array.length() == 0) {
			return resultList;
		}

		for (int i = 0; i < array.length(); i++) {
			String res = array.optString(i);
			resultList.add(res);
		}
		return resultList;

	}
	

	@Override
	public String toString() {
		return root == null? "": root.toString();
	}
	
	/**
	 * True as soon as any of the seven arrays has at least one element; null and empty arrays both
	 * count as no change.
	 */
	public boolean isPhotoChanged() {
		if(hasEntries(sAdd) || hasEntries(sDiff) || hasEntries(sDel) || hasEntries(cDiff)
				|| hasEntries(cAdd) || hasEntries(exist) || hasEntries(cexist)) {
			return true;
		}
		return false;
	}

	private static boolean hasEntries(JSONArray array) {
		return array != null && array.length() > 0;
	}

}
