package com.lenovo.leos.cloud.sync.common.activity;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lps.cloud.sync.row.SYNCitMainActivity;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppProcessRunner.class)
public class SplashScreenActivityTest {

    /** The launcher opens the main screen after a second, passing its extras on. */
    @Test
    public void splashOpensMainScreen() throws Exception {
        Host.start();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("from", "widget")).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(null, Shadows.shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent main = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(SYNCitMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("widget", main.getStringExtra("from"));
        assertTrue(splash.isFinishing());
    }

    /** The first launch asks the home screen for a shortcut, later launches do not. */
    @Test
    public void firstLaunchAddsShortcutOnce() throws Exception {
        Host host = Host.start();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(() -> SettingTools.readBoolean(host.app, SplashScreenActivity.AUTO_CREATED_SHORTCUT, false));
        List<Intent> shortcuts = shortcuts(host);
        assertEquals(1, shortcuts.size());
        assertEquals(host.app.getString(R.string.lesync_app_name),
                shortcuts.get(0).getStringExtra("android.intent.extra.shortcut.NAME"));
        Intent launch = shortcuts.get(0).getParcelableExtra("android.intent.extra.shortcut.INTENT");
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Thread.sleep(300);
        assertEquals(1, shortcuts(host).size());
    }

    private static List<Intent> shortcuts(Host host) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent sent : Shadows.shadowOf(host.app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                found.add(sent);
            }
        }
        return found;
    }
}
