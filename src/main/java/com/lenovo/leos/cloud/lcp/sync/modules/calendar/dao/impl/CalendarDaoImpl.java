package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import java.util.ArrayList;
import java.util.List;

/**
 * Calendars, events, reminders and attendees in the phone's calendar provider
 * (content://com.android.calendar). Events marked deleted are left out. Calendars are written as
 * their account's sync adapter, which the provider requires for them.
 */
public class CalendarDaoImpl implements CalendarDao {

	/** Account type for calendars kept on the phone only. */
	public static final String LOCAL_ACCOUNT_NAME = "Phone";

	private static final String[] EVENT_COLUMNS = {Events._ID, Events.CALENDAR_ID, Events.TITLE,
			Events.EVENT_LOCATION, Events.DESCRIPTION, Events.DTSTART, Events.DTEND, Events.DURATION,
			Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.RRULE, Events.ACCESS_LEVEL, Events.AVAILABILITY,
			Events.HAS_ATTENDEE_DATA};
	private static final String[] CALENDAR_COLUMNS = {Calendars._ID, Calendars.NAME,
			Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR, Calendars.ACCOUNT_NAME,
			Calendars.ACCOUNT_TYPE, Calendars.OWNER_ACCOUNT, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.VISIBLE,
			Calendars.CALENDAR_TIME_ZONE};
	private static final String NOT_DELETED = Events.DELETED + "=?";

	private final ContentResolver resolver;

	public CalendarDaoImpl(Context context) {
		this.resolver = context.getContentResolver();
	}

	/** The platform level, which decides the provider's tables and columns. */
	@Override
	public int checkBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	public List<Event> queryEvents() {
		return queryEventList(NOT_DELETED, new String[] {"0"});
	}

	@Override
	public List<Event> queryEventsByCalendarId(Long calendarId) {
		return queryEventList(NOT_DELETED + " AND " + Events.CALENDAR_ID + "=?",
				new String[] {"0", String.valueOf(calendarId)});
	}

	@Override
	public Event queryEventById(Long id) {
		List<Event> events = queryEventList(NOT_DELETED + " AND " + Events._ID + "=?",
				new String[] {"0", String.valueOf(id)});
		return events.isEmpty() ? null : events.get(0);
	}

	private List<Event> queryEventList(String selection, String[] args) {
		List<Event> events = new ArrayList<Event>();
		Cursor c = resolver.query(Events.CONTENT_URI, EVENT_COLUMNS, selection, args, Events._ID);
		if (c == null) {
			return events;
		}
		try {
			while (c.moveToNext()) {
				Event e = new Event();
				e.set_id(c.getLong(0));
				e.setCalendarId(c.getLong(1));
				e.setTitle(c.getString(2));
				e.setEventLocation(c.getString(3));
				e.setDescription(c.getString(4));
				e.setDtStart(c.isNull(5) ? null : c.getLong(5));
				e.setDtEnd(c.isNull(6) ? null : c.getLong(6));
				e.setDuration(c.getString(7));
				e.setAllDay(c.getInt(8));
				e.setEventTimezone(c.getString(9));
				e.setrRule(c.getString(10));
				e.setAccessLevel(c.getInt(11));
				e.setAvailability(c.getInt(12));
				e.setHasAttendeeData(c.getInt(13));
				events.add(e);
			}
		} finally {
			c.close();
		}
		for (Event e : events) {
			e.setReminders(queryReminders(e.get_id()));
			e.setAttendees(queryAttendees(e.get_id()));
		}
		return events;
	}

