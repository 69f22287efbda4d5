package com.lenovo.leos.cloud.sync.share.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.common.activity.SyncSettingActivity;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.share.activity.ShareActivity;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sharing the app through the apps on the phone that send text. */
@RunWith(AppProcessRunner.class)
public class ShareDialogTest {

    @Test
    public void shareBySmsSendsTheText() throws Exception {
        Host host = Host.start();
        canSendText(host, "com.tencent.mm", "com.tencent.mm.ui.ShareImgUI");
        canSendText(host, "com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        canSendText(host, "com.example.notes", "com.example.notes.Share");
        Activity settings = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();

        // The dialog offers the known apps in their order: the messenger, then SMS.
        DialogUtil.showShareDialog(settings);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView apps = (ListView) dialog.findViewById(R.id.lenovo_sync_share_list);
        assertEquals(2, apps.getCount());
        assertEquals(settings.getString(R.string.share_label_weixin), ((ShareInfo) apps.getItemAtPosition(0)).label);
        apps.performItemClick(apps.getChildAt(1), 1, 1);
        assertFalse(dialog.isShowing());
        Intent chosen = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), chosen.getComponent().getClassName());
        assertEquals(ShareDialog.SHARE_SMS_INDEX, chosen.getIntExtra("share_mod_index", 0));

        // The share screen sends the (edited) text through the SMS app.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, chosen).setup().get();
        ((EditText) share.findViewById(R.id.share_text)).setText("Try this backup app");
        share.findViewById(R.id.shareBtn).performClick();
        assertTrue(share.isFinishing());
        Intent sent = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.android.mms", sent.getComponent().getPackageName());
        assertEquals("Try this backup app", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void canSendText(Host host, String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        Intent send = new Intent(Intent.ACTION_SEND, null).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain");
        Shadows.shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(send, info);
    }
}
