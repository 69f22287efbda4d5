package com.lenovo.leos.cloud.sync.common.activity;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppProcessRunner.class)
public class SyncSettingActivityTest {

    /** The two switches turn contact auto-sync and photo sync on and off. */
    @Test
    public void switchesToggleTheirSettings() throws Exception {
        Host host = Host.start();
        SyncSettingActivity settings = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();
        SettingTools.saveBoolean(host.app, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", true);

        View sync = row(settings, R.string.setting_contact_is_auto_sync);
        sync.performClick();
        assertTrue(SettingTools.readBoolean(host.app, "CONTACT_IS_AUTO_SYNC", false));
        assertTrue(SettingTools.readBoolean(host.app, "EASY_SYNC_SETTING_AUTO_SYNC", false));
        assertFalse(SettingTools.readBoolean(host.app, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", true));
        assertEquals(R.drawable.settingv3_btn_on, iconOf(sync));
        sync.performClick();
        assertFalse(SettingTools.readBoolean(host.app, "CONTACT_IS_AUTO_SYNC", true));
        assertEquals(R.drawable.settingv3_btn_off, iconOf(sync));

        View photos = row(settings, R.string.sync_setting_autocontactphoto);
        assertEquals(R.drawable.settingv3_btn_on, iconOf(photos));
        photos.performClick();
        assertFalse(SettingTools.readBoolean(host.app, "AUTO_CONTACT_PHOTO", true));

        // A new settings screen shows what is stored.
        SyncSettingActivity again = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();
        assertEquals(R.drawable.settingv3_btn_off, iconOf(row(again, R.string.sync_setting_autocontactphoto)));
        assertEquals(R.drawable.settingv3_btn_off, iconOf(row(again, R.string.setting_contact_is_auto_sync)));
    }

    /** The operation log opens when it has entries, and clearing empties it. */
    @Test
    public void operationLogListsAndClears() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        SyncSettingActivity settings = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();
        row(settings, R.string.setting_log).performClick();
        waitFor(() -> settings.getString(R.string.log_message_alert).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());

        log("Backup to SD card succeeded", "Contacts Added 3");
        log("Restore from SD card failed", "Failed");
        row(settings, R.string.setting_log).performClick();
        waitFor(() -> Shadows.shadowOf(settings).peekNextStartedActivity() != null);
        Activity logs = open(Shadows.shadowOf(settings).getNextStartedActivity(), QueryLogActivity.class);
        ListView list = (ListView) logs.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());

        logs.findViewById(R.id.clear_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, OperateLogTools.getLogCount(host.app));
        assertEquals(0, list.getCount());
        assertFalse(logs.findViewById(R.id.clear_btn).isShown());
    }

    /** The privacy statement, the FAQ and the about screen. */
    @Test
    public void infoScreensOpenFromTheirRows() throws Exception {
        Host.start();
        SyncSettingActivity settings = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();
        row(settings, R.string.setting_privacy_statement).performClick();
        open(Shadows.shadowOf(settings).getNextStartedActivity(), PrivacyStatementActivity.class);

        row(settings, R.string.setting_common_problem).performClick();
        Activity faq = open(Shadows.shadowOf(settings).getNextStartedActivity(), CommonProblemActivity.class);
        ExpandableListView questions = (ExpandableListView) faq.findViewById(R.id.faq_list);
        String[] answers = faq.getResources().getStringArray(R.array.frequency_answer);
        assertEquals(answers.length, questions.getExpandableListAdapter().getGroupCount());
        questions.expandGroup(0);
        questions.expandGroup(1);
        ShadowLooper.idleMainLooper();
        assertFalse(questions.isGroupExpanded(0));
        assertTrue(questions.isGroupExpanded(1));
        assertEquals(answers[1], questions.getExpandableListAdapter().getChild(1, 0));

        row(settings, R.string.setting_about).performClick();
        Activity about = open(Shadows.shadowOf(settings).getNextStartedActivity(), AboutActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.contact_us_layout).performClick();
        Intent mail = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@sync.example", mail.getDataString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        about.findViewById(R.id.update_version_layout).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> about.getString(R.string.version_update_message4).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void log(String status, String operate) {
        UserLog log = new UserLog();
        log.setStatusDescription(status);
        log.setOperate(operate);
        log.setSuccess(!operate.equals("Failed"));
        OperateLogTools.save(org.robolectric.RuntimeEnvironment.getApplication(), log);
    }

    private static Activity open(Intent intent, Class<? extends Activity> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        assertFalse(activity.isFinishing());
        return activity;
    }

    /** The row of the settings list with the given title. */
    private static View row(Activity settings, int title) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = (ListView) settings.findViewById(R.id.settingv3_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.titel);
            if (text != null && settings.getString(title).contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + settings.getString(title));
    }

    private static int iconOf(View row) {
        return Shadows.shadowOf(((ImageView) row.findViewById(R.id.btn)).getDrawable()).getCreatedFromResId();
    }
}
