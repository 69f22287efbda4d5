/*
 * Parses a restore response and walks its "data" array. Each entry is converted with
 * MainEventRestoreResponse.convertJson2Event and the Event is passed to an EventRestoreVisitor
 * until the visitor returns false. getResult gives 2 when "result" is absent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubEventRestoreResponse extends BaseCalendarProtocol{
	JSONObject root = null;
	public SubEventRestoreResponse(String jsonResp) throws JSONException{
		root = new JSONObject(jsonResp);
	}
	
	public int getResult(){
		return root.optInt("result", 2);
	}
	
	public void tranverseResponse(MainEventRestoreResponse.EventRestoreVisitor visitor){
		JSONArray data = root.optJSONArray("data");
		if(data != null){
			int len = data.length();
			for(int i = 0; i < len; ++i){
				JSONObject json = data.optJSONObject(i);
				// Using the shared converter keeps this entry format the same as the main restore
				// response.
				Event event = MainEventRestoreResponse.convertJson2Event(json);
				if(visitor.onVisit(event) != true)
					break;
			}
		}
	}

	
	@Override
	protected Object getProtocolRoot() {
		return root;
	}

}
