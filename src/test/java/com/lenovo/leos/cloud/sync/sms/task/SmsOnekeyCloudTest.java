package com.lenovo.leos.cloud.sync.sms.task;

import static host.phone.PhoneMessages.CALLS;
import static host.phone.PhoneMessages.CALL_COLUMNS;
import static host.phone.PhoneMessages.SMS;
import static host.phone.PhoneMessages.SMS_COLUMNS;
import static host.phone.PhoneMessages.call;
import static host.phone.PhoneMessages.rows;
import static host.phone.PhoneMessages.sms;
import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.sms.serivce.BlackListSmsService;

import host.Host;
import host.HolderRun;
import host.cloud.CloudServer;
import host.phone.PhoneContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

/** One-key cloud backup and restore of SMS and call log; blacklisted numbers stay on the phone. */
@RunWith(AppProcessRunner.class)
public class SmsOnekeyCloudTest {

    private static final String USER = "alice@example.com";

    /** Runs the one-key holder for the modules and returns the bundle that ends the whole run. */
    private static Bundle run(Context c, int taskType, String... modules) throws Exception {
        final Bundle[] finished = new Bundle[1];
        TaskHoldersManager.init(taskType, 5);
        TaskHoldersManager.start(c, modules, HolderRun.listener(finished, true));
        waitFor(() -> finished[0] != null);
        return finished[0];
    }

    private static List<String> cloud(List<JSONObject> items, String key) {
        List<String> values = new ArrayList<String>();
        for (JSONObject item : new ArrayList<JSONObject>(items)) {
            values.add(item.optString(key));
        }
        java.util.Collections.sort(values);
        return values;
    }

    @Test
    public void oneKeyBacksUpAndRestoresSmsAndCalls() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long t = 1700000000000L;
        sms(c, "5551001", t, 1, "hello");
        sms(c, "5551001", t + 60000, 2, "hi back");
        sms(c, "+86 555 1002", t + 120000, 1, "buy now");
        call(c, "5551001", t, 1, 30);
        call(c, "5551003", t + 5000, 2, 12);
        new BlackListSmsService(c).add(Arrays.asList("5551002"));

        run(c, 1, "sms", "calllog");
        assertEquals(Arrays.asList("hello", "hi back"), cloud(host.sms.store(USER).sms, "body"));
        assertEquals(Arrays.asList("5551001", "5551003"), cloud(host.sms.store(USER).calls, "number"));

        List<String> smsBefore = rows(c, SMS, SMS_COLUMNS, "date");
        List<String> callsBefore = rows(c, CALLS, CALL_COLUMNS, "date");
        c.getContentResolver().delete(SMS, "address = ?", new String[]{"5551001"});
        c.getContentResolver().delete(CALLS, null, null);
        run(c, 2, "sms", "calllog");
        assertEquals(smsBefore, rows(c, SMS, SMS_COLUMNS, "date"));
        assertEquals(callsBefore, rows(c, CALLS, CALL_COLUMNS, "date"));
    }

    @Test
    public void restoreAddsOnlyWhatThePhoneLacksAndTakesTheCloudsLock() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long t = 1700000000000L;
        sms(c, "5551001", t, 1, "hello");
        sms(c, "5551001", t + 60000, 2, "hi back");
        sms(c, "+86 555 1002", t + 120000, 1, "see you");
        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        c.getContentResolver().update(SMS, locked, "body = ?", new String[]{"hello"});
        run(c, 1, "sms");
        List<String> before = rows(c, SMS, new String[]{"address", "date", "body", "locked"}, "date");

        c.getContentResolver().delete(SMS, "body = ?", new String[]{"hi back"});
        locked.put("locked", 0);
        c.getContentResolver().update(SMS, locked, null, null);
        run(c, 2, "sms");
        assertEquals(before, rows(c, SMS, new String[]{"address", "date", "body", "locked"}, "date"));
    }

    @Test
    public void restoreWritesEveryMonthItFetches() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long november = 1700000000000L;
        long december = november + 30L * 24 * 3600 * 1000;
        for (int i = 0; i < 30; i++) {
            sms(c, "5551001", november + i * 60000L, 1, "november " + i);
        }
        for (int i = 0; i < 20; i++) {
            sms(c, "5551001", december + i * 60000L, 2, "december " + i);
        }
        run(c, 1, "sms");
        assertEquals(50, host.sms.store(USER).sms.size());

        List<String> before = rows(c, SMS, SMS_COLUMNS, "date");
        c.getContentResolver().delete(SMS, null, null);
        run(c, 2, "sms");
        assertEquals(before, rows(c, SMS, SMS_COLUMNS, "date"));
    }

    @Test
    public void copiesOfAMessageInOneSecondGoUpOnceAndOnlyOneStaysOnThePhone() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long t = 1700000000000L;
        // Two copies of "x" in the same second, with "y" between them in date order.
        sms(c, "5551001", t + 500, 1, "x");
        sms(c, "5551001", t + 200, 1, "y");
        sms(c, "5551001", t, 1, "x");

        run(c, 1, "sms");
        assertEquals(Arrays.asList("x", "y"), cloud(host.sms.store(USER).sms, "body"));
        assertEquals(Arrays.asList("x", "y"), rows(c, SMS, new String[]{"body"}, "body"));
    }

    @Test
    public void contactStillBusyFromAnEarlierRunFinishesAtOnceAndTheRunEnds() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        sms(c, "5551001", 1700000000000L, 1, "hello");
        // The first run's contact backup waits for the cloud's contact count.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        host.server.route("rpim001", "v4/count.action", true, request -> {
            asked.countDown();
            release.await(20, TimeUnit.SECONDS);
            return CloudServer.Response.status(503, "busy");
        });
        final Bundle[] first = new Bundle[1];
        TaskHoldersManager.init(1, 5);
        TaskHoldersManager.start(c, new String[]{"contact"}, HolderRun.listener(first, true));
        waitFor(() -> asked.getCount() == 0);

        Bundle second = run(c, 1, "contact", "sms");
        TaskInfo contact = second.getParcelable("contact");
        assertNotNull(contact);
        assertEquals(10, contact.finishBundle.getInt("result"));
        assertEquals(Arrays.asList("hello"), cloud(host.sms.store(USER).sms, "body"));

        release.countDown();
        waitFor(() -> first[0] != null);
    }
}
