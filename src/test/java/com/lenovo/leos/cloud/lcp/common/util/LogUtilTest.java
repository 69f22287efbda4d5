package com.lenovo.leos.cloud.lcp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.AppProcessRunner;
import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppProcessRunner.class)
public class LogUtilTest {

    @Test
    public void feedbackLogReachesTheServer() throws Exception {
        Host host = Host.start();
        LogUtil.init(host.app);
        LogUtil.e("something failed");
        assertTrue(LogUtil.upload("1.0", "model|35|1", "alice@example.com", "It crashed"));
        JSONObject sent = host.common.feedback.get(0);
        assertEquals("alice@example.com", sent.getString("submitMail"));
        assertTrue(sent.getString("content").startsWith("It crashed"));
        assertTrue(sent.getString("content").contains("something failed"));
    }
}
