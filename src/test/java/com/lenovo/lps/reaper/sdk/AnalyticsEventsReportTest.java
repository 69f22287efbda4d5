package com.lenovo.lps.reaper.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's Application class is not compiled yet, so a plain Application hosts this test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsEventsReportTest {

    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void trackedEventIsStoredThenReportedOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] answer = new byte[0];
            int status = 404;
            if (path.equals("/addr/1.0/query")) {
                answer = ("<Services><SID>rrpt001</SID><Address>" + address + "</Address></Services>")
                        .getBytes("UTF-8");
                status = 200;
            } else if (path.equals("/rpt/1.0/events") && exchange.getRequestMethod().equals("POST")) {
                reports.add(read(exchange.getRequestBody()));
                status = 200;
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("lds.cache", Context.MODE_PRIVATE).edit()
                    .putString("lds", address).commit();
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (!tracker.isTrackerInitialized()) {
                tracker.initialize(context);
            }

            // With reporting off the event is only stored.
            tracker.disableReport();
            tracker.trackEvent("TestCategory", "first", "label", 7);
            waitFor(() -> stored("first"));
            assertEquals(0, reported("first"));

            // The next tracked event reports the stored ones, which then leave storage.
            tracker.enableReport();
            tracker.trackEvent("TestCategory", "second", null, 1);
            waitFor(() -> reported("second") == 1 && !stored("first") && !stored("second"));

            // A later report does not send them again.
            tracker.trackEvent("TestCategory", "third", null, 1);
            waitFor(() -> reported("third") == 1);
            assertEquals(1, reported("first"));
            assertEquals(1, reported("second"));
        } finally {
            server.stop(0);
        }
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

    private int reported(String action) throws Exception {
        int n = 0;
        for (String report : new ArrayList<String>(reports)) {
            JSONArray events = new org.json.JSONObject(report).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (action.equals(events.getJSONObject(i).optString("action"))) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