	private List<Reminder> queryReminders(Long eventId) {
		List<Reminder> reminders = new ArrayList<Reminder>();
		Cursor c = resolver.query(Reminders.CONTENT_URI,
				new String[] {Reminders._ID, Reminders.MINUTES, Reminders.METHOD}, Reminders.EVENT_ID + "=?",
				new String[] {String.valueOf(eventId)}, Reminders._ID);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					Reminder r = new Reminder();
					r.set_id(c.getLong(0));
					r.setMinute(c.getInt(1));
					r.setMethod(c.getInt(2));
					reminders.add(r);
				}
			} finally {
				c.close();
			}
		}
		return reminders;
	}

	private List<Attendee> queryAttendees(Long eventId) {
		List<Attendee> attendees = new ArrayList<Attendee>();
		Cursor c = resolver.query(Attendees.CONTENT_URI,
				new String[] {Attendees._ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
						Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE},
				Attendees.EVENT_ID + "=?", new String[] {String.valueOf(eventId)}, Attendees._ID);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					Attendee a = new Attendee();
					a.set_id(c.getLong(0));
					a.setAttendeeName(c.getString(1));
					a.setAttendeeEmail(c.getString(2));
					a.setAttendeeStatus(c.getInt(3));
					a.setAttendeeRelationship(c.getInt(4));
					a.setAttendeeType(c.getInt(5));
					attendees.add(a);
				}
			} finally {
				c.close();
			}
		}
		return attendees;
	}

	@Override
	public Long insertEvent(Event event) throws Exception {
		Uri uri = resolver.insert(Events.CONTENT_URI, toValues(event));
		if (uri == null) {
			throw new IllegalStateException("the calendar provider refused the event");
		}
		Long id = ContentUris.parseId(uri);
		writeChildren(id, event);
		return id;
	}

	@Override
	public void insertEvents(List<Event> events) throws Exception {
		for (Event event : events) {
			insertEvent(event);
		}
	}

	/** Replaces the event's fields, reminders and attendees; answers its id. */
	@Override
	public Long updateEvent(Event event) throws Exception {
		Long id = event.get_id();
		resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), toValues(event), null, null);
		resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", new String[] {String.valueOf(id)});
		resolver.delete(Attendees.CONTENT_URI, Attendees.EVENT_ID + "=?", new String[] {String.valueOf(id)});
		writeChildren(id, event);
		return id;
	}

	@Override
	public void deleteEventById(Long id) {
		resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
	}

	private ContentValues toValues(Event event) {
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, event.getCalendarId());
		v.put(Events.TITLE, event.getTitle());
		v.put(Events.EVENT_LOCATION, event.getEventLocation());
		v.put(Events.DESCRIPTION, event.getDescription());
		v.put(Events.DTSTART, event.getDtStart());
		v.put(Events.DTEND, event.getDtEnd());
		v.put(Events.DURATION, TextUtils.isEmpty(event.getDuration()) ? null : event.getDuration());
		v.put(Events.ALL_DAY, event.getAllDay());
		v.put(Events.EVENT_TIMEZONE, event.getEventTimezone());
		v.put(Events.RRULE, TextUtils.isEmpty(event.getrRule()) ? null : event.getrRule());
		v.put(Events.ACCESS_LEVEL, event.getAccessLevel());
		v.put(Events.AVAILABILITY, event.getAvailability());
		v.put(Events.HAS_ATTENDEE_DATA, event.getHasAttendeeData());
		return v;
	}

	private void writeChildren(Long eventId, Event event) {
		if (event.getReminders() != null) {
			for (Reminder r : event.getReminders()) {
				if (r == null) {
					continue;
				}
				ContentValues v = new ContentValues();
				v.put(Reminders.EVENT_ID, eventId);
				v.put(Reminders.MINUTES, r.getMinute());
				v.put(Reminders.METHOD, r.getMethod());
				resolver.insert(Reminders.CONTENT_URI, v);
			}
		}
		if (event.getAttendees() != null) {
			for (Attendee a : event.getAttendees()) {
				if (a == null) {
					continue;
				}
				ContentValues v = new ContentValues();
				v.put(Attendees.EVENT_ID, eventId);
				v.put(Attendees.ATTENDEE_NAME, a.getAttendeeName());
				v.put(Attendees.ATTENDEE_EMAIL, a.getAttendeeEmail());
				v.put(Attendees.ATTENDEE_STATUS, a.getAttendeeStatus());
				v.put(Attendees.ATTENDEE_RELATIONSHIP, a.getAttendeeRelationship());
				v.put(Attendees.ATTENDEE_TYPE, a.getAttendeeType());
				resolver.insert(Attendees.CONTENT_URI, v);
			}
		}
	}

	@Override
	public List<Calendar> queryCalendars() {
		return queryCalendarList(null, null);
	}

	@Override
	public Calendar queryCalendarById(Long id) {
		List<Calendar> list = queryCalendarList(Calendars._ID + "=?", new String[] {String.valueOf(id)});
		return list.isEmpty() ? null : list.get(0);
	}

	private List<Calendar> queryCalendarList(String selection, String[] args) {
		List<Calendar> calendars = new ArrayList<Calendar>();
		Cursor c = resolver.query(Calendars.CONTENT_URI, CALENDAR_COLUMNS, selection, args, Calendars._ID);
		if (c == null) {
			return calendars;
		}
		try {
			while (c.moveToNext()) {
				Calendar cal = new Calendar();
				cal.set_id(c.getLong(0));
				cal.setName(c.getString(1));
				cal.setDisplayName(c.getString(2));
				cal.setColor(c.getInt(3));
				cal.setAccountName(c.getString(4));
				cal.setAccountType(c.getString(5));
				cal.setOwnerAccount(c.getString(6));
				cal.setAccessLevel(c.getInt(7));
				cal.setVisible(c.getInt(8));
				cal.setTimezone(c.getString(9));
				calendars.add(cal);
			}
		} finally {
			c.close();
		}
		return calendars;
	}

	/**
	 * A calendar without an account goes to the phone's local account.
	 */
	@Override
	public Long insertCalendar(Calendar calendar) throws Exception {
		if (TextUtils.isEmpty(calendar.getAccountName()) || TextUtils.isEmpty(calendar.getAccountType())) {
			calendar.setAccountName(LOCAL_ACCOUNT_NAME);
			calendar.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);
		}
		ContentValues v = toValues(calendar);
		v.put(Calendars.ACCOUNT_NAME, calendar.getAccountName());
		v.put(Calendars.ACCOUNT_TYPE, calendar.getAccountType());
		v.put(Calendars.OWNER_ACCOUNT, TextUtils.isEmpty(calendar.getOwnerAccount())
				? calendar.getAccountName() : calendar.getOwnerAccount());
		v.put(Calendars.SYNC_EVENTS, 1);
		Uri uri = resolver.insert(asSyncAdapter(Calendars.CONTENT_URI, calendar), v);
		if (uri == null) {
			throw new IllegalStateException("the calendar provider refused the calendar");
		}
		return ContentUris.parseId(uri);
	}

	@Override
	public Long updateCalendar(Calendar calendar) {
		Calendar stored = queryCalendarById(calendar.get_id());
		if (stored == null) {
			return null;
		}
		resolver.update(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendar.get_id()), stored),
				toValues(calendar), null, null);
		return calendar.get_id();
	}

	@Override
	public void deleteCalendarById(Long id) {
		Calendar stored = queryCalendarById(id);
		if (stored != null) {
			resolver.delete(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, id), stored), null, null);
		}
	}

	private ContentValues toValues(Calendar calendar) {
		ContentValues v = new ContentValues();
		v.put(Calendars.NAME, calendar.getName());
		v.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getDisplayName());
		v.put(Calendars.CALENDAR_COLOR, calendar.getColor());
		v.put(Calendars.CALENDAR_ACCESS_LEVEL, calendar.getAccessLevel());
		v.put(Calendars.VISIBLE, calendar.getVisible());
		v.put(Calendars.CALENDAR_TIME_ZONE, calendar.getTimezone());
		return v;
	}

	private static Uri asSyncAdapter(Uri uri, Calendar calendar) {
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, calendar.getAccountName())
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, calendar.getAccountType()).build();
	}

	@Override
	public int getEventCount() {
		Cursor c = resolver.query(Events.CONTENT_URI, new String[] {Events._ID}, NOT_DELETED, new String[] {"0"}, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
