package com.lenovo.leos.cloud.sync.smsv2.activity;

import static host.phone.PhoneMessages.sms;
import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsCloudTaskTest;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The operate screen lists the cloud's conversations and deletes the chosen one there. */
@RunWith(AppProcessRunner.class)
public class SmsOperateActivityTest {

    private static final String USER = "alice@example.com";

    private static List<String> cloudNumbers(Host host) {
        List<String> numbers = new ArrayList<String>();
        for (JSONObject sms : new ArrayList<JSONObject>(host.sms.store(USER).sms)) {
            numbers.add(sms.optString("address"));
        }
        return numbers;
    }

    @Test
    public void chosenConversationIsDeletedFromTheCloud() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        long t = 1700000000000L;
        sms(host.app, "5551001", t, 1, "ann one");
        sms(host.app, "5551001", t + 60000, 2, "ann two");
        sms(host.app, "5551002", t + 120000, 1, "bob lunch");
        SmsCloudTaskTest.run(host.app, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);
        assertEquals(3, host.sms.store(USER).sms.size());

        SmsOperateActivity screen = Robolectric.buildActivity(SmsOperateActivity.class).setup().get();
        waitFor(() -> {
            ListView list = (ListView) screen.findViewById(R.id.smslist);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        ListView list = (ListView) screen.findViewById(R.id.smslist);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("5551001".equals(((SmsConversation) adapter.getItem(i)).getAddress())) {
                adapter.getView(i, null, list).performClick();
            }
        }
        screen.findViewById(R.id.backupButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button1).performClick();
        waitFor(() -> host.sms.store(USER).sms.size() == 1);
        assertEquals(Arrays.asList("5551002"), cloudNumbers(host));
        // The list is loaded again and shows what is left.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    /** The page of the operate screen that holds the view. */
    private static View page(Activity screen, int id) {
        ViewGroup pager = (ViewGroup) screen.findViewById(R.id.sms_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with " + id);
    }

    /** Whether the list is shown with that many rows (as last told by its adapter). */
    private static boolean shows(ListView list, int rows) {
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getCount() == rows;
    }

    /** Once the page lists the messages, selects them all, deletes them and waits for the cloud. */
    private static void deleteAll(Host host, View page, int listed, int left) throws Exception {
        ListView list = (ListView) page.findViewById(R.id.smslist);
        waitFor(() -> shows(list, listed) && page.findViewById(R.id.operation_layout).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.cancelButton).performClick();
        // The delete button shows how many are chosen.
        waitFor(() -> ((Button) page.findViewById(R.id.backupButton)).getText().toString().endsWith("(" + listed + ")"));
        page.findViewById(R.id.backupButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(() -> host.sms.store(USER).sms.size() == left);
    }

    @Test
    public void messagesOfATimeRangeOrWithAKeywordAreDeletedFromTheCloud() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        long now = System.currentTimeMillis();
        long day = 24 * 3600 * 1000L;
        sms(host.app, "5551001", now - day, 1, "recent lunch");
        sms(host.app, "5551002", now - 3 * day, 2, "recent call me");
        sms(host.app, "5551001", now - 60 * day, 1, "old news");
        sms(host.app, "5551003", now - 70 * day, 1, "old LUNCH plan");
        SmsCloudTaskTest.run(host.app, 1, SmsV2TaskHolder.SMSV2_CONVERSION_TASK, null);

        Activity screen = Robolectric.buildActivity(SmsOperateActivity.class).setup().get();
        // The time tab starts on the last week.
        deleteAll(host, page(screen, R.id.slidebar), 2, 2);
        assertEquals(Arrays.asList("5551001", "5551003"), cloudNumbers(host));

        View content = page(screen, R.id.sms_search_layout);
        waitFor(() -> shows((ListView) content.findViewById(R.id.smslist), 2));
        // As a user would, search once the shown list has stopped loading (its scroll checks for
        // more rows load in the background, and a search meanwhile loads nothing).
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(1000);
        ((EditText) content.findViewById(R.id.sms_search_edit_text)).setText("lunch");
        content.findViewById(R.id.imgSearch).performClick();
        deleteAll(host, content, 1, 1);
        assertEquals("old news", host.sms.store(USER).sms.get(0).optString("body"));
    }
}
