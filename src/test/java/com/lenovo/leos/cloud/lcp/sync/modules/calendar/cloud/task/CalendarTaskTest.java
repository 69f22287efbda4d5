package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Host;
import host.LcpRun;
import host.cloud.CloudServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class CalendarTaskTest {

    private static final long DAY = 24L * 3600 * 1000;

    private Host host;
    private ContentResolver phone;
    private long calendarId;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        phone = host.app.getContentResolver();
        Uri asAdapter = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "Phone")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        ContentValues v = new ContentValues();
        v.put(Calendars.NAME, "Personal");
        v.put(Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        v.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        v.put(Calendars.CALENDAR_TIME_ZONE, "Europe/Paris");
        calendarId = ContentUris.parseId(phone.insert(asAdapter, v));
    }

    @Test
    public void eventsBackedUpComeBackAfterTheyWereDeleted() throws Exception {
        host.signIn("cal.restore@example.com", "secret");
        long dentist = addEvent("Dentist", 10 * DAY, null, 15);
        long standup = addEvent("Standup", 11 * DAY, "FREQ=WEEKLY;BYDAY=MO", 5);

        assertEquals(0, LcpRun.cloud(host.app, TaskID.BackupTaskID.CALENDAR, null).getInt("result"));
        assertEquals("Dentist", first(kept("cal.restore@example.com", "event")).getString("title"));
        assertEquals("Standup", first(kept("cal.restore@example.com", "partevent")).getString("title"));

        phone.delete(ContentUris.withAppendedId(Events.CONTENT_URI, dentist), null, null);
        phone.delete(ContentUris.withAppendedId(Events.CONTENT_URI, standup), null, null);
        assertEquals("[]", events().toString());

        assertEquals(0, LcpRun.cloud(host.app, TaskID.RestoreTaskID.CALENDAR, null).getInt("result"));
        assertEquals("[Dentist " + (10 * DAY) + " 15, Standup " + (11 * DAY) + " 5]", events().toString());
    }

    @Test
    public void syncTakesEachSidesChange() throws Exception {
        host.signIn("cal.sync@example.com", "secret");
        long dentist = addEvent("Dentist", 10 * DAY, null, 15);
        addEvent("Lunch", 12 * DAY, null, 30);
        assertEquals(0, LcpRun.cloud(host.app, TaskID.SyncTaskID.CALENDAR, null).getInt("result"));

        // The dentist moves on the phone; lunch is renamed on the cloud (by another phone).
        ContentValues v = new ContentValues();
        v.put(Events.DTSTART, 20 * DAY);
        v.put(Events.DTEND, 20 * DAY + 3600000);
        phone.update(ContentUris.withAppendedId(Events.CONTENT_URI, dentist), v, null, null);
        for (JSONObject e : kept("cal.sync@example.com", "event")) {
            if (e.getString("title").equals("Lunch")) {
                e.put("title", "Team lunch");
            }
        }

        assertEquals(0, LcpRun.cloud(host.app, TaskID.SyncTaskID.CALENDAR, null).getInt("result"));
        assertEquals("[Dentist " + (20 * DAY) + " 15, Team lunch " + (12 * DAY) + " 30]", events().toString());
        List<String> cloud = new ArrayList<String>();
        for (JSONObject e : kept("cal.sync@example.com", "event")) {
            cloud.add(e.getString("title") + " " + e.getLong("start"));
        }
        Collections.sort(cloud);
        assertEquals("[Dentist " + (20 * DAY) + ", Team lunch " + (12 * DAY) + "]", cloud.toString());
    }

    @Test
    public void aFailedStepFailsTheTask() throws Exception {
        host.signIn("cal.fail@example.com", "secret");
        addEvent("Dentist", 10 * DAY, null, 15);
        addEvent("Lunch", 12 * DAY, null, 30);
        host.server.route("rpcd001", "v1/eventbackup.action", true,
                request -> CloudServer.Response.status(500, "out of order"));

        assertNotEquals(0, LcpRun.cloud(host.app, TaskID.BackupTaskID.CALENDAR, null).getInt("result"));
        assertEquals(0, kept("cal.fail@example.com", "event").size());
    }

    private long addEvent(String title, long start, String rrule, int reminderMinutes) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        if (rrule == null) {
            v.put(Events.DTEND, start + 3600000);
        } else {
            v.put(Events.DURATION, "PT1H");
            v.put(Events.RRULE, rrule);
        }
        v.put(Events.EVENT_TIMEZONE, "Europe/Paris");
        long id = ContentUris.parseId(phone.insert(Events.CONTENT_URI, v));
        ContentValues r = new ContentValues();
        r.put(Reminders.EVENT_ID, id);
        r.put(Reminders.MINUTES, reminderMinutes);
        r.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        phone.insert(Reminders.CONTENT_URI, r);
        return id;
    }

    /** The phone's events, "title start reminder-minutes", by title. */
    private List<String> events() {
        List<String> out = new ArrayList<String>();
        Cursor c = phone.query(Events.CONTENT_URI, new String[] {Events._ID, Events.TITLE, Events.DTSTART},
                Events.DELETED + "=0", null, Events.TITLE);
        try {
            while (c.moveToNext()) {
                Cursor r = phone.query(Reminders.CONTENT_URI, new String[] {Reminders.MINUTES},
                        Reminders.EVENT_ID + "=?", new String[] {c.getString(0)}, null);
                try {
                    out.add(c.getString(1) + " " + c.getLong(2) + (r.moveToNext() ? " " + r.getInt(0) : ""));
                } finally {
                    r.close();
                }
            }
        } finally {
            c.close();
        }
        return out;
    }

    private List<JSONObject> kept(String user, String type) {
        return new ArrayList<JSONObject>(host.calendar.kept(user, type).values());
    }

    private static JSONObject first(List<JSONObject> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }
}
