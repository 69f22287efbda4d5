/*
 * Wraps one JSONObject that is both built and read as contact export content. The add methods
 * append group entries under "cg" and contact entries under "ct", toString serializes the object,
 * and the String constructor parses such text back. traverseGroups and traverseContacts replay
 * those arrays to a Visitor one Bundle at a time and stop when the visitor returns false. Root
 * keys for total, time and category sit beside the arrays.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactExportResult extends ContactProtocol {

	private static final long serialVersionUID = -4694600122848726703L;

	public ContactExportResult() {
		super();
		resultBody = new JSONObject();
	}
	
	/**
	 * Malformed content becomes an unchecked IllegalStateException, so callers need no
	 * JSONException handling.
	 */
	public ContactExportResult(String content) {
		super();
		try {
			resultBody = new JSONObject(content);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	/**
	 * Each group entry yields a Bundle holding only its "n" title, the key that addOp writes.
	 */
	public void traverseGroups(Visitor visitor) {
		JSONArray groups = resultBody.optJSONArray("cg");
		if (groups != null) {
			final int len = groups.length();
			for (int i = 0; i < len; i++) {
				final String title = groups.optJSONObject(i).optString("n");
				Bundle b = new Bundle();
				b.putString("n", title);
				if (!visitor.onVisit(b)) {
					break;
				}
			}
		}
	}

	public void traverseContacts(Visitor visitor) {
		JSONArray contacts = resultBody.optJSONArray("ct");
		// optInt falls back to 1 when the key is absent or not a number, so a body written without
		// setTotal still reports a total of 1.
		int total = resultBody.optInt(KEY_TOTAL,1);
		if (contacts != null) {
			final int len = contacts.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsoncontact = contacts.optJSONObject(i);
				Contact c = buildContactObject(jsoncontact);
				Bundle b = new Bundle();
				b.putSerializable("ct", c);
				b.putInt(KEY_TOTAL, total);
				if (!visitor.onVisit(b)) {
					break;
				}
			}
		}
	}

	/**
	 * Mirrors buildOperatin: "st" becomes starred 1 or 0, "fs" entries become fields, and each
	 * "cg" name becomes a GROUP field in the same list.
	 */
	private Contact buildContactObject(JSONObject jsoncontact) {
		boolean stared = jsoncontact.optBoolean("st");
		JSONArray fields = jsoncontact.optJSONArray("fs");
		JSONArray groups = jsoncontact.optJSONArray("cg");
		Contact c = new Contact();
		c.starred = stared ? 1 : 0;
		buildContactFields(c, fields);
		buildContactGroupFields(c, groups);

		return c;
	}

	private void buildContactFields(Contact c, JSONArray jsonFields) {
		if (jsonFields != null) {
			final int length = jsonFields.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonfield = jsonFields.optJSONObject(i);
				// Entries that Field.newInstance cannot map come back null; they are logged and
				// dropped, and the loop goes on.
				Field field = Field.newInstance(jsonfield);
				if (field != null) {
					c.fields.add(field);
				} else {
					Log.d("ContactRestoreResponse",
							"Unknown server field:" + jsonfield);
				}
			}
		}
	}

	private void buildContactGroupFields(Contact c, JSONArray jsonGroups) {
		if (jsonGroups != null) {
			final int length = jsonGroups.length();
			for (int i = 0; i < length; i++) {
				Field f = Field.newInstance("GROUP");
				f.value = jsonGroups.optString(i);
				c.fields.add(f);
			}
		}
	}

	public void addGroup(Group group) {
		addOp(null, group.title, "add");
	}

	/**
	 * The entry is appended only after all its keys are set, so a JSONException leaves no
	 * half-built group; the error is printed and swallowed. addGroup passes a null sid, so its
	 * entries carry no sid key.
	 */
	private void addOp(Long sid, String title, String operatin) {
		try {
			JSONArray groups = getGroupArray();
			JSONObject g = new JSONObject();
			if (sid != null) {
				g.put("sid", sid);
			}
			g.put("n", title);
			g.put("op", operatin);
			groups.put(g);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates and attaches the array on first use, so later calls append to the same array inside
	 * the body.
	 */
	private JSONArray getGroupArray() throws JSONException {
		JSONArray groups = resultBody.optJSONArray("cg");
		if (groups == null) {
			groups = new JSONArray();
			resultBody.put("cg", groups);
		}
		return groups;
	}

	public void addContact(boolean starred, List<Field> fields, List<Group> groups) {
		try {
			buildOperatin(starred, fields, groups, null, "add");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes "cg" only when at least one group is given, "fs" only when fields is non-null, "sid"
	 * parsed from the string to a number, and "st" always. addContact passes a null sid, so the
	 * contacts it adds carry no sid.
	 */
	private void buildOperatin(boolean starred, List<Field> fields,
			List<Group> groups, String sid, String operation)
			throws JSONException {
		JSONArray contacts = getContactArray();
		JSONObject op = new JSONObject();
		op.put("op", operation);
		if (groups != null && groups.size() > 0) {
			List<String> groupNames = new ArrayList<String>();
			for (Group g : groups) {
				groupNames.add(g.title);
			}
			op.put("cg", new JSONArray(groupNames));
		}
		if (fields != null) {
			op.put("fs", buildFieldArray(fields));
		}
		if (sid != null) {
			op.put("sid", Long.valueOf(sid));
		}
		op.put("st", starred);
		contacts.put(op);
	}

	private JSONArray buildFieldArray(List<Field> fields) throws JSONException {
		JSONArray ret = new JSONArray();
		for (Field field : fields) {
			ret.put(toJSONObj(field));
		}
		return ret;
	}

	/**
	 * The keys t, f and v hold the mimetype, the flag and the value.
	 */
	private JSONObject toJSONObj(Field field) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("t", field.mimetype);
		obj.put("f", field.flag);
		obj.put("v", field.value);
		return obj;
	}

	/**
	 * Creates the array lazily like getGroupArray, but a put failure surfaces as
	 * IllegalArgumentException.
	 */
	private JSONArray getContactArray() {
		JSONArray contacts = resultBody.optJSONArray("ct");
		if (contacts == null) {
			contacts = new JSONArray();
			try {
				resultBody.put("ct", contacts);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return contacts;
	}

	@Override
	public String toString() {
		return resultBody.toString();
	}

	/**
	 * Replaces the whole body, dropping the groups, the contacts and the total, time and category
	 * keys.
	 */
	public void clearData() {
		resultBody = new JSONObject();
	}

	/**
	 * Sets the root total that traverseContacts hands to each visitor.
	 */
	public void setTotal(int total){
		try {
			resultBody.put(KEY_TOTAL, total);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
	
	public void putTimeToJSONroot(long time){
		try {
			resultBody.put(LOCAL_TIME, time);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
	
	public void putCatogaryToJSONroot(String catogary){
		try {
			resultBody.put(LOCAL_CATOGARY, catogary);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	} 
	
	public static final String LOCAL_TIME = "local_time";
	public static final String KEY_TOTAL = "local_number";
	public static final String LOCAL_CATOGARY = "local_catogary";
	/**
	 * Both constructors assign this object, and clearData swaps in an empty one.
	 */
	JSONObject resultBody = null;
}
