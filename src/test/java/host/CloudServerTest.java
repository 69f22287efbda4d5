package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;


import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.lsf.lds.ServerAddressManager;

@RunWith(AppProcessRunner.class)
public class CloudServerTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @Test
    public void serverAddressesComeFromTheAddressService() {
        assertEquals(host.server.addressOf("rpim001"), ServerAddressManager.getServerAddress(host.app, "rpim001"));
        host.signIn("alice@example.com", "secret");
        // With a signed-in user the lookup goes by the account's region.
        assertEquals(host.server.addressOf("rpms001"), LDSUtil.getSmsServer(host.app)[0]);
    }

    @Test
    public void feedbackLogReachesTheServer() throws Exception {
        LogUtil.init(host.app);
        LogUtil.e("something failed");
        assertTrue(LogUtil.upload("1.0", "model|35|1", "alice@example.com", "It crashed"));
        JSONObject sent = host.common.feedback.get(0);
        assertEquals("alice@example.com", sent.getString("submitMail"));
        assertTrue(sent.getString("content").startsWith("It crashed"));
        assertTrue(sent.getString("content").contains("something failed"));
    }
}
