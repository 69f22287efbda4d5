/*
 * Builds the JSON body of a checksum request: a device id, an optional merge flag, and a list of
 * group, contact or portrait entries chosen by the factory used. Each factory creates its list up
 * front so the body carries the key even with no entries, and the add methods append to that same
 * list through lazy getters. toString returns this body, which the inherited toBytes then encodes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumRequest extends ContactProtocol {
	/**
	 * Kept apart from the inherited root; toString, and so toBytes, serialize only this object.
	 */
	JSONObject requestBody = new JSONObject();
	
	/**
	 * Sets only device_id; with a null deviceId, JSONObject.put removes the key instead of storing
	 * a null.
	 */
	public ContactChecksumRequest(String deviceId){
		setDeviceId(deviceId);
	}
	private ContactChecksumRequest(String deviceId, boolean isMerge){
		setDeviceId(deviceId);
		setMergeFlag(isMerge);
	}
	
	public static ContactChecksumRequest newGroupChecksumRequest(String deviceId){
		ContactChecksumRequest request = new ContactChecksumRequest(deviceId);
		request.initGroupArray();
		return request;
	}
	
	/**
	 * Only contact requests carry mc, always true here; with no contacts added the body holds
	 * device_id, mc true and an empty ct array.
	 */
	public static ContactChecksumRequest newContactChecksumRequest(String deviceId){
		ContactChecksumRequest request = new ContactChecksumRequest(deviceId, true);
		request.initContactArray();
		return request;
	}
	
	public static ContactChecksumRequest newPortraitChecksumRequest(String deviceId){
		ContactChecksumRequest request = new ContactChecksumRequest(deviceId);
		request.initPortaitArray();
		return request;
	}
	
	public void setMergeFlag(boolean isMerge){
		try {
			requestBody.put(KEY_MERGER_CONTACT, isMerge);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setDeviceId(String deviceId) {
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: addGroup(5, "120", "Family") appends {"cid":5,"sid":120,"n":"Family"}, while
	 * addGroup(5, "abc", "Family") appends {"cid":5,"n":"Family"}.
	 */
	public void addGroup(int cid, String sid, String title){
		try{
			JSONArray groups = getGroupArray();
			JSONObject g = new JSONObject();
			g.put(ContactProtocol.KEY_CID, cid);
			// The sid is written as a long only when it is non-null and all digits; otherwise the
			// entry has just cid and n, as with addGroup(cid, title).
			if(sid != null && TextUtils.isDigitsOnly(sid)) {
				long serverId = Long.valueOf(sid);
				g.put(ContactProtocol.KEY_SID, serverId);
			}
			g.put(ContactProtocol.KEY_TITLE, title);
			groups.put(g);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public void addGroup(int cid, String title){
		addGroup(cid, null, title);
	}
	
	/**
	 * No digit check here, and any Exception is caught: a non-numeric sid makes Long.valueOf throw
	 * before contacts.put, so that contact is left out and only a stack trace is printed. The
	 * alger argument is stored under the adler key.
	 */
	public void addContact(int cid, String sid, String alger, String crc){
		try{
			JSONArray contacts = getContactArray();
			JSONObject c = new JSONObject();
			c.put(ContactProtocol.KEY_CID, cid);
			if(sid != null){
			   c.put(ContactProtocol.KEY_SID, Long.valueOf(sid));
			}
			
			c.put(ContactProtocol.KEY_CRC, crc);
			c.put(ContactProtocol.KEY_ADLER, alger);
			contacts.put(c);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}
	
	private JSONArray initGroupArray(){
		JSONArray groupArray = null;
		try {
			groupArray = getGroupArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return groupArray;
	}
	
	/**
	 * Creates and stores cg on first use; later calls find the stored array, so every addGroup
	 * appends to the one list in the body.
	 */
	private JSONArray getGroupArray() throws JSONException{
		JSONArray groups = requestBody.optJSONArray(KEY_GROUP);
		if(groups == null){
			groups = new JSONArray();
			requestBody.put(KEY_GROUP, groups);
		}
		return groups;
	}
	
	private void initContactArray(){
		try {
			getContactArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private JSONArray getContactArray() throws JSONException{
		JSONArray contacts = requestBody.optJSONArray(KEY_CONTACT);
		if(contacts == null){
			contacts = new JSONArray();
			requestBody.put(KEY_CONTACT, contacts);
		}
		return contacts;
	}
	
	/**
	 * The sid is parsed first and only JSONException is caught, so a null or non-numeric sid
	 * throws NumberFormatException to the caller and nothing is added.
	 */
	public void addPortrait(String sid, int length){
		try {
			long serverId = Long.valueOf(sid);
			JSONArray portraits = getPortraitArray();
			JSONObject p = new JSONObject();
			p.put(KEY_SID, serverId);
			p.put(KEY_PORTRAIT_LENGTH, length);
			portraits.put(p);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initPortaitArray(){
		try {
			getPortraitArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private JSONArray getPortraitArray() throws JSONException{
		JSONArray portraits = requestBody.optJSONArray(KEY_PORTRAIT);
		if(portraits == null){
			portraits = new JSONArray();
			requestBody.put(KEY_PORTRAIT, portraits);
		}
		return portraits;
	}
}
