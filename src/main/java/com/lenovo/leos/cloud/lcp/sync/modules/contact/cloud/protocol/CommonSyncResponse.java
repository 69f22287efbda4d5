/*
 * Parses a reply body into its own JSON object and reads the common result, version and error
 * fields, returning -1 when result or version is missing so a missing field is not taken for 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSyncResponse extends ContactProtocol{

	protected JSONObject root = null;
	
	public CommonSyncResponse(String bodyString) throws JSONException{
		root = new JSONObject(bodyString);
	}
	
	@Override
	public int getResult(){
		if(root != null && root.has(KEY_RESULT)){
			return root.optInt(KEY_RESULT);
		}
		return -1;
	}
	
	public long getVersion(){
		if(root != null && root.has(KEY_VERSION)){
			return root.optLong(KEY_VERSION);
		}
		return -1;
	}
	
	public String getError(){
		return root == null ? null : root.optString(ContactProtocol.KEY_ERROR);
	}
	
	public void traverseContact(Visitor visitor){
	}
}
