package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The Wi-Fi auto-sync screen, which the settings lead to only in a build with SMS or call log. */
@RunWith(AppProcessRunner.class)
public class WifiAutoSyncActivityTest {

    @Test
    public void switchesFollowTheBuild() throws Exception {
        Host host = Host.start();
        // This build: only the contacts switch.
        WifiAutoSyncActivity wifi = Robolectric.buildActivity(WifiAutoSyncActivity.class).setup().get();
        assertFalse(wifi.findViewById(R.id.sms_items).isShown());
        assertFalse(wifi.findViewById(R.id.calllog_items).isShown());
        wifi.findViewById(R.id.contact_items).performClick();
        assertFalse(SettingTools.readBoolean(host.app, "CONTACT_IS_AUTO_SYNC", true));
        assertTrue(SettingTools.readBoolean(host.app, "EASY_SYNC_SETTING_AUTO_SYNC", false));

        // A build with SMS: the settings' first row opens this screen, which has the SMS switch.
        Config.setSmsEnabled(true);
        try {
            Activity settings = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ListView rows = (ListView) settings.findViewById(R.id.settingv3_listview);
            View first = rows.getChildAt(1);
            assertEquals(settings.getString(R.string.wifi_auto_sync_setting),
                    ((TextView) first.findViewById(R.id.titel)).getText().toString());
            first.performClick();
            Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
            assertEquals(WifiAutoSyncActivity.class.getName(), opened.getComponent().getClassName());
            WifiAutoSyncActivity withSms = Robolectric.buildActivity(WifiAutoSyncActivity.class, opened).setup().get();
            assertTrue(withSms.findViewById(R.id.sms_items).isShown());
            withSms.findViewById(R.id.sms_items).performClick();
            assertTrue(SettingTools.readBoolean(host.app, "SMS_IS_AUTO_SYNC", false));
        } finally {
            Config.setSmsEnabled(false);
        }
    }
}
