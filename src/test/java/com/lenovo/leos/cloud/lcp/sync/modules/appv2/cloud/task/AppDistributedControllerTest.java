package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.Devices;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import host.Host;
import host.LcpRun;
import host.phone.PhoneApps;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class AppDistributedControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private Context context;
    /** The APKs handed to the user to install, as the resolver hears of them. */
    private final List<String> toInstall = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        context = host.app;
        host.signIn("lcp.apps@example.com", "secret");
    }

    @Test
    public void appsBackedUpThroughTheApiComeBackForInstalling() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "lcp.trip.alpha", 4, 0);
        PhoneApps.install(context, folder.getRoot(), "lcp.trip.beta", 9, 1);

        Bundle done = LcpRun.cloud(context, TaskID.BackupTaskID.APP, resolver(null));
        assertEquals(0, done.getInt("result"));
        assertEquals(2, done.getInt("countOfAdd"));
        assertArrayEquals(PhoneApps.apkBytes("lcp.trip.beta", 9),
                host.apps.backedUp("lcp.apps@example.com").get("lcp.trip.beta").get(0).data);

        PhoneApps.uninstall(context, "lcp.trip.alpha");
        PhoneApps.uninstall(context, "lcp.trip.beta");
        done = LcpRun.cloud(context, TaskID.RestoreTaskID.APP, resolver(null));

        assertEquals(0, done.getInt("result"));
        Collections.sort(toInstall);
        assertEquals(Arrays.asList(Devices.getDownloadFile("lcp.trip.alpha").getPath(),
                Devices.getDownloadFile("lcp.trip.beta").getPath()), toInstall);
        assertArrayEquals(PhoneApps.apkBytes("lcp.trip.alpha", 4),
                Files.readAllBytes(Devices.getDownloadFile("lcp.trip.alpha").toPath()));
    }

    @Test
    public void onlyTheAppsTheUserPicksAreBackedUp() throws Exception {
        PhoneApps.install(context, folder.getRoot(), "lcp.pick.alpha", 1, 0);
        PhoneApps.install(context, folder.getRoot(), "lcp.pick.beta", 1, 0);
        PhoneApps.install(context, folder.getRoot(), "lcp.pick.gamma", 1, 0);

        Bundle done = LcpRun.cloud(context, TaskID.BackupTaskID.APP,
                resolver(Arrays.asList("lcp.pick.alpha", "lcp.pick.gamma")));

        assertEquals(2, done.getInt("countOfAdd"));
        assertEquals("[lcp.pick.alpha, lcp.pick.gamma]",
                new TreeSet<String>(host.apps.backedUp("lcp.apps@example.com").keySet()).toString());
    }

    private ProblemResolver resolver(final List<String> picked) {
        return new ProblemResolver() {
            public Object resolve(String problem, Map<String, Object> details) {
                if (AppDistributedController.PROBLEM_SELECT_APPS.equals(problem)) {
                    return picked;
                }
                if (AppDistributedController.PROBLEM_SILENT_INSTALL_FAILED.equals(problem)) {
                    toInstall.add((String) details.get(AppDistributedController.PROBLEM_KEY_PATH));
                }
                return null;
            }
        };
    }
}
