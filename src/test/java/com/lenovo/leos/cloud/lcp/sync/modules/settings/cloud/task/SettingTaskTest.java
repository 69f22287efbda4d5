package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import host.Host;
import host.LcpRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class SettingTaskTest {

    private Host host;
    private ContentResolver settings;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        host.signIn("ann@example.com", "secret");
        settings = host.app.getContentResolver();
    }

    @Test
    public void settingsBackedUpComeBackOnRestore() throws Exception {
        Settings.System.putInt(settings, "screen_brightness", 120);
        Settings.System.putInt(settings, "volume_ring", 5);
        Settings.System.putString(settings, "mtk_audioprofile_active", "meeting");

        Bundle done = LcpRun.cloud(host.app, TaskID.BackupTaskID.SETTING, null);
        assertEquals(0, done.getInt("result"));
        assertEquals(120, host.settings.settings.get("ann@example.com").getInt("screen_brightness"));

        Settings.System.putInt(settings, "screen_brightness", 30);
        Settings.System.putInt(settings, "volume_ring", 0);
        Settings.System.putString(settings, "mtk_audioprofile_active", "outdoor");
        done = LcpRun.cloud(host.app, TaskID.RestoreTaskID.SETTING, null);

        assertEquals(0, done.getInt("result"));
        assertEquals(120, Settings.System.getInt(settings, "screen_brightness"));
        assertEquals(5, Settings.System.getInt(settings, "volume_ring"));
        assertEquals("meeting", Settings.System.getString(settings, "mtk_audioprofile_active"));
    }

    @Test
    public void restoreWithNothingBackedUpChangesNothing() throws Exception {
        Settings.System.putInt(settings, "screen_brightness", 77);

        Bundle done = LcpRun.cloud(host.app, TaskID.RestoreTaskID.SETTING, null);

        assertEquals(0, done.getInt("result"));
        assertEquals(77, Settings.System.getInt(settings, "screen_brightness"));
    }
}
