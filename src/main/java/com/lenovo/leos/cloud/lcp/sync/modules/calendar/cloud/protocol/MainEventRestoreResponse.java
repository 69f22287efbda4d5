/*
 * Parses a restore response string into a JSON root and turns its "data" entries back into Event
 * objects. tranverseResponse converts each entry with convertJson2Event and passes it to an
 * EventRestoreVisitor, stopping at the first false return. convertJson2Event reads the keys that
 * MainEventBackupRequest writes and rebuilds attendee and reminder lists through Attendee.parse
 * and Reminder.parse. It is package-visible so SubEventRestoreResponse can reuse it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainEventRestoreResponse extends BaseCalendarProtocol{
	JSONObject root = null;
	public MainEventRestoreResponse(String jsonResp) throws JSONException{
		root = new JSONObject(jsonResp);
	}
	
	/**
	 * 获取服务器返回结果，
	 * 服务器没有返回该字段时返回2
	 * @return
	 */
	public int getResult(){
		return root.optInt("result", 2);
	}
	
	/**
	 * 遍历该响应中的还原事件列表 
	 * @param visitor
	 */
	public void tranverseResponse(EventRestoreVisitor visitor){
		JSONArray data = root.optJSONArray("data");
		if(data != null){
			int len = data.length();
			for(int i = 0; i < len; ++i){
				JSONObject json = data.optJSONObject(i);
				Event event = convertJson2Event(json);
				if(visitor.onVisit(event) != true)
					break;
			}
		}
	}

	/**
	 * Returns null for a null entry; otherwise missing number keys read as 0 and missing string
	 * keys read as empty strings, because the opt getters supply those defaults.
	 */
	static Event convertJson2Event(JSONObject json) {
		Event event = null;
		if(json != null){
			event = new Event();
			event.set_id(json.optLong("cid"));
			event.setSid(json.optLong("sid"));
			event.setTitle(json.optString("title"));
			event.setEventLocation(json.optString("location"));
			event.setDescription(json.optString("desc"));
			// A missing or zero "end" leaves the end unset, so an entry like {"end":0} keeps
			// whatever end the new Event started with.
			Long dtend = json.optLong("end");
			if(dtend!=0)
			event.setDtEnd(dtend);
			event.setDtStart(json.optLong("start"));
			event.setDuration(json.optString("duration"));
			event.setHasAttendeeData(json.optInt("has_attendee_data"));
			event.setAccessLevel(json.optInt("access_level"));
			event.setAvailability(json.optInt("availability"));
			event.setEventTimezone(json.optString("tz"));
			event.setAllDay(json.optInt("all_day"));
			event.setAttendees(convertAttendessList(json.optJSONArray("attendee")));
			event.setrRule(json.optString("rrule"));
			event.setReminders(convertReminderList(json.optJSONArray("alert_ahead")));
			event.setCalendarId(json.optLong("calendar"));
		}
		return event;
	}

	/**
	 * Always returns a list, empty when the array is absent; entries that are not JSON objects are
	 * skipped.
	 */
	private static List<Attendee> convertAttendessList(JSONArray json) {
		List<Attendee> allAttendees = new ArrayList<Attendee>();
		if(json != null){
			for(int i = 0;i < json.length();i ++){
				JSONObject j = json.optJSONObject(i);
				if(j != null){
					Attendee attendee = Attendee.parse(j);
					allAttendees.add(attendee);
				}

			}
		}
		return allAttendees;
	}

	/**
	 * Returns an empty list when the array is absent.
	 */
	private static List<Reminder> convertReminderList(JSONArray json) {
		List<Reminder> allReminders = new ArrayList<Reminder>();
		if(json != null){
			for(int i = 0;i < json.length();i ++){
				JSONObject j = json.optJSONObject(i);
				Reminder reminder = Reminder.parse(j);
				allReminders.add(reminder);
			}
		}
		return allReminders;
	}
	
	public interface EventRestoreVisitor{
		public boolean onVisit(Event event);
	}

	
	/**
	 * 获取根节点 
	 */
	@Override
	protected Object getProtocolRoot() {
		return root;
	}

}
