package com.lenovo.lps.reaper.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Events waiting to be reported, kept in an SQLite database in the app's data folder: one row per
 * event, holding its priority and the event as JSON (Event.toJson).
 */
public class EventStorage {

    private static final String TAG = "EventStorage";
    private static final String DB_NAME = "analytics_events.db";
    private static final String TABLE = "events";

    private final SQLiteOpenHelper helper;
    private final LocalConfigManager localConfig;

    public EventStorage(Context context, LocalConfigManager localConfig) {
        this.localConfig = localConfig;
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " priority INTEGER NOT NULL, data TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public boolean saveEvent(Event event) {
        ContentValues values = new ContentValues();
        values.put("priority", event.getPriority().ordinal());
        try {
            values.put("data", event.toJson().toString());
        } catch (JSONException e) {
            TLog.e(TAG, "cannot store the event.", e);
            return false;
        }
        return helper.getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    /**
     * Stores one visit of the app as a "__SESSIONVISITS__" event, reported like any other.
     */
    public void addSessionVisits() {
        saveEvent(new Event(localConfig.getApplicationToken(), "__SESSIONVISITS__", "visit", null,
                1.0, localConfig.getUserId(), localConfig.getUserIdClass(),
                Constants.StorageQueue.Priority.LV1, new ParamMap()));
    }

    /**
     * The oldest stored events of the priority, at most max of them, each with its row id.
     */
    public List<Event> getEvents(Constants.StorageQueue.Priority priority, int max) {
        List<Event> events = new ArrayList<Event>();
        Cursor c = helper.getReadableDatabase().query(TABLE, new String[] { "_id", "data" },
                "priority=?", new String[] { String.valueOf(priority.ordinal()) }, null, null,
                "_id", String.valueOf(max));
        try {
            while (c.moveToNext()) {
                try {
                    Event event = Event.fromJson(c.getString(1), priority);
                    event.setId(c.getLong(0));
                    events.add(event);
                } catch (JSONException e) {
                    TLog.e(TAG, "cannot read stored event " + c.getLong(0), e);
                }
            }
        } finally {
            c.close();
        }
        return events;
    }

    public void deleteEvents(List<Event> events) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Event event : events) {
                db.delete(TABLE, "_id=?", new String[] { String.valueOf(event.getId()) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
