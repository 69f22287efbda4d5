package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

import org.json.JSONObject;

/**
 * One reminder of an event (the Reminders table of the calendar provider): minutes before the
 * start, and the method (alert, e-mail, ...).
 */
public class Reminder {
	private Long _id;
	private int minute;
	private int method;

	/**
	 * Reads the protocol form: cid, minutes, method. Null gives null.
	 */
	public static Reminder parse(JSONObject json) {
		if (json == null) {
			return null;
		}
		Reminder reminder = new Reminder();
		reminder._id = json.optLong("cid");
		reminder.minute = json.optInt("minutes");
		reminder.method = json.optInt("method");
		return reminder;
	}

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}
}
