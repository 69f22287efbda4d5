package com.lenovo.leos.cloud.sync.smsv2.task.taskholder;

import static host.phone.PhoneMessages.SMS;
import static host.phone.PhoneMessages.rows;
import static host.phone.PhoneMessages.sms;
import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import host.Host;
import host.HolderRun;
import host.cloud.CloudServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

/** SMS to and from the cloud by conversation, time range and keyword. */
@RunWith(AppProcessRunner.class)
public class SmsCloudTaskTest {

    static final String USER = "alice@example.com";
    static final long T = 1700000000000L;

    /** Runs the SMS holder as the SMS home page does and returns the finish bundle. */
    public static Bundle run(Context c, int taskType, int chooseType, Object choice) throws Exception {
        final Bundle[] finished = new Bundle[1];
        TaskHoldersManager.init(taskType, 1);
        TaskHoldersManager.start(c, HolderRun.listener(finished, false), chooseType, choice);
        // The task leaves the sync API's running list right after it reports its finish.
        waitFor(() -> finished[0] != null && LCPSyncAPICloudImpl.getInstance(c).getRunningTaskID().isEmpty());
        return finished[0];
    }

    /** The bodies kept in the cloud for the user. */
    static TreeSet<String> cloudBodies(Host host) {
        TreeSet<String> bodies = new TreeSet<String>();
        for (JSONObject sms : new ArrayList<JSONObject>(host.sms.store(USER).sms)) {
            bodies.add(sms.optString("body"));
        }
        return bodies;
    }

