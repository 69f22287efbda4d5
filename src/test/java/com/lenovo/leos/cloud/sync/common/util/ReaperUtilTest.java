package com.lenovo.leos.cloud.sync.common.util;

import static host.phone.PhoneState.waitFor;

import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.SyncSettingActivity;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.shadows.ShadowLooper;

/** What the screens track reaches the analytics service. */
@RunWith(AppProcessRunner.class)
public class ReaperUtilTest {

    @Test
    public void settingsSwitchIsReported() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        SyncSettingActivity settings = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = (ListView) settings.findViewById(R.id.settingv3_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.titel);
            if (title != null && settings.getString(R.string.sync_setting_autocontactphoto).contentEquals(title.getText())) {
                list.getChildAt(i).performClick();
            }
        }
        // The switch event names the switch (5, photos) and the user.
        waitFor(() -> {
            JSONObject set = reported(host, "SET");
            return set != null && set.toString().contains("alice@example.com") && set.toString().contains("\"5\"");
        });
    }

    private static JSONObject reported(Host host, String action) throws Exception {
        for (JSONObject report : new ArrayList<JSONObject>(host.common.analyticsEvents)) {
            JSONArray events = report.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (action.equals(events.getJSONObject(i).optString("action"))) {
                    return events.getJSONObject(i);
                }
            }
        }
        return null;
    }
}
