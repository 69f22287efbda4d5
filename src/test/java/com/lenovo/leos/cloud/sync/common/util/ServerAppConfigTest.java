package com.lenovo.leos.cloud.sync.common.util;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.lps.cloud.sync.row.SYNCitMainActivity;
import com.lenovo.lsf.account.PsAuthenServiceL;

import host.Host;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.Shadows;

@RunWith(AppProcessRunner.class)
public class ServerAppConfigTest {

    /** The main screen fetches the app config, and the web portal it names opens for the user. */
    @Test
    public void mainScreenFetchesConfigAndPortalOpensForUser() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        SYNCitMainActivity main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        waitFor(() -> SettingTools.readString(host.app, "APP_CONFIG", null) != null);
        String portal = new JSONObject(SettingTools.readString(host.app, "APP_CONFIG", null))
                .getString("mobilePortalIndexUrl");
        assertEquals(host.server.addressOf("rpim001") + "portal/index.html", portal);

        String ticket = PsAuthenServiceL.getStData(host.app, "contact.cloud.lps.lenovo.com");
        AppManagerUtil.requestCloud(main, ticket);
        Intent view = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(portal + "?lpsust="));
        InputStream page = new URL(view.getDataString()).openStream();
        try {
            assertTrue(new java.util.Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("alice@example.com"));
        } finally {
            page.close();
        }
    }

    /** Without a signed-in user nothing is fetched. */
    @Test
    public void nothingIsFetchedWithoutUser() throws Exception {
        Host.start();
        final boolean[] done = new boolean[1];
        ServerAppConfig.readConfigFromNetwork(org.robolectric.RuntimeEnvironment.getApplication(), () -> done[0] = true);
        waitFor(() -> done[0]);
        assertNull(SettingTools.readString(org.robolectric.RuntimeEnvironment.getApplication(), "APP_CONFIG", null));
    }
}
