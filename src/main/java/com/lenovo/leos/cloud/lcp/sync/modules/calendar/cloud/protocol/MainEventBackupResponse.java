/*
 * Parses a backup response string into a JSON root and reads it back. getResult gives the "result"
 * code. tranverseResponse walks the "data" array and hands each entry's cid, sid and op to a
 * visitor until the visitor returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventBackupResponse extends BaseCalendarProtocol{
	JSONObject root = null;
	public MainEventBackupResponse(String jsonResp) throws JSONException{
		root = new JSONObject(jsonResp);
	}
	
	/**
	 * 获取服务器备份事件返回结果，
	 * 服务器没有返回该字段时返回2
	 * @return
	 */
	public int getResult(){
		return root.optInt("result", 2);
	}
	
	/**
	 * 遍历该响应中的备份事件列表 
	 * @param visitor
	 */
	public void tranverseResponse(EventBackupVisitor visitor){
		JSONArray data = root.optJSONArray("data");
		if(data != null){
			int len = data.length();
			for(int i = 0; i < len; ++i){
				JSONObject json = data.optJSONObject(i);
				// optLong yields 0 when a key is missing, so cid and sid are never null here.
				Long cid = json.optLong("cid");
				Long sid = json.optLong("sid");
				String op = json.optString("op");
				if(visitor.onVisit(cid, sid, op) != true)
					break;
			}
		}
	}
	 
	public interface EventBackupVisitor{
		public boolean onVisit(Long cid,Long sid,String op);
	}

	
	/**
	 * 获取根节点 
	 */
	@Override
	protected Object getProtocolRoot() {
		return root;
	}

}
