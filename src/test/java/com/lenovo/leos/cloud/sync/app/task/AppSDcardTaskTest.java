package com.lenovo.leos.cloud.sync.app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.manager.impl.SDCardAppManagerImpl;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
                .startBackup(context, listener(finished));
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
                .startRestore(context, listener(finished));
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

    static ProgressListener listener(final Bundle[] finished) {
        return new ProgressListener() {
            public void onFinish(Bundle bundle) {
                finished[0] = bundle;
            }

            public void onProgress(int status, int[] progress, Bundle bundle) {
            }

            public void onTransferProgress(int state, int[] size, Bundle bundle) {
            }
        };
    }
}
