package com.lenovo.leos.cloud.sync.common.activity.v3.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.contact.activity.ContactPreviewActivity;
import com.lenovo.lsf.account.PsLoginActivity;
import com.lenovo.lps.cloud.sync.row.R;
import com.lenovo.lps.cloud.sync.row.SYNCitMainActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import host.phone.PhoneState;
import host.AppProcessRunner;
import host.Host;
import host.cloud.CloudContacts;
import host.phone.PhoneContacts;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Backup, restore, the counts and the change preview from the contact page of the main screen. */
@RunWith(AppProcessRunner.class)
public class ContactHomeFragmentTest {

    private static final String USER = "alice@example.com";
    private static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, 6};

    @Test
    public void draggingThePhoneBacksUpAndDraggingTheCloudRestores() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        long ann = PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.setPhoto(c, ann, PHOTO);
        PhoneContacts.addToGroup(c, ann, "Friends");
        long bob = PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.addEmail(c, bob, "bob@example.com");
        PhoneContacts.add(c, "Cid Moe", "5551003");
        SYNCitMainActivity main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The phone card dragged up onto the cloud.
        View phoneCard = main.findViewById(R.id.backup_slip_sheet);
        drag(phoneCard, -(phoneCard.getHeight() + 10));
        waitForMessage(main, "Backup finished");
        JSONArray cloud = host.contacts.contactsOf(USER);
        assertEquals(3, cloud.length());
        assertTrue(cloud.toString().contains("bob@example.com"));
        assertTrue(cloud.toString(), cloud.getJSONObject(0).getJSONArray("cg_titles").toString().contains("Friends"));
        assertEquals("Cloud: 3", text(main, R.id.contact_cloud_number));

        // The phone loses Ann, changes Bob's number and gains Dan.
        PhoneContacts.delete(c, ann);
        PhoneContacts.setPhone(c, bob, "5559999");
        PhoneContacts.add(c, "Dan Poe", "5551004");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        // The cloud card dragged down onto the phone brings the cloud's contacts back.
        View cloudCard = main.findViewById(R.id.restore_slip_sheet);
        drag(cloudCard, cloudCard.getHeight() + 10);
        waitForMessage(main, "Restore finished");
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cid Moe", "Dan Poe"), PhoneContacts.names(c));
        long restored = PhoneContacts.idOf(c, "Ann Lee");
        assertArrayEquals(PHOTO, PhoneContacts.photo(c, restored));
        assertEquals(Arrays.asList("Friends"), PhoneContacts.groupsOf(c, restored));
        assertEquals(Arrays.asList("5551002"), PhoneContacts.values(c, bob, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(3, host.contacts.contactsOf(USER).length());
    }

    @Test
    public void bubblesCountPendingChangesAndThePreviewStartsTheBackup() throws Exception {
        Host host = Host.start();
        host.signIn(USER, "secret");
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        long bob = PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.add(c, "Cid Moe", "5551003");
        SYNCitMainActivity main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View phoneCard = main.findViewById(R.id.backup_slip_sheet);
        drag(phoneCard, -(phoneCard.getHeight() + 10));
        waitForMessage(main, "Backup finished");

        // Two changes on this phone, one from another phone in the cloud.
        PhoneContacts.add(c, "Dan Poe", "5551004");
        PhoneContacts.setPhone(c, bob, "5559999");
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");
        PhoneContacts.addSim(c, "Sim One", "5552001", null, null);
        PhoneContacts.addSim(c, "Sim Two", "5552002", null, null);

        // The page opened again shows the counts and the pending changes.
        main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        final SYNCitMainActivity page = main;
        PhoneState.waitFor(() -> "Cloud: 4".equals(text(page, R.id.contact_cloud_number))
                && "2".equals(text(page, R.id.home_local_number_change))
                && "1".equals(text(page, R.id.home_cloud_number_change))
                && page.findViewById(R.id.contact_sim_number).getVisibility() == View.VISIBLE);
        assertEquals("Phone: 4", text(main, R.id.contact_phone_number));
        assertEquals(main.getString(R.string.contact_number_sim, "2"), text(main, R.id.contact_sim_number));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_local_number_change).getVisibility());

        // The phone's bubble previews the two changes; confirming runs the backup.
        main.findViewById(R.id.home_local_number_change).performClick();
        Intent preview = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ContactPreviewActivity.class.getName(), preview.getComponent().getClassName());
        ContactPreviewActivity previewScreen = Robolectric.buildActivity(ContactPreviewActivity.class, preview)
                .setup().get();
        ListView list = (ListView) previewScreen.findViewById(R.id.previewlist);
        PhoneState.waitFor(() -> list.getVisibility() == View.VISIBLE);
        String shown = listText(list);
        assertTrue(shown, shown.contains("Dan Poe") && shown.contains("Bob Ray") && !shown.contains("Ann Lee"));
        previewScreen.findViewById(R.id.tip_button).performClick();
        Shadows.shadowOf(main).receiveResult(preview, Activity.RESULT_OK,
                Shadows.shadowOf(previewScreen).getResultIntent());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitForMessage(main, "Backup finished");
        String cloud = host.contacts.contactsOf(USER).toString();
        assertTrue(cloud, cloud.contains("Dan Poe") && cloud.contains("5559999") && cloud.contains("Eve Fox"));
        assertEquals(5, host.contacts.contactsOf(USER).length());
        // A backup sends only: Eve stays in the cloud.
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cid Moe", "Dan Poe"), PhoneContacts.names(c));
    }

    @Test
    public void leavingTheSignInFromThePreviewShowsTheErrorView() throws Exception {
        Host.start();
        ContactPreviewActivity preview = Robolectric.buildActivity(ContactPreviewActivity.class,
                new Intent().putExtra(ContactPreviewActivity.FLAG, ContactPreviewActivity.LOCAL)).setup().get();
        PhoneState.waitFor(() -> Shadows.shadowOf(preview).peekNextStartedActivity() != null);
        Intent signIn = Shadows.shadowOf(preview).getNextStartedActivity();
        assertEquals(PsLoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The user backs out of the sign-in screen.
        ActivityController<PsLoginActivity> login = Robolectric.buildActivity(PsLoginActivity.class, signIn).setup();
        login.get().onBackPressed();
        login.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.app_group_error_tab).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.app_loading_tab).getVisibility());
    }

    /** The texts of the list's rows. */
    static String listText(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static String text(SYNCitMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void waitForMessage(SYNCitMainActivity main, String start) throws Exception {
        PhoneState.waitFor(() -> text(main, R.id.contact_msg).startsWith(start));
    }

    /** A finger put on the card and moved by dy pixels. */
    static void drag(View card, int dy) {
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 500 + dy, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
