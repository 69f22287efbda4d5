/*
 * Builds the JSON body of a calendar event backup request: a root object whose "data" array holds
 * one entry per queued operation. addEvent and modifyEvent turn an Event, with its attendees and
 * reminders, into an entry through toJson and tag it "add" or "update", and an update also carries
 * the server id "sid". deleteEvent queues only "sid" and "delete". Entries keep call order, and
 * null arguments queue nothing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件备份请求协议
 * 
 */
public class MainEventBackupRequest extends BaseCalendarProtocol{

	/**
	 * Both are built once by the constructor, which stores data in root under "data", so each
	 * later data.put shows up in the body that getProtocolRoot returns.
	 */
	JSONObject root = null;
	JSONArray data = null;
	
	public MainEventBackupRequest()throws JSONException{
		
		root = new JSONObject();
		data = new JSONArray();
		
		root.put("data", data);
	}
	
	public void addEvent (Event event) throws JSONException{
		if(event != null)
			data.put(toJson(event, "add"));
	}

	/**
	 * Builds one entry from the event's fields, attendees and reminders and stamps it with op;
	 * modifyEvent adds "sid" after this returns.
	 */
	private JSONObject toJson(Event event, String op) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", event.get_id());
		json.put("title", event.getTitle());
		json.put("location", event.getEventLocation());
		json.put("start", event.getDtStart());
		json.put("end", event.getDtEnd());
		json.put("desc", event.getDescription());
		json.put("duration",event.getDuration());
		json.put("has_attendee_data",event.getHasAttendeeData());
		json.put("access_level",event.getAccessLevel());
		json.put("availability",event.getAvailability());
		// A null timezone is sent as "Asia/Shanghai", so "tz" is never null in the request.
		String eventTimezone = event.getEventTimezone();
		if(eventTimezone == null)
			eventTimezone = "Asia/Shanghai";
		json.put("tz",eventTimezone);
		json.put("all_day",event.getAllDay());
		
		//参与者为空时也写入空数组
		List<Attendee> attendees = event.getAttendees();
		JSONArray attendeeArray = new JSONArray(); 
		if(attendees != null && !attendees.isEmpty()){
			for(Attendee attendee:attendees)
				attendeeArray.put(toJsonAttendee(attendee));
		}
		json.put("attendee", attendeeArray);
		
		// A null recurrence rule is sent as an empty string, so the key is not dropped from the
		// entry.
		json.put("rrule",event.getrRule()!= null?event.getrRule():"");
		
		//提醒项为空时也写入空数组
		List<Reminder> reminders = event.getReminders();
		JSONArray reminderArray = new JSONArray();
		if(reminders != null && !reminders.isEmpty()){
			for(Reminder reminder:reminders)
				reminderArray.put(toJsonReminder(reminder));
		}	
		json.put("alert_ahead", reminderArray);
		json.put("calendar",event.getCalendarId());
		json.put("op", op);
		return json;
	}

	private JSONObject toJsonReminder(Reminder reminder) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", reminder.get_id());
		json.put("minutes", reminder.getMinute());
		json.put("method",reminder.getMethod());
		return json;
	}

	private JSONObject toJsonAttendee(Attendee attendee) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", attendee.get_id());
		json.put("name", attendee.getAttendeeName());
		json.put("email", attendee.getAttendeeEmail());
		json.put("status",attendee.getAttendeeStatus());
		json.put("relationship", attendee.getAttendeeRelationship());
		json.put("type",attendee.getAttendeeType());
		return json;
	}

	/**
	 * 修改事件 
	 * @param sid
	 * @param event
	 * @throws JSONException 
	 */
	public void modifyEvent (Long sid,Event event) throws JSONException{
		// An update needs both the event and its server id; if either is null, nothing is queued.
		if(event != null && sid != null && event != null){
			JSONObject json = toJson(event, "update");
			json.put("sid", sid);
			data.put(json);
		}
	}
	
	/**
	 * 删除云端指定事件 
	 * @param sid
	 * @throws JSONException 
	 */
	public void deleteEvent(Long sid) throws JSONException{
		// A delete entry carries only the server id and op, with no event fields.
		if(sid != null){
			JSONObject json = new JSONObject();
			json.put("sid",sid);
			json.put("op", "delete");
			data.put(json);
		}

	}
	
	
	/**
	 * 返回请求包里的请求条目个数
	 * @return
	 */
	public int getBackupReqSize(){
		// Counts queued entries of all three ops; for example, two adds and one delete give 3.
		return data.length();
	}
	
	/**
	 * 获取请求对象的根节点 
	 */
	@Override
	protected Object getProtocolRoot() {
		return root;
	}
	
	
}
