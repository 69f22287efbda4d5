/*
 * Assembles the contact sync checksum request in this class's own root object, which has three
 * sections created only on first use. "ct" is an object holding "same", "diff" and "delete" id
 * arrays plus an "add" array of new local contacts. "ct_cg" is an array of group memberships, and
 * "pt" is an array of portraits with their sizes. List and single-id variants append to the same
 * arrays, so they can be mixed in any order. On a JSON error the trace is printed or the message
 * logged, and the request is left partly filled rather than failing the call.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncChecksumRequest extends ContactProtocol {

	private static final String TAG = "SyncChecksumRequest";
	/**
	 * Declared here, so this object, and not a root inherited from ContactProtocol, is what
	 * toString returns.
	 */
	JSONObject root = new JSONObject();
	/** client(local)'s contact list(client contact) */
	JSONObject ct;
	JSONArray ctCg;
	/** client(local)'s portrait list(client portrait) */
	JSONArray pt;

	/**
	 * Puts the new object into root immediately, so keys added to ct later show up without another
	 * put.
	 */
	public void checkInitContactReq() {
		try {
			if (ct == null) {
				ct = new JSONObject();
				root.put("ct", ct);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void checkInitContactGroupReq() {
		try {
			if (ctCg == null) {
				ctCg = new JSONArray();
				root.put("ct_cg", ctCg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void checkInitPortraitReq() {
		try {
			if (pt == null) {
				pt = new JSONArray();
				root.put("pt", pt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addContactLocalNoChangeSID(List<Long> sids) {
		try {
			this.checkInitContactReq();
			// Reuses an existing "same" array so repeated calls accumulate; for example, calling
			// with [1,2] and then with 3 leaves ct.same as [1,2,3].
			JSONArray SameLocalSID = ct.optJSONArray("same");
			if (SameLocalSID == null) {
				SameLocalSID = new JSONArray();
				ct.put("same", SameLocalSID);
			}
			for (Long sid : sids) {
				SameLocalSID.put(sid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addContactLocalNoChangeSID(Long sid) {
		try {
			this.checkInitContactReq();
			JSONArray SameLocalSID = ct.optJSONArray("same");
			if (SameLocalSID == null) {
				SameLocalSID = new JSONArray();
				ct.put("same", SameLocalSID);
			}
			SameLocalSID.put(sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends an object with "cid", "crc" and "adler" keys; the checksum argument is stored under
	 * "adler".
	 */
	public void addContactLocalAdd(Integer cid, String crc, String checksum) {
		try {
			this.checkInitContactReq();
			JSONArray addLocalSID = ct.optJSONArray("add");
			if (addLocalSID == null) {
				addLocalSID = new JSONArray();
				ct.put("add", addLocalSID);
			}
			JSONObject jsonAdd = new JSONObject();
			jsonAdd.put("cid", cid);
			jsonAdd.put("crc", crc);
			jsonAdd.put("adler", checksum);
			addLocalSID.put(jsonAdd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addContactLocalDiff(List<Long> sids) {
		try {
			this.checkInitContactReq();
			JSONArray diffLocalSID = ct.optJSONArray("diff");
			if (diffLocalSID == null) {
				diffLocalSID = new JSONArray();
				ct.put("diff", diffLocalSID);
			}
			for (Long sid : sids) {
				diffLocalSID.put(sid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addContactLocalDiffSid(Long sid) {
		try {
			this.checkInitContactReq();
			JSONArray diffLocalSID = ct.optJSONArray("diff");
			if (diffLocalSID == null) {
				diffLocalSID = new JSONArray();
				ct.put("diff", diffLocalSID);
			}
			diffLocalSID.put(sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addContactLocalDelete(List<Long> sids) {
		try {
			this.checkInitContactReq();
			JSONArray deleteLocalSID = ct.optJSONArray("delete");
			if (deleteLocalSID == null) {
				deleteLocalSID = new JSONArray();
				ct.put("delete", deleteLocalSID);
			}
			for (Long sid : sids) {
				deleteLocalSID.put(sid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addContactLocalDeleteSid(Long sid) {
		try {
			this.checkInitContactReq();
			JSONArray deleteLocalSID = ct.optJSONArray("delete");
			if (deleteLocalSID == null) {
				deleteLocalSID = new JSONArray();
				ct.put("delete", deleteLocalSID);
			}
			deleteLocalSID.put(sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads back the ids queued under "delete" in insertion order; calling it also attaches an
	 * empty "ct" object to root when none existed.
	 */
	public List<Long> getContactLocalDeleteSid() {
		
		List<Long> deletedSids = new ArrayList<Long>();
		
		this.checkInitContactReq();
		JSONArray deleteLocalSID = ct.optJSONArray("delete");
		if (deleteLocalSID != null) {
			for (int i = 0; i < deleteLocalSID.length(); i++) {
				deletedSids.add(deleteLocalSID.optLong(i));
			}
		}		
		return deletedSids;
	}

	public void addGroupLocalDelete(List<Long> sids) throws JSONException {
		this.checkInitContactGroupReq();
	}

	public void addGroupLocalExist(Integer cid, String sid, String title) {
		this.checkInitContactGroupReq();
	}

	/**
	 * Each call appends one {"sid","len"} object; nothing stops the same sid from being listed
	 * twice.
	 */
	public void addPortrait(String sid, int photoSize) {
		try {
			this.checkInitPortraitReq();
			JSONObject json = new JSONObject();
			json.put("sid", sid);
			json.put("len", photoSize);
			pt.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites any earlier version; a null version removes the key, as org.json's put does with
	 * a null value.
	 */
	public void setVersion(Long version) {
		try {
			root.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return root.toString();
	}

	/**
	 * Each map entry becomes {"sid": key, "cg": [values]} in the map's iteration order; for
	 * example {"9":["a","b"]} appends {"sid":"9","cg":["a","b"]} to ct_cg. A JSON error logs its
	 * message and skips the remaining entries, keeping those already appended.
	 */
	public void addGroupByAllGroupsMap(Map<String, List<String>> allContactGroupReq) {
		this.checkInitContactGroupReq();
		try {
			Set<Map.Entry<String, List<String>>> entrySet = allContactGroupReq
					.entrySet();
			for (Map.Entry<String, List<String>> entry : entrySet) {
				JSONObject json = new JSONObject();
				json.put("sid", entry.getKey());
				JSONArray itemCg = new JSONArray(entry.getValue()); 
				json.put("cg", itemCg);
				ctCg.put(json);
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
	}

}
