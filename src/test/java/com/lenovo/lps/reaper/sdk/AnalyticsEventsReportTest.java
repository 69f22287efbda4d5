package com.lenovo.lps.reaper.sdk;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.util.Constants;

import java.util.ArrayList;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppProcessRunner.class)
public class AnalyticsEventsReportTest {

    @Test
    public void trackedEventIsStoredThenReportedOnce() throws Exception {
        Host host = Host.start();
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if (!tracker.isTrackerInitialized()) {
            tracker.initialize(context);
        }

        // With reporting off the event is only stored.
        tracker.disableReport();
        tracker.trackEvent("TestCategory", "first", "label", 7);
        waitFor(() -> stored("first"));
        assertEquals(0, reported(host, "first"));

        // The next tracked event reports the stored ones, which then leave storage.
        tracker.enableReport();
        tracker.trackEvent("TestCategory", "second", null, 1);
        waitFor(() -> reported(host, "second") == 1 && !stored("first") && !stored("second"));

        // A later report does not send them again.
        tracker.trackEvent("TestCategory", "third", null, 1);
        waitFor(() -> reported(host, "third") == 1);
        assertEquals(1, reported(host, "first"));
        assertEquals(1, reported(host, "second"));
    }

    private boolean stored(String action) throws Exception {
        for (Constants.StorageQueue.Priority p : Constants.StorageQueue.Priority.values()) {
            for (Event e : AnalyticsTrackerBuilder.getInstance().getEventStorage().getEvents(p, 1000)) {
                if (action.equals(e.toJson().optString("action"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private int reported(Host host, String action) throws Exception {
        int n = 0;
        for (JSONObject report : new ArrayList<JSONObject>(host.common.analyticsEvents)) {
            JSONArray events = report.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (action.equals(events.getJSONObject(i).optString("action"))) {
                    n++;
                }
            }
        }
        return n;
    }
}
