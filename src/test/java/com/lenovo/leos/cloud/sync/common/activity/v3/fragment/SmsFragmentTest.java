package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import static host.phone.PhoneMessages.SMS;
import static host.phone.PhoneMessages.SMS_COLUMNS;
import static host.phone.PhoneMessages.rows;
import static host.phone.PhoneMessages.sms;
import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.shadows.ShadowLooper;

/** On the SMS page the user picks conversations to back up, then to restore. */
@RunWith(AppProcessRunner.class)
public class SmsFragmentTest {

    private static final String USER = "alice@example.com";

    /** The screen the page starts once the sign-in check has passed. */
    private static Intent opened(SmsFragment page) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(page.getActivity()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the chooser screen the page asked for and ticks the conversations of the numbers. */
    private static Intent choose(Intent request, String... numbers) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(request.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(type, request).setup().get();
        waitFor(() -> {
            ListView list = (ListView) chooser.findViewById(R.id.smslist);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView list = (ListView) chooser.findViewById(R.id.smslist);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (Arrays.asList(numbers).contains(((SmsConversation) adapter.getItem(i)).getAddress())) {
                adapter.getView(i, null, list).performClick();
            }
        }
        ((Button) chooser.findViewById(R.id.backupButton)).performClick();
        return shadowOf(chooser).getResultIntent();
    }

    private static TreeSet<String> cloudBodies(Host host) {
        TreeSet<String> bodies = new TreeSet<String>();
        for (JSONObject sms : new ArrayList<JSONObject>(host.sms.store(USER).sms)) {
            bodies.add(sms.optString("body"));
        }
        return bodies;
    }

    @Test
    public void chosenConversationsAreBackedUpAndRestored() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        long t = 1700000000000L;
        sms(host.app, "5551001", t, 1, "ann one");
        sms(host.app, "5551001", t + 60000, 2, "ann two");
        sms(host.app, "5551002", t + 120000, 1, "bob lunch");
        sms(host.app, "5551003", t + 180000, 1, "cat later");
        List<String> before = rows(host.app, SMS, SMS_COLUMNS, "date");
        SmsFragment page = CalllogFragmentTest.show(new SmsFragment());

        // Back up: the sync button opens the chooser; two conversations are ticked.
        page.syncView.getSyncButton().performClick();
        page.onActivityResult(0, Activity.RESULT_OK, choose(opened(page), "5551001", "5551002"));
        waitFor(() -> cloudBodies(host).size() == 3 && LCPSyncAPICloudImpl.getInstance(host.app).getRunningTaskID().isEmpty());
        assertEquals(new TreeSet<String>(Arrays.asList("ann one", "ann two", "bob lunch")), cloudBodies(host));

        // Restore: the path button opens the cloud's conversations; one is ticked.
        host.app.getContentResolver().delete(SMS, "address = ?", new String[]{"5551001"});
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        page.pathFirstBtn.performClick();
        page.onActivityResult(1, Activity.RESULT_OK, choose(opened(page), "5551001"));
        waitFor(() -> rows(host.app, SMS, SMS_COLUMNS, "date").size() == 4
                && LCPSyncAPICloudImpl.getInstance(host.app).getRunningTaskID().isEmpty());
        assertEquals(before, rows(host.app, SMS, SMS_COLUMNS, "date"));
    }
}
