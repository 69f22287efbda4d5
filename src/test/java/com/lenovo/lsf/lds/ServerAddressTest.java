package com.lenovo.lsf.lds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    public void nothingCachedRestoresNull() {
        assertNull(ServerAddress.restore(context, "rpms001-address.cache"));
    }
}
