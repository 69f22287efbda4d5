/*
 * Turns a contact restore reply into Contact objects and hands them to a visitor one by one, in
 * array order. Each Bundle holds the Contact under ct plus its zero-based index and the array
 * length, so a caller can report progress; traversal ends early when the visitor returns false.
 * root is inherited from CommonSyncResponse.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人主体恢复项
 * 	{
 *		"result": "0",
 *		"ct": [{
 *			"sid": "1",
 *			"st" : false,
 *	        "cg": ["11","21"],
 *			"fs": [
 *			{
 *			"type": "online",
 *			"im": "lenovo",
 *			"protocol": "lenovo",
 *			"dt": "work"
 *			},
 *			{
 *			"type": "online",
 *			"im": "sina",
 *			"protocol": "sina",
 *			"dt": "other"
 *			}
 *			],
 *			"op":"n"
 *			}
 *			]
 *
 *	}
 *
 *
 */
public class ContactRestoreResponse extends CommonSyncResponse {
	/**
	 * Bundle keys for the zero-based index and the entry count; for three contacts cur runs 0, 1,
	 * 2 while total stays 3.
	 */
	public static final String KEY_CURRENT= "cur";
	public static final String KEY_TOTAL= "total";

	public ContactRestoreResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	@Override
	public void traverseContact(ContactProtocol.Visitor visitor){
		JSONArray contacts = root.optJSONArray("ct");
		if(contacts == null){
			return;
		}

		int len = contacts.length();
		for(int i=0;i<len;i++){
			JSONObject jsoncontact = contacts.optJSONObject(i);
			Contact c = buildContactObject(jsoncontact);
			Bundle b = new Bundle();
			b.putSerializable("ct", c);
			b.putInt(KEY_CURRENT, i);
			b.putInt(KEY_TOTAL, len);
			if(!visitor.onVisit(b)){
				return;
			}
		}
	}

	private Contact buildContactObject(JSONObject jsoncontact) {
		String sid = jsoncontact.optString("sid");
		// A missing st key reads as false and so becomes starred 0.
		boolean stared = jsoncontact.optBoolean("st");
		JSONArray fields = jsoncontact.optJSONArray("fs");
		JSONArray groups=jsoncontact.optJSONArray("cg");
		String op = jsoncontact.optString("op");
		Contact c = new Contact();
		c.sourceid = sid;
		c.starred = stared? 1:0;
		c.op = op;
		// Ordinary fields are added before group fields, so the fields list keeps that order.
		buildContactFields(c, fields);
		buildContactGroupFields(c,groups);
		return c;
	}

	private void buildContactFields(Contact c,JSONArray jsonFields){
		if(jsonFields == null){
			return;
		}
		int length = jsonFields.length();
		for(int i=0;i<length;i++){
			JSONObject jsonfield = jsonFields.optJSONObject(i);
			Field field = Field.newInstance(jsonfield);
			// Field.newInstance returns null for an entry it cannot map; that entry is logged and
			// dropped instead of failing the whole contact.
			if(field != null){
				c.fields.add(field);
			}else{
				Log.d("ContactRestoreResponse","Unknown server field:" + jsonfield);
			}
		}
	}

	private void buildContactGroupFields(Contact c,JSONArray jsonGroups){
		if(jsonGroups!=null){
			int length=jsonGroups.length();
			for(int i=0;i<length;i++){
				// Each group id becomes its own GROUP field, e.g. cg ["11","21"] gives two fields
				// with values 11 and 21.
				Field f=Field.newInstance("GROUP");
				f.value=jsonGroups.optString(i);
				c.fields.add(f);
			}
		}


	}
}
