package com.lenovo.leos.cloud.sync.combine.activitys;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import host.phone.PhoneState;
import host.AppProcessRunner;
import host.Host;
import host.phone.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Merging duplicate contacts on the phone. */
@RunWith(AppProcessRunner.class)
public class ContactCombineTest {

    @Test
    public void sameNameAndPhoneMergeAtOnceSameNameAloneOneGroupAtATime() throws Exception {
        Host host = Host.start();
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        long ann2 = PhoneContacts.add(c, "Ann Lee", "555-1001");
        PhoneContacts.addEmail(c, ann2, "ann@example.com");
        PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.add(c, "Bob Ray", "5551099");
        PhoneContacts.add(c, "Cid Moe", "5551003");

        ActivityController<CombineSelectActivity2> controller = Robolectric.buildActivity(CombineSelectActivity2.class).setup();
        CombineSelectActivity2 screen = controller.get();
        TextView count = (TextView) screen.findViewById(R.id.combine_need_count);
        PhoneState.waitFor(() -> "2".equals(count.getText().toString()));

        // Merge all: the group with the same name and number (its number written two ways).
        screen.findViewById(R.id.merge_button).performClick();
        PhoneState.waitFor(() -> "1".equals(count.getText().toString()));
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Bob Ray", "Cid Moe"), PhoneContacts.names(c));
        long ann = PhoneContacts.idOf(c, "Ann Lee");
        assertEquals(1, PhoneContacts.values(c, ann, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER).size());
        assertEquals(Arrays.asList("ann@example.com"), PhoneContacts.values(c, ann, Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
        ShadowDialog.getLatestDialog().dismiss();

        // The two Bobs with different numbers are offered one group at a time.
        ListView list = (ListView) screen.findViewById(R.id.lv_group);
        PhoneState.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        View group = null;
        for (int i = list.getHeaderViewsCount(); group == null || group.findViewById(R.id.combine_button) == null; i++) {
            group = list.getAdapter().getView(i, null, list);
        }
        group.findViewById(R.id.combine_button).performClick();
        Intent open = Shadows.shadowOf(screen).getNextStartedActivity();
        Activity combine = Robolectric.buildActivity(CombineActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        combine.findViewById(R.id.merge_button).performClick();
        PhoneState.waitFor(() -> combine.isFinishing());
        Shadows.shadowOf(screen).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(combine).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0", count.getText().toString());
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cid Moe"), PhoneContacts.names(c));
        assertEquals(Arrays.asList("5551002", "5551099"),
                PhoneContacts.values(c, PhoneContacts.idOf(c, "Bob Ray"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));

        // All merged: the dialog offers the backup, which answers "local" to the contact page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("local", Shadows.shadowOf(screen).getResultIntent().getStringExtra("result"));
    }
}
