package com.lenovo.lps.cloud.sync.row;

import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.activity.SyncSettingActivity;
import com.lenovo.leos.cloud.sync.common.activity.v3.fragment.ContactBackupRestoreFragment;
import com.lenovo.lps.cloud.sync.row.fragment.SDBackupRestoreFragment;
import com.lenovo.lsf.account.MyAccountActivity;
import com.lenovo.lsf.account.PsLoginActivity;

import host.Host;
import host.cloud.CloudServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
public class SYNCitMainActivityTest {

    /** The menu switches the page; the left panel opens the settings. */
    @Test
    public void menuSwitchesPagesAndPanelOpensSettings() throws Exception {
        Host.start();
        SYNCitMainActivity main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        assertEquals(main.getResources().getStringArray(R.array.home_menu).length + 1, menu.getCount());
        assertTrue(page(main) instanceof ContactBackupRestoreFragment);
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(page(main) instanceof SDBackupRestoreFragment);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(page(main) instanceof ContactBackupRestoreFragment);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.open_setting).performClick();
        assertEquals(SyncSettingActivity.class.getName(), next(main).getComponent().getClassName());
    }

    /** The panel shows who is signed in and opens the account page, or the sign-in. */
    @Test
    public void accountEntryFollowsTheSignedInUser() throws Exception {
        Host host = Host.start();
        SYNCitMainActivity main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        TextView account = (TextView) main.findViewById(R.id.account);
        assertEquals(main.getString(R.string.sync_setting_account_null), account.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.account_layout).performClick();
        assertEquals(PsLoginActivity.class.getName(), next(main).getComponent().getClassName());

        // Signing in elsewhere reaches the open screen.
        host.signIn("alice@example.com", "secret");
        waitFor(() -> "alice@example.com".equals(account.getText().toString()));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        main.findViewById(R.id.account_layout).performClick();
        Intent page = next(main);
        assertEquals(MyAccountActivity.class.getName(), page.getComponent().getClassName());
        MyAccountActivity shown = Robolectric.buildActivity(MyAccountActivity.class, page).setup().get();
        assertFalse(shown.isFinishing());
    }

    /** The update check says there is no newer version, or offers one whose download goes to the installer. */
    @Test
    public void updateCheckDownloadsTheNewerVersionForTheInstaller() throws Exception {
        Host host = Host.start();
        SYNCitMainActivity main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.check_update).performClick();
        waitFor(() -> main.getString(R.string.version_update_message4).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SettingTools.readBoolean(main, "hasNewVersion", true));

        byte[] apk = "the APK of version 7.0".getBytes(StandardCharsets.UTF_8);
        host.server.route("sus", "app.apk", false, request -> CloudServer.Response.bytes(apk));
        Dialog offer = offer(host, main, host.server.addressOf("sus") + "app.apk");
        assertEquals(String.format(main.getString(R.string.new_version_info), "7.0"),
                ((TextView) offer.findViewById(R.id.newVersion)).getText().toString());
        assertTrue(SettingTools.readBoolean(main, "hasNewVersion", false));

        offer.findViewById(R.id.btn_negative).performClick();
        Intent[] installer = new Intent[1];
        waitFor(() -> (installer[0] = next(main)) != null && Intent.ACTION_VIEW.equals(installer[0].getAction()));
        assertFalse(offer.isShowing());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
    }

    /** A download that fails says so. */
    @Test
    public void failedUpdateDownloadSaysSo() throws Exception {
        Host host = Host.start();
        SYNCitMainActivity main = Robolectric.buildActivity(SYNCitMainActivity.class).setup().get();
        offer(host, main, host.server.addressOf("sus") + "gone.apk").findViewById(R.id.btn_negative).performClick();
        waitFor(() -> main.getString(R.string.version_update_message2).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Puts version 7.0 on offer at url and checks for updates from the left panel; answers the offer. */
    private static Dialog offer(Host host, SYNCitMainActivity main, String url) throws Exception {
        host.app.getSharedPreferences("sus_standin", Context.MODE_PRIVATE).edit().putInt("latest_version_code", 7)
                .putString("latest_version_name", "7.0").putString("download_url", url).commit();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.check_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.newVersion) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static Fragment page(SYNCitMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.right_content);
    }

    private static Intent next(SYNCitMainActivity main) {
        return Shadows.shadowOf(main).getNextStartedActivity();
    }
}
