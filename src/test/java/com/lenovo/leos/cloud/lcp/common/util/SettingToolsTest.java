package com.lenovo.leos.cloud.lcp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(AppProcessRunner.class)
public class SettingToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedValuesReadBackUntilRemoved() {
        SettingTools.saveBoolean(context, "AUTO_CONTACT_PHOTO", false);
        SettingTools.saveInt(context, "count", 3);
        SettingTools.saveLong(context, "CHECK_SMS_LAST_BACKED_TIME", 1234567890123L);
        SettingTools.saveString(context, "REAPER_DAILY_DATE", "2026-12-15");

        assertFalse(SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true));
        assertEquals(3, SettingTools.readInt(context, "count", 0));
        assertEquals(1234567890123L, SettingTools.readLong(context, "CHECK_SMS_LAST_BACKED_TIME", 0));
        assertEquals("2026-12-15", SettingTools.readString(context, "REAPER_DAILY_DATE", "-1"));

        SettingTools.remove(context, "AUTO_CONTACT_PHOTO");
        assertTrue(SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true));
        assertEquals("-1", SettingTools.readString(context, "never saved", "-1"));
    }
}
