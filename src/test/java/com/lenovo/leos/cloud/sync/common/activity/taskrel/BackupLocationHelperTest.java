package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyBackupActivity;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** With two storages the SD backup screen offers the choice, and backups go where chosen. */
@RunWith(AppProcessRunner.class)
public class BackupLocationHelperTest {

    @Test
    public void chosenStorageIsKeptAndBackedUpTo() throws Exception {
        Host host = Host.start();
        PhoneContacts.add(host.app, "Ann Lee", "5551001");
        PhoneContacts.add(host.app, "Bob Ray", "5551002");
        File internal = Environment.getExternalStorageDirectory();
        File card = new File(host.app.getCacheDir(), "card");
        card.mkdirs();
        StorageManager storage = (StorageManager) host.app.getSystemService(Context.STORAGE_SERVICE);
        Shadows.shadowOf(storage).resetStorageVolumeList();
        Shadows.shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("internal", internal, "Internal",
                UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).setIsEmulated(true).build());
        Shadows.shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "Card",
                UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());
        ShadowStatFs.registerStats(card, 1000000, 400000, 400000);

        // Two storages: the screen shows where it backs up to and offers the choice.
        OnekeyBackupActivity backup = Robolectric.buildActivity(OnekeyBackupActivity.class).setup().get();
        TextView location = (TextView) backup.findViewById(R.id.sd_location);
        assertTrue(location.isShown());
        assertTrue(backup.findViewById(R.id.sd_right_btn).isShown());
        assertTrue(location.getText().toString().endsWith(backup.getString(R.string.sdcard_external_storage)));

        // Choose the internal storage.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        backup.findViewById(R.id.sd_right_btn).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        RadioGroup group = (RadioGroup) chooser.findViewById(R.id.location_radio_group);
        assertEquals(2, group.getChildCount());
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton option = (RadioButton) group.getChildAt(i);
            option.setChecked(internal.getAbsolutePath().equals(option.getTag()));
        }
        chooser.findViewById(R.id.btn_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SettingTools.readBoolean(host.app, BackupLocationHelper.IS_LOCATION_EXTERNAL, true));
        assertEquals(internal.getAbsolutePath(),
                SettingTools.readString(host.app, BackupLocationHelper.SD_BACKUP_LOCATION, null));
        assertTrue(location.getText().toString().contains(backup.getString(R.string.sdcard_internal_storage)));

        // The backup lands on the chosen storage, not on the card.
        waitFor(() -> backup.findViewById(R.id.retrive_bottom).isShown());
        backup.findViewById(R.id.backupButton).performClick();
        waitFor(() -> backupFiles(internal) > 0);
        assertEquals(0, backupFiles(card));
    }

    private static int backupFiles(File root) {
        File[] files = new File(root, "data/com.lenovo.leos.cloud.sync/backup").listFiles();
        return files == null ? 0 : files.length;
    }
}
