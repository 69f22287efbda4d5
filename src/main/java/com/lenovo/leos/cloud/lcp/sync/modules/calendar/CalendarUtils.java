package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import android.content.ContentProviderClient;
import android.content.Context;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.impl.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers shared by the calendar steps.
 *
 * Checksums: the phone and the cloud compare items by the MD5 (hex) of the JSON array of their
 * content fields in this order, with null strings as "", null numbers as 0 and no time zone as
 * "Asia/Shanghai" (what a backup sends for it):
 * - calendar: [name, display_name, color, access_level, visible, tz]
 * - event: [title, location, desc, start, end, duration, all_day, tz, rrule, calendar (the
 *   calendar's cloud id), availability, access_level, has_attendee_data,
 *   [reminders "minutes/method", sorted], [attendees "email/name/status/relationship/type", sorted]]
 */
public final class CalendarUtils {

	public static final String DEFAULT_TIMEZONE = "Asia/Shanghai";

	private CalendarUtils() {
	}

	public static CalendarDao getDao(Context context) {
		return new CalendarDaoImpl(context);
	}

	/**
	 * The calendar store's version (the platform level its layout follows), or -1 when the phone
	 * has no calendar provider.
	 */
	public static int getCalendarVersion(Context context) {
		ContentProviderClient client = context.getContentResolver()
				.acquireContentProviderClient(CalendarContract.AUTHORITY);
		if (client == null) {
			return -1;
		}
		client.release();
		return getDao(context).checkBuildVersion();
	}

	public static String getUserName(Context context) {
		return LSFUtil.getUserName(context);
	}

	/** Repeating events (with a recurrence rule) are synced apart, as "part events". */
	public static boolean isPartEvent(Event event) {
		return !TextUtils.isEmpty(event.getrRule());
	}

	public static String checksum(Calendar calendar) {
		JSONArray a = new JSONArray();
		a.put(str(calendar.getName()));
		a.put(str(calendar.getDisplayName()));
		a.put(calendar.getColor());
		a.put(calendar.getAccessLevel());
		a.put(calendar.getVisible());
		a.put(str(calendar.getTimezone()));
		return md5(a.toString());
	}

	/**
	 * The event's checksum with calendarSid standing for its calendar.
	 */
	public static String checksum(Event event, long calendarSid) {
		JSONArray a = new JSONArray();
		a.put(str(event.getTitle()));
		a.put(str(event.getEventLocation()));
		a.put(str(event.getDescription()));
		a.put(num(event.getDtStart()));
		a.put(num(event.getDtEnd()));
		a.put(str(event.getDuration()));
		a.put(event.getAllDay());
		a.put(TextUtils.isEmpty(event.getEventTimezone()) ? DEFAULT_TIMEZONE : event.getEventTimezone());
		a.put(str(event.getrRule()));
		a.put(calendarSid);
		a.put(event.getAvailability());
		a.put(event.getAccessLevel());
		a.put(event.getHasAttendeeData());
		List<String> reminders = new ArrayList<String>();
		if (event.getReminders() != null) {
			for (Reminder r : event.getReminders()) {
				if (r != null) {
					reminders.add(r.getMinute() + "/" + r.getMethod());
				}
			}
		}
		Collections.sort(reminders);
		a.put(new JSONArray(reminders));
		List<String> attendees = new ArrayList<String>();
		if (event.getAttendees() != null) {
			for (Attendee t : event.getAttendees()) {
				if (t != null) {
					attendees.add(str(t.getAttendeeEmail()) + "/" + str(t.getAttendeeName()) + "/"
							+ t.getAttendeeStatus() + "/" + t.getAttendeeRelationship() + "/" + t.getAttendeeType());
				}
			}
		}
		Collections.sort(attendees);
		a.put(new JSONArray(attendees));
		return md5(a.toString());
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static long num(Long n) {
		return n == null ? 0 : n;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
