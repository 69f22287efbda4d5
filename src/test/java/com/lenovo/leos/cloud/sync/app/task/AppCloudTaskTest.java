package com.lenovo.leos.cloud.sync.app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.manager.impl.NetAppManagerImpl;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import host.phone.PhoneState;
import host.HolderRun;
import host.Host;
import host.cloud.AppService;
import host.phone.PhoneApps;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class AppCloudTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        context = host.app;
        host.signIn("ann@example.com", "secret");
    }

    @Test
    public void appsGoToTheCloudAndComeBack() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "cloud.trip.alpha", 2, 0);
        PhoneApps.install(context, folder.getRoot(), "cloud.trip.beta", 3, 1);

        // The backup screen lists the apps not backed up; the user takes both.
        AppTaskHolder backup = AppTaskHolder.getBackupTaskHolder();
        assertEquals(0, load(backup));
        List<ListItem> chosen = items(backup.getAppContext().getGroupById(AppBackupContext.GROUP_UNBACKUP),
                "cloud.trip.alpha", "cloud.trip.beta");
        assertEquals(2, chosen.size());
        Bundle done = run(backup, true, chosen);
        assertEquals(0, done.getInt("result"));
        assertEquals(2, done.getInt("countOfAdd"));
        Map<String, List<AppService.Apk>> cloud = host.apps.backedUp("ann@example.com");
        assertArrayEquals(PhoneApps.apkBytes("cloud.trip.beta", 3), cloud.get("cloud.trip.beta").get(0).data);
        assertEquals(2, cloud.get("cloud.trip.alpha").get(0).versionCode);

        // On a phone without them, the restore screen lists both; the user takes both.
        PhoneApps.uninstall(context, "cloud.trip.alpha");
        PhoneApps.uninstall(context, "cloud.trip.beta");
        AppTaskHolder regain = AppTaskHolder.getRegainTaskHolder();
        assertEquals(0, load(regain));
        chosen = items(regain.getAppContext().getGroupById(AppRegainContext.GROUP_UPDATEABLE),
                "cloud.trip.alpha", "cloud.trip.beta");
        assertEquals(2, chosen.size());
        done = run(regain, false, chosen);
        assertEquals(0, done.getInt("result"));
        assertEquals(2, done.getInt("countOfAdd"));
        assertArrayEquals(PhoneApps.apkBytes("cloud.trip.alpha", 2),
                Files.readAllBytes(Devices.getDownloadFile("cloud.trip.alpha").toPath()));
        assertArrayEquals(PhoneApps.apkBytes("cloud.trip.beta", 3),
                Files.readAllBytes(Devices.getDownloadFile("cloud.trip.beta").toPath()));
    }

    @Test
    public void deletingRemovesOnlyTheChosenAppsFromTheCloud() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "cloud.del.alpha", 1, 0);
        PhoneApps.install(context, folder.getRoot(), "cloud.del.beta", 1, 0);
        PhoneApps.install(context, folder.getRoot(), "cloud.del.gamma", 1, 0);
        assertEquals(0, runNet(true).getInt("result"));
        assertEquals("[cloud.del.alpha, cloud.del.beta, cloud.del.gamma]",
                new TreeSet<String>(host.apps.backedUp("ann@example.com").keySet()).toString());

        // The delete screen lists the cloud's apps; the user deletes two of them.
        AppTaskHolder delete = AppTaskHolder.getDeleteTaskHolder();
        assertEquals(0, load(delete));
        List<ListItem> chosen = items(delete.getAppContext().getGroupById(AppRegainContext.GROUP_UPDATEABLE),
                "cloud.del.alpha", "cloud.del.gamma");
        assertEquals(2, chosen.size());
        Bundle done = run(delete, false, chosen);

        assertEquals(context.getString(R.string.document_delete_success, 2) + context.getString(R.string.app_count)
                + context.getString(R.string.onekey_module_app), done.getString("message"));
        assertEquals("[cloud.del.beta]", host.apps.backedUp("ann@example.com").keySet().toString());
    }

    @Test
    public void anApkTheCloudKeepsIsLinkedNotUploadedAgain() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "cloud.link.alpha", 6, 0);
        PhoneApps.install(context, folder.getRoot(), "cloud.link.beta", 1, 0);
        // Somebody else backed up the very same alpha before.
        AppService.Apk kept = new AppService.Apk();
        kept.packageName = "cloud.link.alpha";
        kept.versionCode = 6;
        kept.publicKey = ((LocalAppInfo) Devices.tryToLoad(context, "cloud.link.alpha")).getPKMD5();
        kept.data = new byte[] {1, 2, 3};
        host.apps.apks.put("cloud.link.alpha|6|" + kept.publicKey, kept);

        assertEquals(0, runNet(true).getInt("result"));

        Map<String, List<AppService.Apk>> cloud = host.apps.backedUp("ann@example.com");
        assertEquals(2, cloud.size());
        assertSame(kept, cloud.get("cloud.link.alpha").get(0));
        assertEquals(2, host.apps.apks.size());
    }

    @Test
    public void restoreFetchesOnlyAppsMissingOrOlderOnThePhone() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "cloud.newer.alpha", 5, 0);
        PhoneApps.install(context, folder.getRoot(), "cloud.newer.beta", 2, 0);
        PhoneApps.install(context, folder.getRoot(), "cloud.newer.gamma", 4, 1);
        assertEquals(0, runNet(true).getInt("result"));
        // Later the phone has an older alpha, the same beta and no gamma.
        PhoneApps.install(context, folder.getRoot(), "cloud.newer.alpha", 3, 0);
        PhoneApps.uninstall(context, "cloud.newer.gamma");

        Bundle done = runNet(false);

        assertEquals(0, done.getInt("result"));
        assertEquals(2, done.getInt("countOfAdd"));
        assertArrayEquals(PhoneApps.apkBytes("cloud.newer.alpha", 5),
                Files.readAllBytes(Devices.getDownloadFile("cloud.newer.alpha").toPath()));
        assertTrue(Devices.getDownloadFile("cloud.newer.gamma").isFile());
        assertFalse(Devices.getDownloadFile("cloud.newer.beta").exists());
    }

    /** Backs up or restores every app through the one-key cloud manager. */
    private Bundle runNet(boolean backup) throws Exception {
        final Bundle[] finished = new Bundle[1];
        if (backup) {
            NetAppManagerImpl.getInstance().startBackup(context, HolderRun.listener(finished, false));
        } else {
            NetAppManagerImpl.getInstance().startRestore(context, HolderRun.listener(finished, false));
        }
        PhoneState.waitFor(() -> finished[0] != null);
        return finished[0];
    }

    /** Loads the holder's screen data; answers what the screen's handler is told. */
    private int load(AppTaskHolder holder) throws Exception {
        final List<Integer> told = new ArrayList<Integer>();
        holder.loadData(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.what);
            }
        });
        PhoneState.waitFor(() -> !told.isEmpty());
        return told.get(0);
    }

    private Bundle run(AppTaskHolder holder, boolean backup, List<ListItem> chosen) throws Exception {
        final Bundle[] finished = new Bundle[1];
        if (backup) {
            holder.startBackupTask(context, chosen, HolderRun.listener(finished, false));
        } else {
            holder.startRestoreTask(context, chosen, HolderRun.listener(finished, false));
        }
        PhoneState.waitFor(() -> finished[0] != null);
        return finished[0];
    }

    private static List<ListItem> items(List<ListItem> group, String... packageNames) {
        List<ListItem> chosen = new ArrayList<ListItem>();
        for (ListItem item : group) {
            if (Arrays.asList(packageNames).contains(item.getPackageName())) {
                chosen.add(item);
            }
        }
        return chosen;
    }
}
