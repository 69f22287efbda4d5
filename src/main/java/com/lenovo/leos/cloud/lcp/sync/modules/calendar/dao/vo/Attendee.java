package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import org.json.JSONObject;

/**
 * One attendee of an event (the Attendees table of the calendar provider).
 */
public class Attendee {
	private Long _id;
	private String attendeeName;
	private String attendeeEmail;
	private int attendeeStatus;
	private int attendeeRelationship;
	private int attendeeType;

	/**
	 * Reads the protocol form: cid, name, email, status, relationship, type.
	 */
	public static Attendee parse(JSONObject json) {
		if (json == null) {
			return null;
		}
		Attendee attendee = new Attendee();
		attendee._id = json.optLong("cid");
		attendee.attendeeName = json.optString("name");
		attendee.attendeeEmail = json.optString("email");
		attendee.attendeeStatus = json.optInt("status");
		attendee.attendeeRelationship = json.optInt("relationship");
		attendee.attendeeType = json.optInt("type");
		return attendee;
	}

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public String getAttendeeName() {
		return attendeeName;
	}

	public void setAttendeeName(String attendeeName) {
		this.attendeeName = attendeeName;
	}

	public String getAttendeeEmail() {
		return attendeeEmail;
	}

	public void setAttendeeEmail(String attendeeEmail) {
		this.attendeeEmail = attendeeEmail;
	}

	public int getAttendeeStatus() {
		return attendeeStatus;
	}

	public void setAttendeeStatus(int attendeeStatus) {
		this.attendeeStatus = attendeeStatus;
	}

	public int getAttendeeRelationship() {
		return attendeeRelationship;
	}

	public void setAttendeeRelationship(int attendeeRelationship) {
		this.attendeeRelationship = attendeeRelationship;
	}

	public int getAttendeeType() {
		return attendeeType;
	}

	public void setAttendeeType(int attendeeType) {
		this.attendeeType = attendeeType;
	}
}
