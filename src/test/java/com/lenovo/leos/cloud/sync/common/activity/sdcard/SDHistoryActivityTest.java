package com.lenovo.leos.cloud.sync.common.activity.sdcard;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.OnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.common.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.lps.cloud.sync.row.R;

import host.Host;
import host.phone.PhoneContacts;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The SD-card history lists the backups by version and deletes one version. */
@RunWith(AppProcessRunner.class)
public class SDHistoryActivityTest {

    @Test
    public void backupsAreListedNewestFirstAndOneCanBeDeleted() throws Exception {
        Host host = Host.start();
        PhoneContacts.add(host.app, "Ann Lee", "5551001");
        PhoneContacts.add(host.app, "Bob Ray", "5551002");
        backUpToCard();
        Thread.sleep(1100);
        PhoneContacts.add(host.app, "Cy Tan", "5551003");
        backUpToCard();

        SDHistoryActivity history = Robolectric.buildActivity(SDHistoryActivity.class).setup().get();
        final ListView versions = (ListView) history.findViewById(R.id.version_list);
        waitFor(() -> versions.getCount() == 2);
        assertEquals("3", ((FileReadFinishMessage) versions.getItemAtPosition(0)).getContactCount());
        assertEquals("2", ((FileReadFinishMessage) versions.getItemAtPosition(1)).getContactCount());
        assertEquals(history.getString(R.string.select_version),
                ((TextView) history.findViewById(R.id.backup_title_bar)).getText().toString());

        // A tap opens the restore of that version.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        versions.performItemClick(versions.getChildAt(0), 0, 0);
        assertEquals(RestoreConfirmActivity.class.getName(),
                Shadows.shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        // A long press asks, and the answer deletes that version's files.
        FileReadFinishMessage newest = (FileReadFinishMessage) versions.getItemAtPosition(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        versions.getOnItemLongClickListener().onItemLongClick(versions, versions.getChildAt(0), 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_positive).performClick();
        waitFor(() -> !new File(newest.getContactFileName()).exists());
        assertEquals(1, versions.getCount());

        SDHistoryActivity again = Robolectric.buildActivity(SDHistoryActivity.class).setup().get();
        final ListView left = (ListView) again.findViewById(R.id.version_list);
        waitFor(() -> left.getCount() == 1);
        assertEquals("2", ((FileReadFinishMessage) left.getItemAtPosition(0)).getContactCount());
    }

    @Test
    public void noBackupShowsTheEmptyView() throws Exception {
        Host.start();
        SDHistoryActivity history = Robolectric.buildActivity(SDHistoryActivity.class).setup().get();
        waitFor(() -> history.findViewById(R.id.no_backup_layout).getVisibility() == View.VISIBLE);
        assertEquals(history.getString(R.string.backup_first),
                ((TextView) history.findViewById(R.id.backup_title_bar)).getText().toString());
        assertFalse(history.findViewById(R.id.version_list).isShown());
    }

    /** Backs the contacts up to the card the way the SD page's button does. */
    static void backUpToCard() throws Exception {
        Activity backup = Robolectric.buildActivity(OnekeyBackupActivity.class).setup().get();
        waitFor(() -> backup.findViewById(R.id.retrive_bottom).isShown());
        backup.findViewById(R.id.backupButton).performClick();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View ok = d == null ? null : d.findViewById(R.id.finished_comfirm_button);
            return ok != null && ok.isShown();
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.finished_comfirm_button).performClick();
        assertTrue(backup.isFinishing());
    }
}
