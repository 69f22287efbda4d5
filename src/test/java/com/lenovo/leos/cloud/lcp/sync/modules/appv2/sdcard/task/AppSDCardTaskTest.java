package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.ResultCode;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.app.data.util.LenovoShell;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Host;
import host.LcpRun;
import host.phone.PhoneApps;
import host.phone.PhoneState;
import host.root.RootDaemon;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import host.AppProcessRunner;
import org.robolectric.Shadows;

@RunWith(AppProcessRunner.class)
public class AppSDCardTaskTest {

    private static final String STORE_INSTALL = "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL";

    /** The phone's root command daemon (on the fixed port that the app dials). */
    private RootDaemon root;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private Context context;
    private File backup;
    /** The APKs handed to the user to install, as the resolver hears of them. */
    private final List<String> toInstall = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        context = host.app;
        root = new RootDaemon(new File("target/phone-root")).start();
        root.share(Environment.getDataDirectory(), Environment.getExternalStorageDirectory(),
                context.getFilesDir(), context.getCacheDir());
        backup = new File(Environment.getExternalStorageDirectory(), "backup/" + System.nanoTime() + "-APP-backup");
    }

    @After
    public void tearDown() throws Exception {
        root.stop();
    }

    @Test
    public void appsAndTheirDataGoToTheCardAndTheApksComeBackForInstalling() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "lsd.trip.alpha", 2, 0);
        PhoneApps.install(context, folder.getRoot(), "lsd.trip.beta", 8, 1);
        writeData("lsd.trip.alpha", "alpha's notes");
        writeData("lsd.trip.beta", "beta's notes");

        assertEquals(0, LcpRun.local(context, TaskID.BackupTaskID.APP, resolver()).getInt("result"));
        assertEquals("[lsd.trip.alpha2.apk, lsd.trip.beta8.apk]", sorted(new File(backup, "software").list()));
        assertEquals("[lsd.trip.alpha.tar.gz, lsd.trip.beta.tar.gz]", sorted(new File(backup, "data").list()));

        describeCopies();
        assertEquals(0, LcpRun.local(context, TaskID.RestoreTaskID.APP, resolver()).getInt("result"));
        Collections.sort(toInstall);
        assertEquals(Arrays.asList(new File(backup, "software/lsd.trip.alpha2.apk").getPath(),
                new File(backup, "software/lsd.trip.beta8.apk").getPath()), toInstall);
    }

    @Test
    public void anAppTheStoreInstallsGetsItsDataBack() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "lsd.data.alpha", 3, 0);
        PhoneApps.install(context, folder.getRoot(), "lsd.data.beta", 1, 0);
        writeData("lsd.data.alpha", "alpha's notes");
        writeData("lsd.data.beta", "beta's notes");
        assertEquals(0, LcpRun.local(context, TaskID.BackupTaskID.APP, resolver()).getInt("result"));
        writeData("lsd.data.alpha", "changed since");
        writeData("lsd.data.beta", "changed since");
        describeCopies();

        // The phone's app store installs the apps it is asked to without asking the user.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.lenovo.leos.appstore";
        store.activityInfo.name = "com.lenovo.leos.appstore.Installer";
        Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(STORE_INSTALL), store);
        final int[] seen = new int[1];
        Bundle done = LcpRun.local(context, TaskID.RestoreTaskID.APP, resolver(), () -> storeInstalls(seen));

        assertEquals(0, done.getInt("result"));
        assertEquals(2, done.getInt("countOfAdd"));
        assertEquals("alpha's notes", readData("lsd.data.alpha"));
        assertEquals("beta's notes", readData("lsd.data.beta"));
        assertTrue(toInstall.isEmpty());
    }

    @Test
    public void restoreWithNoAppToLeaveOutStillHandsEveryApkToInstall() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "lsd.nofilter.alpha", 4, 0);
        PhoneApps.install(context, folder.getRoot(), "lsd.nofilter.beta", 6, 1);
        assertEquals(0, LcpRun.local(context, TaskID.BackupTaskID.APP, resolver()).getInt("result"));
        describeCopies();

        // The caller names no app to leave out of the restore.
        final ProblemResolver asked = resolver();
        ProblemResolver noFilter = (problem, details) ->
                AppSDcardRestoreTask.APP_PACKAGE_NAME_NEED_FILTER.equals(problem) ? null : asked.resolve(problem, details);
        assertEquals(0, LcpRun.local(context, TaskID.RestoreTaskID.APP, noFilter).getInt("result"));
        assertEquals("[lsd.nofilter.alpha4.apk, lsd.nofilter.beta6.apk]",
                sorted(toInstall.stream().map(apk -> new File(apk).getName()).toArray(String[]::new)));
    }

    @Test
    public void cancellingDuringTheCopyEndsTheBackupAsCancelled() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "lsd.cancel.alpha", 1, 0);
        PhoneApps.install(context, folder.getRoot(), "lsd.cancel.beta", 1, 0);
        final LCPSyncAPILocalImpl api = LCPSyncAPILocalImpl.getInstance(context);
        final Bundle[] finished = new Bundle[1];
        api.setProgressListenter(TaskID.BackupTaskID.APP, new ProgressListener() {
            public void onStart(Bundle params) {
            }

            public void onProgress(long progress, long total, Bundle params) {
                // The user cancels as soon as the copy of the APKs shows progress.
                if (progress > 0) {
                    api.cancel(TaskID.BackupTaskID.APP);
                }
            }

            public void onSubProgress(long progress, long total, Bundle params) {
            }

            public void onFinish(Bundle params) {
                finished[0] = params;
            }
        });
        api.setProblemResolver(TaskID.BackupTaskID.APP, resolver());
        api.backup(TaskID.BackupTaskID.APP);
        PhoneState.waitFor(() -> finished[0] != null && !api.getRunningTaskID().contains(TaskID.BackupTaskID.APP));

        assertEquals(ResultCode.RESULT_CANCEL, finished[0].getInt("result"));
    }

    @Test
    public void aRootCommandThatFailsIsReportedAsFailed() throws Exception {
        File present = new File(context.getFilesDir(), "present");
        present.createNewFile();
        File missing = new File(context.getFilesDir(), "missing");
        assertTrue(RootUtils.getInstance(context).runRootCommand("chmod 755 " + present));
        assertFalse(RootUtils.getInstance(context).runRootCommand("chmod 755 " + missing));

        LenovoShell shell = new LenovoShell();
        shell.setGaldevioContext(context);
        assertFalse(shell.runWaitFor("chmod 755 " + missing).success());
    }

    /** As the app store does: installs each app it was asked for and tells the asker. */
    private void storeInstalls(int[] seen) {
        List<Intent> sent = Shadows.shadowOf(host.app).getBroadcastIntents();
        for (; seen[0] < sent.size(); seen[0]++) {
            Intent asked = sent.get(seen[0]);
            if (STORE_INSTALL.equals(asked.getAction())) {
                context.sendBroadcast(new Intent("com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED")
                        .putExtra("packagename", asked.getStringExtra("packagename"))
                        .putExtra("versioncode", asked.getStringExtra("versioncode"))
                        .putExtra("resultcode", 1));
            }
        }
    }

    private void describeCopies() throws Exception {
        for (String apk : new File(backup, "software").list(
                (dir, name) -> name.startsWith("lsd."))) {
            String packageName = apk.replaceAll("[0-9]+\\.apk$", "");
            PhoneApps.describeCopy(context, new File(backup, "software/" + apk), packageName);
        }
    }

    /** The app's own data on the phone, /data/data/<package>/files/notes.txt. */
    private static File dataFile(String packageName) {
        return new File(Environment.getDataDirectory(), "data/" + packageName + "/files/notes.txt");
    }

    private static void writeData(String packageName, String text) throws Exception {
        File f = dataFile(packageName);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String readData(String packageName) throws Exception {
        return new String(Files.readAllBytes(dataFile(packageName).toPath()), StandardCharsets.UTF_8);
    }

    /** The test's own apps among the names (the backup holds this app too). */
    private static String sorted(String[] names) {
        List<String> list = new ArrayList<String>();
        for (String name : names) {
            if (name.startsWith("lsd.")) {
                list.add(name);
            }
        }
        Collections.sort(list);
        return list.toString();
    }

    private ProblemResolver resolver() {
        return new ProblemResolver() {
            public Object resolve(String problem, Map<String, Object> details) {
                if (AppSDcardBackupTask.APP_BACKUP_FILE_FULL_PATH.equals(problem)
                        || AppSDcardRestoreTask.PROBLEM_FIND_FILE_PATH.equals(problem)) {
                    return backup.getPath();
                }
                if (AppSDcardRestoreTask.APP_PACKAGE_NAME_NEED_FILTER.equals(problem)) {
                    return context.getPackageName();
                }
                if (AppSDcardRestoreTask.PROBLEM_SILENT_INSTALL_FAILED.equals(problem)) {
                    toInstall.add((String) details.get(AppSDcardRestoreTask.PROBLEM_KEY_PATH));
                }
                return null;
            }
        };
    }
}
