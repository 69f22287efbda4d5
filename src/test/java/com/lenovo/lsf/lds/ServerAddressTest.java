package com.lenovo.lsf.lds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;

import host.Host;
import host.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(AppProcessRunner.class)
public class ServerAddressTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ServerAddress savedAndRestored(String ttl) {
        String xml = "<Services><SID>rpim001</SID>" + ttl
                + "<Address>http://a.example/</Address><Address>http://b.example/</Address></Services>";
        ServerAddress.parse(xml).save(context, "rpim001-address.cache");
        return ServerAddress.restore(context, "rpim001-address.cache");
    }

    @Test
    public void cachedAddressLivesForItsTtl() {
        ServerAddress fresh = savedAndRestored("<TTL>3600</TTL>");
        assertArrayEquals(new String[] {"http://a.example/", "http://b.example/"}, fresh.getAddress());
        assertFalse(fresh.isExpired());

        assertTrue(savedAndRestored("<TTL>0</TTL>").isExpired());
        // Without a TTL the cached address never expires.
        assertFalse(savedAndRestored("").isExpired());
    }

    @Test
    public void serverAddressesComeFromTheAddressService() throws Exception {
        Host host = Host.start();
        assertEquals(host.server.addressOf("rpim001"), ServerAddressManager.getServerAddress(host.app, "rpim001"));
        host.signIn("alice@example.com", "secret");
        // With a signed-in user the lookup goes by the account's region.
        assertEquals(host.server.addressOf("rpms001"), LDSUtil.getSmsServer(host.app)[0]);
    }

    @Test
    public void aBrokenAddressReplyFallsBackToTheDefaultAddress() throws Exception {
        Host host = Host.start();
        // The address service's root answers an error page instead of the address list.
        host.server.route("lds", "addr/1.0/query", false, request -> CloudServer.Response.xml(
                "<html><body><h1>Service Unavailable</h1><hr></body></html>"));
        ServerAddressManager.setCachedLds(host.app, host.server.addressOf("lds"));
        assertEquals("http://pbs.service.example/", ServerAddressManager.getServerAddress(host.app, "rwebdsk"));
    }
}
