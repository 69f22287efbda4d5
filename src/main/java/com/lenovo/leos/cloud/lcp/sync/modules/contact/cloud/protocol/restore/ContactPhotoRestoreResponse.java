/*
 * Parses a photo restore reply and hands each pt entry to a visitor as a Contact holding one IMAGE
 * field. getResult reports -1 when the result key is absent, and traversal stops as soon as the
 * visitor returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response:
	{
 		"result":"0",
 		"pt":[{"sid":"1","img":"/9j/44ODAT19PT/4ODFAT4+Pj4TE"}]
	}
 */
public class ContactPhotoRestoreResponse extends ContactProtocol{
	
	JSONObject root = null;
	
	public ContactPhotoRestoreResponse(String bodyString) throws JSONException {
		 root = new JSONObject(bodyString);
	}
	
	@Override
	public int getResult() {
		if(root == null || !root.has("result")){
			return -1;
		}
		return root.optInt("result");
	}
	
	public String getError() {
		return root == null ? null : root.optString("error");
	}
	
	/**
	 * sourceAccount is not read here; each Bundle carries the built Contact under the key ct.
	 */
	public void traversePortraits(String sourceAccount,Visitor visitor){
		JSONArray portraits = root.optJSONArray("pt");
		if(portraits == null){
			return;
		}
		int len = portraits.length();
		
		for(int i=0;i<len;i++){
			JSONObject jsonPortrait = portraits.optJSONObject(i);
			// Missing sid or img keys become empty strings through optString.
			Contact c = buildContact(jsonPortrait.optString("sid"),jsonPortrait.optString("img"));
			Bundle b = new Bundle();
			b.putSerializable("ct", c);
			if(!visitor.onVisit(b)){
				return;
			}
		}
	}
	
	private Contact buildContact(String sid,String imgString) {
		Contact c = new Contact();
		c.sourceid = sid;
		c.fields.add(buildContactField(imgString));
		return c;
	}
	
	private Field buildContactField(String imgString) {
		// The image text is stored unchanged as the field value, without decoding.
		Field f = Field.newInstance("IMAGE");
		f.value = imgString;
		return f;
	}
	
}