    static Host phoneWithThreeConversations() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        sms(host.app, "5551001", T, 1, "ann one");
        sms(host.app, "5551001", T + 60000, 2, "ann two");
        sms(host.app, "5551002", T + 120000, 1, "bob lunch");
        sms(host.app, "5551003", T + 40L * 24 * 3600 * 1000, 1, "cat later");
        return host;
    }

    @Test
    public void chosenConversationsGoToTheCloudAndComeBack() throws Exception {
        Host host = phoneWithThreeConversations();
        Context c = host.app;
        List<SmsConversation> conversations = new SmsBackupManageImpl(c).queryConversation(-1, 0);
        assertEquals(3, conversations.size());
        List<SmsConversation> chosen = new ArrayList<SmsConversation>();
        for (SmsConversation conversation : conversations) {
            if (!"5551003".equals(conversation.getAddress())) {
                chosen.add(conversation);
            }
        }
        Bundle backup = run(c, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, chosen);
        assertEquals(0, backup.getInt("result"));
        assertEquals(new TreeSet<String>(Arrays.asList("ann one", "ann two", "bob lunch")), cloudBodies(host));

        // Backing up again sends nothing new.
        run(c, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, chosen);
        assertEquals(3, host.sms.store(USER).sms.size());

        List<String> before = rows(c, SMS, new String[]{"address", "date", "type", "body"}, "date");
        c.getContentResolver().delete(SMS, "address != ?", new String[]{"5551003"});
        Bundle restore = run(c, 2, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertEquals(0, restore.getInt("result"));
        assertEquals(before, rows(c, SMS, new String[]{"address", "date", "type", "body"}, "date"));
    }

    @Test
    public void timeRangeAndKeywordChooseTheMessages() throws Exception {
        Host host = phoneWithThreeConversations();
        Context c = host.app;
        // Time range: everything in the first day but one excluded message.
        Sms excluded = new SmsBackupManageImpl(c).querySms(null, null, "lunch", -1, 0).get(0);
        run(c, 1, SmsV2TaskHolder.SMSV2_SELECT_TIME_TASK,
                new SmsChooseResult(true, T - 1000, T + 24L * 3600 * 1000, Arrays.asList(excluded), 2));
        assertEquals(new TreeSet<String>(Arrays.asList("ann one", "ann two")), cloudBodies(host));

        // Keyword: the messages holding it, whatever their case.
        run(c, 1, SmsV2TaskHolder.SMSV2_SEARCH_KEYWORD_TASK,
                new SmsChooseResult(true, null, null, new ArrayList<Sms>(), "LAT", 1));
        assertEquals(new TreeSet<String>(Arrays.asList("ann one", "ann two", "cat later")), cloudBodies(host));

        // Restore by keyword brings back only the matching messages.
        c.getContentResolver().delete(SMS, null, null);
        run(c, 2, SmsV2TaskHolder.SMSV2_SEARCH_KEYWORD_TASK,
                new SmsChooseResult(true, null, null, new ArrayList<Sms>(), "ann", 2));
        assertEquals(Arrays.asList("ann one", "ann two"), rows(c, SMS, new String[]{"body"}, "date"));

        // Restore by time range brings back the later month only.
        run(c, 2, SmsV2TaskHolder.SMSV2_SELECT_TIME_TASK,
                new SmsChooseResult(true, T + 24L * 3600 * 1000, T + 60L * 24 * 3600 * 1000, new ArrayList<Sms>(), 1));
        assertEquals(Arrays.asList("ann one", "ann two", "cat later"), rows(c, SMS, new String[]{"body"}, "date"));
    }

    @Test
    public void keywordWithSlashFindsAndBacksUpOnlyMessagesHoldingIt() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        sms(c, "5551001", T, 1, "pay 1/2 now");
        sms(c, "5551002", T + 60000, 1, "pay 12 now");

        // The list the search screen shows.
        List<String> found = new ArrayList<String>();
        for (Sms sms : new SmsBackupManageImpl(c).querySms(null, null, "1/2", -1, 0)) {
            found.add(sms.getBody());
        }
        assertEquals(Arrays.asList("pay 1/2 now"), found);

        // Backing up everything the search found.
        run(c, 1, SmsV2TaskHolder.SMSV2_SEARCH_KEYWORD_TASK,
                new SmsChooseResult(true, null, null, new ArrayList<Sms>(), "1/2", 1));
        assertEquals(new TreeSet<String>(Arrays.asList("pay 1/2 now")), cloudBodies(host));
    }

    @Test
    public void conversationBackupFailsWhenTheCloudRejectsTheChecksum() throws Exception {
        Host host = phoneWithThreeConversations();
        rejectWithAnError(host, "pcs/v3/checksum");

        Bundle backup = run(host.app, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertNotEquals(0, backup.getInt("result"));
        assertEquals(0, host.sms.store(USER).sms.size());
    }

    @Test
    public void backupFailsWhenTheCloudRejectsTheUpload() throws Exception {
        Host host = phoneWithThreeConversations();
        rejectWithAnError(host, "pcs/v3/backup");

        assertNotEquals(0, run(host.app, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null).getInt("result"));
        assertNotEquals(0, run(host.app, 1, SmsV2TaskHolder.SMSV2_SEARCH_KEYWORD_TASK,
                new SmsChooseResult(true, null, null, new ArrayList<Sms>(), "ann", 2)).getInt("result"));
    }

    /** The cloud's reply on path comes gzipped, as the cloud sends it, but with an error result. */
    private static void rejectWithAnError(Host host, String path) throws Exception {
        byte[] rejected = GzipUtil.gzip("{\"result\":1,\"error\":\"busy\"}".getBytes("UTF-8"));
        host.server.route("rpms001", path, true,
                request -> new CloudServer.Response(200, "application/octet-stream", rejected));
    }

    @Test
    public void laterRunsSendAndFetchOnlyWhatDiffers() throws Exception {
        Host host = phoneWithThreeConversations();
        Context c = host.app;
        sms(c, "+86 555-1004", T + 180000, 1, "dan formatted");
        run(c, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertEquals(5, host.sms.store(USER).sms.size());

        // A new message in a month already backed up, and a message locked since.
        sms(c, "5551002", T + 240000, 2, "bob reply");
        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        c.getContentResolver().update(SMS, locked, "body = ?", new String[]{"ann one"});
        run(c, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertEquals(6, host.sms.store(USER).sms.size());
        for (JSONObject sms : host.sms.store(USER).sms) {
            assertEquals(sms.optString("body"), "ann one".equals(sms.optString("body")) ? 1 : 0, sms.optInt("locked"));
        }

        // One message gone from a month whose others stay: only it comes back.
        List<String> before = rows(c, SMS, new String[]{"address", "date", "type", "body", "locked"}, "date");
        c.getContentResolver().delete(SMS, "body in (?, ?)", new String[]{"ann two", "dan formatted"});
        run(c, 2, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertEquals(before, rows(c, SMS, new String[]{"address", "date", "type", "body", "locked"}, "date"));
    }

    @Test
    public void moreMessagesThanOneRequestHoldsGoInSeveral() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        for (int i = 0; i < 1205; i++) {
            sms(c, i % 2 == 0 ? "5551001" : "5551002", T + i * 60000L, 1 + i % 2, "message " + i);
        }
        run(c, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertEquals(1205, host.sms.store(USER).sms.size());

        List<String> before = rows(c, SMS, new String[]{"address", "date", "type", "body"}, "date");
        c.getContentResolver().delete(SMS, "body in (?, ?, ?)", new String[]{"message 0", "message 1001", "message 1204"});
        run(c, 2, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertEquals(before, rows(c, SMS, new String[]{"address", "date", "type", "body"}, "date"));
    }

    @Test
    public void backupStartedWhileAnotherRunsFinishesAsFailed() throws Exception {
        Host host = phoneWithThreeConversations();
        Context c = host.app;
        // The first backup waits for the cloud's checksum answer.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        host.server.route("rpms001", "pcs/v3/checksum", true, request -> {
            asked.countDown();
            release.await(20, TimeUnit.SECONDS);
            return CloudServer.Response.status(503, "busy");
        });
        final Bundle[] first = new Bundle[1];
        TaskHoldersManager.init(1, 1);
        TaskHoldersManager.start(c, HolderRun.listener(first, false), SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        waitFor(() -> asked.getCount() == 0);

        final Bundle[] second = new Bundle[1];
        TaskHoldersManager.init(1, 1);
        TaskHoldersManager.start(c, HolderRun.listener(second, false), SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        waitFor(() -> second[0] != null);
        assertEquals(2, second[0].getInt("result"));

        release.countDown();
        waitFor(() -> first[0] != null && LCPSyncAPICloudImpl.getInstance(c).getRunningTaskID().isEmpty());
    }
}
