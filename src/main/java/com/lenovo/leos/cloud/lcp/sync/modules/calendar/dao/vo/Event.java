package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import java.util.List;

/**
 * One event (the Events table of the calendar provider) with its reminders and attendees. _id is
 * the phone's id, sid the cloud's. A repeating event has an rRule and a duration instead of an
 * end.
 */
public class Event {
	private Long _id;
	private Long sid;
	private Long calendarId;
	private String title;
	private String eventLocation;
	private String description;
	private Long dtStart;
	private Long dtEnd;
	private String duration;
	private int allDay;
	private String eventTimezone;
	private String rRule;
	private int accessLevel;
	private int availability;
	private int hasAttendeeData;
	private List<Reminder> reminders;
	private List<Attendee> attendees;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Long getSid() {
		return sid;
	}

	public void setSid(Long sid) {
		this.sid = sid;
	}

	public Long getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(Long calendarId) {
		this.calendarId = calendarId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEventLocation() {
		return eventLocation;
	}

	public void setEventLocation(String eventLocation) {
		this.eventLocation = eventLocation;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getDtStart() {
		return dtStart;
	}

	public void setDtStart(Long dtStart) {
		this.dtStart = dtStart;
	}

	public Long getDtEnd() {
		return dtEnd;
	}

	public void setDtEnd(Long dtEnd) {
		this.dtEnd = dtEnd;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getAllDay() {
		return allDay;
	}

	public void setAllDay(int allDay) {
		this.allDay = allDay;
	}

	public String getEventTimezone() {
		return eventTimezone;
	}

	public void setEventTimezone(String eventTimezone) {
		this.eventTimezone = eventTimezone;
	}

	public String getrRule() {
		return rRule;
	}

	public void setrRule(String rRule) {
		this.rRule = rRule;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public int getHasAttendeeData() {
		return hasAttendeeData;
	}

	public void setHasAttendeeData(int hasAttendeeData) {
		this.hasAttendeeData = hasAttendeeData;
	}

	public List<Reminder> getReminders() {
		return reminders;
	}

	public void setReminders(List<Reminder> reminders) {
		this.reminders = reminders;
	}

	public List<Attendee> getAttendees() {
		return attendees;
	}

	public void setAttendees(List<Attendee> attendees) {
		this.attendees = attendees;
	}
}
