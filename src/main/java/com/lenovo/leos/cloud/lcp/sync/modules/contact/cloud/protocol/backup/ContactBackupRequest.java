/*
 * Builds the JSON body for a contact backup upload. The constructors stamp device_id and pid, then
 * each add, update or delete call appends one operation to the "ct" array, which getContactArray
 * creates on first use. toString serializes everything queued so far, and clearContactArray lets
 * the same object start a new batch. JSON errors are rethrown as IllegalStateException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBackupRequest extends ContactProtocol {

	JSONObject requestBody = new JSONObject();

	public ContactBackupRequest() {
		super();
	}

	public ContactBackupRequest(String deviceId, String pid) {
		super();
		setDeviceId(deviceId);
		setPid(pid);
	}

	public ContactBackupRequest(String deviceId) {
		// With no pid given, "-1" is used: new ContactBackupRequest("d1") starts as
		// {"device_id":"d1","pid":"-1"}.
		this(deviceId, "-1");
	}

	/**
	 * Stays true once "ct" exists, even after clearContactArray leaves it empty; queryBackupSize
	 * counts the queued entries.
	 */
	public boolean hasBackupData() {
		return requestBody.opt("ct") != null;
	}

	public int queryBackupSize() {
		JSONArray ja = requestBody.optJSONArray("ct");
		return ja == null ? 0 : ja.length();
	}

	private void setDeviceId(String deviceId) {
		try {
			requestBody.put("device_id", deviceId);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	private void setPid(String pid) {
		try {
			requestBody.put("pid", pid);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	/**
	 * op : "add" | "update" | "delete"
	 */
	public void addContact(int cid, boolean states, List<Field> fields, List<Long> groupIds) {
		try {
			// An add passes no sid, so its entry carries op, cid, st and the optional cg and fs.
			buildOperatin(cid,states,fields,groupIds,null,"add");
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}		
	}

	/**
	 * A delete entry holds only op and sid, e.g. {"op":"delete","sid":42}.
	 */
	public void delContact(long sid) {
		try {
			JSONArray contacts = getContactArray();
			JSONObject operation = new JSONObject();
			operation.put("op", "delete");
			operation.put("sid", sid);
			contacts.put(operation);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	public void updateContact(int cid, boolean states, List<Field> fields,
			List<Long> groupIds, String sid) {
		try {
			// Long.valueOf parses sid, so it must be numeric; a NumberFormatException is not
			// caught here.
			buildOperatin(cid,states,fields,groupIds,sid,"update");
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}
	
	/**
	 * A null groupIds, fields or sid leaves that key out, while cid and st are always written.
	 */
	private void buildOperatin(int cid, boolean states, List<Field> fields,List<Long> groupIds,String sid, String operation) throws JSONException{
		JSONArray contacts = getContactArray();
		JSONObject op = new JSONObject();
		op.put("op", operation);
		if (groupIds != null)
			op.put("cg", new JSONArray(groupIds));
		if (fields != null)
			op.put("fs", buildFieldArray(fields));
		if (sid != null)
			op.put("sid", Long.valueOf(sid));
		op.put("cid", cid);
		op.put("st", states);
		contacts.put(op);
	}


	private JSONArray buildFieldArray(List<Field> fields) throws JSONException {
		JSONArray ret = new JSONArray();
		for (Field field : fields) {
			ret.put(toJSONObj(field));
		}
		return ret;
	}

	private JSONObject toJSONObj(Field field) throws JSONException {

		JSONObject obj = new JSONObject();
		obj.put("t", field.mimetype);
		obj.put("f", field.flag);
		obj.put("v", field.value);
		return obj;

	}

	/**
	 * The array is stored on first use, so later calls append to the same array.
	 */
	public JSONArray getContactArray() {
		JSONArray contacts = requestBody.optJSONArray("ct");
		if (contacts == null) {
			contacts = new JSONArray();
			try {
				requestBody.put("ct", contacts);
			} catch (JSONException e) {
				throw new IllegalStateException(
						"Unexcepted JSONException occured", e);
			}
		}
		return contacts;
	}

	public void clearContactArray() {
		// Puts in a new array rather than emptying the old one, so an array returned earlier by
		// getContactArray is no longer part of the body.
		JSONArray contacts = new JSONArray();
		try {
			requestBody.put("ct", contacts);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

}
