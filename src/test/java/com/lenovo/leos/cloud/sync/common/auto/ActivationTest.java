package com.lenovo.leos.cloud.sync.common.auto;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import host.Host;
import host.cloud.CloudServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

/**
 * The activation report (nothing in the app starts it; other apps or a later build call
 * checkAndRun).
 */
@RunWith(AppProcessRunner.class)
public class ActivationTest {

    @Test
    public void deviceIsReportedOnceAccepted() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        assertTrue(Activation.checkAndRun(host.app, false));
        waitFor(() -> host.common.activations.size() == 1);
        JSONObject device = host.common.activations.get(0);
        assertEquals(host.app.getPackageName(), device.getString("package_name"));
        assertEquals("alice@example.com", device.getJSONObject("properties").getString("lenovo_user_name"));
        waitFor(() -> SettingTools.readBoolean(host.app, Activation.KEY_ACTIVATION, false));

        // Activated once, it is not reported again.
        assertFalse(Activation.checkAndRun(host.app, false));
    }

    @Test
    public void refusedReportIsTriedAgain() throws Exception {
        Host host = Host.start();
        final AtomicInteger tries = new AtomicInteger();
        host.server.route("rrpt001", "activate.action", false, request -> {
            tries.incrementAndGet();
            return CloudServer.Response.status(500, "down");
        });
        assertTrue(Activation.checkAndRun(host.app, false));
        // A check while the first try's thread is still ending marks the device activated without
        // a report, so the next try comes once that thread is gone, as the next unlock would.
        waitFor(() -> tries.get() == 1 && !SettingTools.readBoolean(host.app, Activation.KEY_ACTIVATION, true)
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ActivationThread")));
        assertTrue(Activation.checkAndRun(host.app, false));
        waitFor(() -> tries.get() == 2);
    }
}
