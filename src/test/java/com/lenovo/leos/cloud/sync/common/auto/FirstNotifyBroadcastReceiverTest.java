package com.lenovo.leos.cloud.sync.common.auto;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.AutoDownloadUpdate;
import com.lenovo.leos.cloud.sync.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.common.activity.SplashScreenActivity;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.SplashPhotoService;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.remind.RemindCheck;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;
import host.cloud.CloudServer;
import host.phone.AppStore;
import host.phone.PhoneApps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What an unlock of the phone sets off. */
@RunWith(AppProcessRunner.class)
public class FirstNotifyBroadcastReceiverTest {

    /** The terminal config is fetched, stored, and its poster shown by the splash screen. */
    @Test
    public void unlockFetchesTerminalConfig() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        SettingTools.saveBoolean(host.app, "show_firstNotify", false);
        ByteArrayOutputStream poster = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, poster);
        host.server.route("rpat001", "img/poster.png", false, request -> CloudServer.Response.bytes(poster.toByteArray()));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        long now = System.currentTimeMillis();
        host.common.terminalConfig = new JSONObject().put("result", 0)
                .put("boot_image", new JSONObject().put("start", format.format(new Date(now - 86400000L)))
                        .put("end", format.format(new Date(now + 86400000L)))
                        .put("url", host.server.addressOf("rpat001") + "img/poster.png").put("network_strategy", 1))
                .put("auto_config", new JSONArray().put(new JSONObject().put("module", "contact").put("enable", false)
                        .put("interval", 120).put("network_strategy", 1)))
                .put("force_update", new JSONObject().put("update", false))
                .put("forbid_backup_account_type", "sim");

        unlock(host.app);
        waitFor(() -> host.common.terminals.size() == 1);
        JSONObject device = host.common.terminals.get(0);
        assertEquals(host.app.getPackageName(), device.getString("package_name"));
        assertEquals("ROW", device.getString("channel"));
        assertEquals("alice@example.com", device.getJSONObject("properties").getString("lenovo_user_name"));

        final File image = SplashPhotoService.getMainPhotoUrlPath(host.app);
        waitFor(() -> image.exists());
        assertFalse(SettingTools.readBoolean(host.app, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", true));
        assertEquals(120, SettingTools.readInt(host.app, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0));
        assertEquals("sim", SettingTools.readString(host.app, "CONTACT_SYNC_EXCLUDABLE_ACCOUNTS", null));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) splash.findViewById(R.id.ivSplash)).getBackground();
        assertEquals(8, shown.getBitmap().getWidth());
    }

    /**
     * A terminal config that forces an upgrade downloads the version on offer while no screen
     * is up, and the phone's app store installs it silently.
     */
    @Test
    public void unlockForcesUpgradeThroughAppStore() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        SettingTools.saveBoolean(host.app, "show_firstNotify", false);
        SettingTools.saveLong(host.app, "show_NotifySystem_time", System.currentTimeMillis());
        AppStore.install(host.app);
        String app = host.app.getPackageName();
        host.common.terminalConfig.put("force_update", new JSONObject().put("update", true).put("network_strategy", 1));
        host.server.route("sus", "app.apk", false, request -> CloudServer.Response.bytes(PhoneApps.apkBytes(app, 2)));
        host.app.getSharedPreferences("sus_standin", Context.MODE_PRIVATE).edit().putInt("latest_version_code", 2)
                .putString("download_url", host.server.addressOf("sus") + "app.apk").commit();
        PhoneApps.describe(Devices.getDownloadFile(app), app, 2, 0);

        unlock(host.app);
        waitFor(() -> host.app.getPackageManager().getPackageInfo(app, 0).versionCode == 2);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(Shadows.shadowOf(notifications).getNotification(2002));
    }

    /**
     * Two weeks on, a newer version is announced and offered while the app is not in front;
     * the notification downloads it for the installer.
     */
    @Test
    public void unlockRemindsOfNewVersion() throws Exception {
        Host host = Host.start();
        SettingTools.saveBoolean(host.app, "show_firstNotify", false);
        SettingTools.saveLong(host.app, "show_NotifySystem_time", System.currentTimeMillis() - 15 * 86400000L);
        SettingTools.saveLong(host.app, "request_begin_time", System.currentTimeMillis());
        byte[] apk = "the APK of version 5.0".getBytes(StandardCharsets.UTF_8);
        host.server.route("sus", "app.apk", false, request -> CloudServer.Response.bytes(apk));
        host.app.getSharedPreferences("sus_standin", Context.MODE_PRIVATE).edit().putInt("latest_version_code", 5)
                .putString("latest_version_name", "5.0").putString("download_url", host.server.addressOf("sus") + "app.apk")
                .commit();

        unlock(host.app);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> Shadows.shadowOf(host.app).peekNextStartedActivity() != null);
        Notification update = Shadows.shadowOf(notifications).getNotification(AppConstants.UPDATE_NOTIFICATION_ID);
        assertNotNull(update);
        assertEquals(AutoDownloadUpdate.class.getName(),
                Shadows.shadowOf(update.contentIntent).getSavedIntent().getComponent().getClassName());

        Intent remind = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(NotifyAcitvity.class.getName(), remind.getComponent().getClassName());
        assertTrue(remind.getBooleanExtra(NotifyAcitvity.HASNEWVERSION, false));
        assertEquals(host.app.getString(R.string.remind_message_new_version), remind.getStringExtra("notify_Text"));
        assertTrue(new JSONObject(remind.getStringExtra(NotifyAcitvity.VERSION_PARAM)).getString("DownloadURL")
                .contains("app.apk"));

        Robolectric.buildActivity(AutoDownloadUpdate.class, Shadows.shadowOf(update.contentIntent).getSavedIntent())
                .setup();
        Intent[] installer = new Intent[1];
        waitFor(() -> (installer[0] = Shadows.shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertArrayEquals(apk, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
    }

    /** The app cache is cleaned only when the build has the apps part on. */
    @Test
    public void unlockCleansAppCacheOnlyWithAppsOn() throws Exception {
        Host host = Host.start();
        SettingTools.saveBoolean(host.app, "show_firstNotify", false);
        SettingTools.saveLong(host.app, "request_begin_time", System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cache = new File(Environment.getExternalStoragePublicDirectory("data/com.lenovo.leos.cloud.sync/apps"), "x.apk");
        cache.getParentFile().mkdirs();
        cache.createNewFile();
        cache.setLastModified(System.currentTimeMillis() - 7 * 3600000L);
        File fresh = new File(cache.getParentFile(), "y.apk");
        fresh.createNewFile();

        // The receiver runs on the main looper within unlock; a clean it started saves its time there.
        unlock(host.app);
        assertEquals(-1, SettingTools.readLong(host.app, "last_clean_cache_time", -1));

        Config.setAppEnabled(true);
        try {
            halfAMinuteOn();
            unlock(host.app);
            waitFor(() -> !cache.exists());
            assertTrue(fresh.exists());
            assertTrue(SettingTools.readLong(host.app, "last_clean_cache_time", -1) > 0);
        } finally {
            Config.setAppEnabled(false);
        }
    }

    /** An unlock half a day after the daily backup reminder leaves the reminder's day where it began. */
    @Test
    public void unlockWithinADayKeepsRemindTime() throws Exception {
        Host host = Host.start();
        SettingTools.saveBoolean(host.app, "show_firstNotify", false);
        SettingTools.saveLong(host.app, "request_begin_time", System.currentTimeMillis());
        long reminded = System.currentTimeMillis() - 12 * 3600000L;
        SettingTools.saveLong(host.app, RemindCheck.NAME, reminded);

        unlock(host.app);
        assertEquals(reminded, SettingTools.readLong(host.app, RemindCheck.NAME, 0L));
    }

    /** The receiver lets one unlock through each half minute; the next unlock comes after it. */
    private static void halfAMinuteOn() throws Exception {
        Field last = FirstNotifyBroadcastReceiver.class.getDeclaredField("lastReceiveTime");
        last.setAccessible(true);
        last.setLong(null, last.getLong(null) - 30000L);
    }

    /** The phone unlocks with the home screen in front. */
    private static void unlock(Application app) {
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(home));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
    }
}
