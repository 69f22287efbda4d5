package com.lenovo.leos.cloud.sync.smsv2.task.taskholder;

import static host.phone.PhoneMessages.call;
import static host.phone.PhoneMessages.sms;
import static host.phone.PhoneState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;

import host.Host;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The automatic check backs up SMS, then on a later check the call log, when switched on and due. */
@RunWith(AppProcessRunner.class)
public class SmsAutoBackupTest {

    private static final String USER = "alice@example.com";

    /** Runs one automatic check and waits until what it started has finished. */
    private static void check(Context c) throws Exception {
        AutoBackupTask task = AutoBackupTask.getIntance(c);
        task.execute();
        // The check runs on its own thread; a backup it starts holds the automatic task slot.
        Field checking = AutoBackupTask.class.getDeclaredField("bRunningCheck");
        checking.setAccessible(true);
        waitFor(() -> !checking.getBoolean(task) && AutoTaskHoldersManager.getCurrent() == null
                && LCPSyncAPICloudImpl.getInstance(c).getRunningTaskID().isEmpty());
    }

    /** Signs the user in and puts the phone on the given network. */
    private static Context signedInOn(Host host, int type, int subtype) throws Exception {
        host.signIn(USER, "secret");
        Context c = host.app;
        // The app takes the sign-in on its own thread and forgets the switches of the last user;
        // its last write is the contact server version.
        waitFor(() -> SettingTools.readLong(c, "CONTACT_LAST_SYNC_SERVER_VERSION2", -1) == 0);
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                        NetworkInfo.State.CONNECTED));
        return c;
    }

    @Test
    public void dueModulesAreBackedUpOnePerCheck() throws Exception {
        Host host = Host.start();
        Context c = signedInOn(host, ConnectivityManager.TYPE_WIFI, 0);
        long t = 1700000000000L;
        sms(c, "5551001", t, 1, "hello");
        sms(c, "5551002", t + 60000, 2, "lunch?");
        call(c, "5551001", t, 1, 30);
        call(c, "5551003", t + 5000, 2, 12);
        // What the auto-sync switches set.
        SettingTools.saveBoolean(c, "SMS_IS_AUTO_SYNC", true);
        SettingTools.saveBoolean(c, "CALLLOG_IS_AUTO_SYNC", true);

        check(c);
        assertEquals(2, host.sms.store(USER).sms.size());
        assertEquals(0, host.sms.store(USER).calls.size());

        // SMS was just backed up, so the next check takes the call log.
        check(c);
        assertEquals(2, host.sms.store(USER).calls.size());

        // Neither is due again: a new message waits for the next interval.
        sms(c, "5551002", System.currentTimeMillis(), 1, "later");
        check(c);
        assertEquals(2, host.sms.store(USER).sms.size());
    }

    /** A policy of 3G or better lets the automatic check back up SMS on a 4G (LTE) connection. */
    @Test
    public void smsIsBackedUpOnLteUnderA3GPolicy() throws Exception {
        Host host = Host.start();
        Context c = signedInOn(host, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        sms(c, "5551001", 1700000000000L, 1, "hello");
        SettingTools.saveBoolean(c, "SMS_IS_AUTO_SYNC", true);
        // What the server's auto-backup config sets: SMS on 3G or better (2).
        SettingTools.saveInt(c, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", 2);

        check(c);
        assertEquals(1, host.sms.store(USER).sms.size());
    }
}
