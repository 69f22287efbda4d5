/*
 * Parses a contact sync checksum reply and exposes its id lists. Contact operations come from the
 * "ct" object, group operations from "ct_cg", and portrait operations from root's "pt" object,
 * each looked up by an operation key such as "s_add" or "c_diff". The getters that read the reply
 * build a new list on each call and return an empty list when the section or key is absent. The
 * server-diff list can be replaced by the caller, and the sync type is caller-set state that the
 * constructor does not read from the reply.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncChecksumResponse extends ContactProtocol {

	public static final int SYNC_TYPE_FIRST_BACKUP = 1;
	private List<Long> respSDiffIds;
	private JSONObject ct;
	private JSONObject cg;
	private int syncType;

	/**
	 * A missing "ct" or "ct_cg" leaves its field null, which the helpers treat as empty; a body
	 * that is not a JSON object throws.
	 */
	public SyncChecksumResponse(String jsonResponse) throws JSONException {
		root = new JSONObject(jsonResponse);
		ct = root.optJSONObject("ct");
		cg = root.optJSONObject("ct_cg");
	}
	
	/**
	 * Returns 0 when "mcc" is absent or not numeric.
	 */
	public int getMergeCount() {
		return root.optInt("mcc");
	}

	public int getSyncType() {
		return syncType;
	}

	public void setSyncType(int syncType) {
		this.syncType = syncType;
	}

	public List<Long> getContactSDel() {
		return getContactSIDList(ct, "s_del");
	}

	public void setContactSDiff(List<Long> diffIds) {
		respSDiffIds = diffIds;
	}

	/**
	 * A list passed to setContactSDiff, even an empty one, takes precedence over the reply's
	 * "s_diff" array; only null falls back to parsing.
	 */
	public List<Long> getContactSDiff() {
		return respSDiffIds != null ? respSDiffIds : getContactSIDList(ct,
				"s_diff");
	}

	public List<Long> getGroupCDiff() {
		return getContactSIDList(cg, "c_diff");
	}

	public List<Long> getGroupSAdd() {
		return getContactSIDList(cg, "s_add");
	}

	public List<Long> getGroupSDiff() {
		return getContactSIDList(cg, "s_diff");
	}

	public List<Long> getContactCDel() {
		return getContactSIDList(ct, "c_del");
	}
	
	public List<Long> getContactCDiff() {
		return getContactSIDList(ct, "c_diff");
	}

	public List<Long> getContactSAdd() {
		return getContactSIDList(ct, "s_add");
	}

	/**
	 * optLong converts each element, so a numeric string like "12" becomes 12 and anything
	 * unreadable becomes 0.
	 */
	private List<Long> getContactSIDList(JSONObject json, String operation) {
		List<Long> sids = new ArrayList<Long>();
		if (json == null || json.optJSONArray(operation) == null) {
			return sids;
		}
		JSONArray sDels = json.optJSONArray(operation);
		for (int i = 0; i < sDels.length(); i++) {
			sids.add(sDels.optLong(i));
		}
		return sids;
	}

	public List<Integer> getContactCAdd() {
		List<Integer> localAddCids = new ArrayList<Integer>();
		if (ct == null || ct.optJSONArray("c_add") == null)
			return localAddCids;
		JSONArray sDels = ct.optJSONArray("c_add");
		for (int i = 0; i < sDels.length(); i++) {
			localAddCids.add(sDels.optInt(i));
		}
		return localAddCids;
	}

	public List<JSONObject> getContactDup() {

		List<JSONObject> cids = new ArrayList<JSONObject>();
		if (ct == null || ct.optJSONArray("dup") == null) {
			return cids;
		}

		JSONArray dups = ct.optJSONArray("dup");
		for (int i = 0; i < dups.length(); i++) {
			cids.add(dups.optJSONObject(i));
		}
		return cids;
	}

	public List<JSONObject> getGroupDup() {
		return null;
	}

	public List<Long> getGroupSDel() {
		return null;
	}

	public List<JSONObject> getGroupSExist() {
		return null;
	}

	public List<Long> getPortraitCDiff() {
		return getPortraitSidList("c_diff");
	}

	/**
	 * Reads root's "pt" object on every call rather than caching it, so each portrait getter
	 * parses its array again.
	 */
	private List<Long> getPortraitSidList(String operation) {
		List<Long> cDiffSids = new ArrayList<Long>();
		JSONObject jpt = root.optJSONObject("pt");
		if (jpt == null || jpt.optJSONArray(operation) == null) {
			return cDiffSids;
		}
		JSONArray cdiff = jpt.optJSONArray(operation);
		for (int i = 0; i < cdiff.length(); i++) {
			cDiffSids.add(cdiff.optLong(i));
		}
		return cDiffSids;
	}

	public List<Long> getPortraitCAdd() {
		return getPortraitSidList("c_add");
	}

	public List<Long> getPortraitSAdd() {
		return getPortraitSidList("s_add");
	}

	public List<Long> getPortraitSDiff() {
		return getPortraitSidList("s_diff");
	}

	/**
	 * Returns the raw "s_checksum" array, or null when either ct or that key is missing.
	 */
	public JSONArray getSDiffChecksumArray() {
		if (ct == null) {
			return null;
		}
		return ct.optJSONArray("s_checksum");
	}

	@Override
	public String toString() {
		return root == null ? "" : root.toString();
	}
}
