package com.lenovo.leos.cloud.sync.common.activity;

import static host.phone.PhoneState.waitFor;

import android.content.Intent;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.app.PackageChangeReceiver;
import com.lenovo.lps.cloud.sync.row.SYNCitMainActivity;

import host.Host;
import host.cloud.CloudContacts;
import host.phone.PhoneApps;
import host.phone.PhoneContacts;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppProcessRunner;

/** While the screens run, the counts follow changes of the contacts, the network and the apps. */
@RunWith(AppProcessRunner.class)
public class StatisticsInfoDataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void countsFollowPhoneCloudAndApps() throws Exception {
        Host host = Host.start();
        host.signIn("alice@example.com", "secret");
        PhoneContacts.add(host.app, "Ann Lee", "5551001");
        PhoneContacts.add(host.app, "Bob Ray", "5551002");
        Robolectric.buildActivity(SYNCitMainActivity.class).setup();
        final Map<String, String> counts = StatisticsInfoDataSource.getInstance(host.app).getStatisticsData();
        waitFor(() -> "2".equals(counts.get(StatisticsInfoDataSource.DATA_KEY_CONTACTS_LOCAL))
                && "0".equals(counts.get(StatisticsInfoDataSource.DATA_KEY_CONTACTS_REMOTE)));

        // A contact added on the phone.
        PhoneContacts.add(host.app, "Cy Tan", "5551003");
        waitFor(() -> "3".equals(counts.get(StatisticsInfoDataSource.DATA_KEY_CONTACTS_LOCAL)));

        // A contact the user's other phone put in the cloud shows once the network changes.
        CloudContacts.backUpFromAnotherPhone(host, "Dee Moss", "5551004");
        host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> "1".equals(counts.get(StatisticsInfoDataSource.DATA_KEY_CONTACTS_REMOTE)));

        // An installed app.
        String before = String.valueOf(counts.get(StatisticsInfoDataSource.DATA_KEY_APP_LOCAL));
        PhoneApps.install(host.app, folder.getRoot(), "com.example.notes", 3, 0);
        // The system hands the broadcast to the manifest's receiver (the host here drops the
        // receiver's data scheme, so it is handed over directly).
        new PackageChangeReceiver().onReceive(host.app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        waitFor(() -> counts.get(StatisticsInfoDataSource.DATA_KEY_APP_LOCAL) != null
                && !before.equals(counts.get(StatisticsInfoDataSource.DATA_KEY_APP_LOCAL)));
    }
}
