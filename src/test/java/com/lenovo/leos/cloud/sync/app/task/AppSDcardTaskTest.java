package com.lenovo.leos.cloud.sync.app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.manager.impl.SDCardAppManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.common.activity.sdcard.SDHistoryActivity;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import host.Host;
import host.HolderRun;

import host.phone.PhoneState;
import host.phone.PhoneApps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import host.AppProcessRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppProcessRunner.class)
public class AppSDcardTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void backupCopiesTheChosenAppsToTheCard() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "sd.backup.alpha", 3, 0);
        PhoneApps.install(context, folder.getRoot(), "sd.backup.beta", 7, 0);
        PhoneApps.install(context, folder.getRoot(), "sd.backup.gamma", 1, 0);

        File dir = backUp(localApps("sd.backup.alpha", "sd.backup.beta"));

        assertEquals("[sd.backup.alpha3.apk, sd.backup.beta7.apk]",
                new TreeSet<String>(Arrays.asList(new File(dir, "software").list())).toString());
        assertArrayEquals(PhoneApps.apkBytes("sd.backup.beta", 7),
                Files.readAllBytes(new File(dir, "software/sd.backup.beta7.apk").toPath()));
        File info = new File(dir, dir.getName() + ".info");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(info.toPath()), "UTF-8"));
        JSONArray data = list.getJSONArray("data");
        assertEquals(2, list.getInt("local_number"));
        assertEquals("sd.backup.alpha", data.getJSONObject(0).getString("package_name"));
        assertEquals(7, data.getJSONObject(1).getInt("version_code"));
        assertTrue(new File(dir, "info.mt").isFile());
    }

    @Test
    public void restoreOpensTheInstallerForEveryBackedUpApp() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "sd.restore.alpha", 2, 0);
        PhoneApps.install(context, folder.getRoot(), "sd.restore.beta", 5, 1);
        File dir = backUp(localApps("sd.restore.alpha", "sd.restore.beta"));
        // Beta is no longer on the phone: it has no signature to clash with.
        PhoneApps.uninstall(context, "sd.restore.beta");

        List<String> opened = restore(dir);

        assertEquals("[" + new File(dir, "software/sd.restore.alpha2.apk").getPath() + ", "
                + new File(dir, "software/sd.restore.beta5.apk").getPath() + "]", opened.toString());
    }

    @Test
    public void restoreSkipsAnApkSignedByAnotherKey() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "sd.signed.alpha", 4, 0);
        PhoneApps.install(context, folder.getRoot(), "sd.signed.beta", 4, 0);
        File dir = backUp(localApps("sd.signed.alpha", "sd.signed.beta"));
        // The copy of beta on the card turns out signed by someone else.
        PhoneApps.describe(new File(dir, "software/sd.signed.beta4.apk"), "sd.signed.beta", 4, 1);

        List<String> opened = restore(dir);

        assertEquals("[" + new File(dir, "software/sd.signed.alpha4.apk").getPath() + "]", opened.toString());
    }

    /** From the SD-card backup screen: an app is ticked and its APK goes to the card. */
    @Test
    public void backupScreenCopiesTheTickedApp() throws Exception {
        Host.start();
        PhoneApps.install(context, folder.getRoot(), "sd.screen.alpha", 6, 0);
        OnekeyBackupActivity screen = Robolectric.buildActivity(OnekeyBackupActivity.class).setup().get();
        PhoneState.waitFor(() -> screen.findViewById(R.id.retrive_bottom).isShown());
        appRow(screen, R.id.item_layout).performClick();
        screen.findViewById(R.id.backupButton).performClick();
        PhoneState.waitFor(() -> {
            View ok = ShadowDialog.getLatestDialog() == null ? null
                    : ShadowDialog.getLatestDialog().findViewById(R.id.finished_comfirm_button);
            return ok != null && ok.isShown();
        });
        File[] backups = new File(Environment.getExternalStorageDirectory(), "data/com.lenovo.leos.cloud.sync/backup")
                .listFiles((d, name) -> name.endsWith("-APP-backup"));
        assertEquals(1, backups.length);
        assertArrayEquals(PhoneApps.apkBytes("sd.screen.alpha", 6),
                Files.readAllBytes(new File(backups[0], "software/sd.screen.alpha6.apk").toPath()));
    }

    /** From the SD-card history: an app no longer on the phone goes to the installer. */
    @Test
    public void restoreScreenInstallsAnAppNoLongerOnThePhone() throws Exception {
        Host.start();
        PhoneApps.install(context, folder.getRoot(), "sd.gone.alpha", 3, 0);
        File dir = backUp(localApps("sd.gone.alpha"));
        PhoneApps.uninstall(context, "sd.gone.alpha");

        RestoreConfirmActivity screen = openRestoreScreen();
        appRow(screen, R.id.app_install).performClick();
        Intent[] installer = new Intent[1];
        PhoneState.waitFor(() -> (installer[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals(new File(dir, "software/sd.gone.alpha3.apk").getPath(), installer[0].getData().getPath());
    }

    /** From the SD-card history: an app whose backed-up APK is gone is not left marked as installing. */
    @Test
    public void restoreScreenIsNotInstallingWhenTheApkIsMissing() throws Exception {
        Host.start();
        PhoneApps.install(context, folder.getRoot(), "sd.lost.alpha", 3, 0);
        File dir = backUp(localApps("sd.lost.alpha"));
        PhoneApps.uninstall(context, "sd.lost.alpha");

        RestoreConfirmActivity screen = openRestoreScreen();
        assertTrue(new File(dir, "software/sd.lost.alpha3.apk").delete());
        appRow(screen, R.id.app_install).performClick();

        assertFalse(screen.isInstalling());
    }

    /** Opens the only backup of the SD-card history on its restore screen. */
    private static RestoreConfirmActivity openRestoreScreen() throws Exception {
        SDHistoryActivity history = Robolectric.buildActivity(SDHistoryActivity.class).setup().get();
        ListView versions = (ListView) history.findViewById(R.id.version_list);
        PhoneState.waitFor(() -> versions.getCount() == 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        versions.performItemClick(versions.getChildAt(0), 0, 0);
        RestoreConfirmActivity screen = Robolectric.buildActivity(RestoreConfirmActivity.class,
                Shadows.shadowOf(history).getNextStartedActivity()).setup().get();
        PhoneState.waitFor(() -> screen.findViewById(R.id.list_layout).isShown());
        return screen;
    }

    /** The view of the first app's row in the screen's list, as the list shows it. */
    private static View appRow(OnekeyTaskActivity screen, int id) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.app_list);
        return list.getExpandableListAdapter().getChildView(3, 1, false, null, list).findViewById(id);
    }

    /** The installed apps with these package names, as the backup screen lists them. */
    private List<AppInfo> localApps(String... packageNames) {
        List<AppInfo> chosen = new ArrayList<AppInfo>();
        for (String name : packageNames) {
            for (LocalAppInfo app : Devices.loadLocalApp(context, false)) {
                if (app.getPackageName().equals(name)) {
                    chosen.add(app);
                }
            }
        }
        return chosen;
    }

    private File backUp(List<AppInfo> apps) throws Exception {
        long time = System.currentTimeMillis();
        final Bundle[] finished = new Bundle[1];
        ProgressableTask task = SDCardAppManagerImpl.getInstance(time, null, apps)
                .startBackup(context, HolderRun.listener(finished, false));
        PhoneState.waitFor(() -> finished[0] != null);
        assertEquals(0, finished[0].getInt("result"));
        assertEquals(0, task.getResult());
        File dir = new File(SDCardBackupUtil.getExportFilePath("APP-", time, apps.size(), ""));
        for (AppInfo app : apps) {
            String apk = "software/" + app.getPackageName() + app.getVersionCode() + ".apk";
            PhoneApps.describeCopy(context, new File(dir, apk), app.getPackageName());
        }
        return dir;
    }

    /** Restores what the restore screen reads from the backup; answers the APKs given to the installer. */
    private List<String> restore(File dir) throws Exception {
        List<AppInfo> apps = new ArrayList<AppInfo>(new AppPackageFileReaderV2(dir.getPath()).readAppList(context));
        final Bundle[] finished = new Bundle[1];
        ProgressableTask task = SDCardAppManagerImpl.getInstance(0, dir.getPath(), apps)
                .startRestore(context, HolderRun.listener(finished, false));
        PhoneState.waitFor(() -> finished[0] != null);
        assertEquals(0, task.getResult());
        List<String> opened = new ArrayList<String>();
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("application/vnd.android.package-archive", i.getType());
            opened.add(i.getData().getPath());
        }
        Collections.sort(opened);
        return opened;
    }

}
