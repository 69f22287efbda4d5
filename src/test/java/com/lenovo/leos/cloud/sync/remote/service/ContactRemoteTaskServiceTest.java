package com.lenovo.leos.cloud.sync.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.remote.aidl.ContactChangeData;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback;
import com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppProcessRunner;
import host.Host;
import host.OtherApp;
import host.cloud.CloudContacts;
import host.phone.PhoneContacts;
import host.phone.PhoneState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Other apps back up the contacts and ask for their changes through IRemoteTaskService. */
@RunWith(AppProcessRunner.class)
public class ContactRemoteTaskServiceTest {

    private static final String USER = "alice@example.com";

    @Test
    public void otherAppsBackUpAndCompareWithTheCloud() throws Exception {
        Host host = Host.start();
        Context c = host.app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        long bob = PhoneContacts.add(c, "Bob Ray", "5551002");
        IRemoteTaskService service = IRemoteTaskService.Stub.asInterface(OtherApp.remote(
                Robolectric.buildService(RemoteTaskService.class).create().get().onBind(new Intent())));

        // Nobody signed in: no answers, and a backup does nothing.
        assertFalse(service.isUserLogin());
        assertEquals(ContactChangeData.RESULT_NOT_LOGIN, service.getContactDiff().getResult());
        host.signIn(USER, "secret");
        assertTrue(service.isUserLogin());
        assertEquals(ContactChangeData.RESULT_WIFI_NOT_CONNECTED, service.getContactDiff().getResult());
        PhoneState.onWifiAtHome(c);

        // The backup, heard through a callback of the other app.
        final List<Integer> finished = new CopyOnWriteArrayList<Integer>();
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        service.registerCallback(new IRemoteTaskCallback.Stub() {
            @Override
            public void onProgress(int p) {
                progress.add(p);
            }

            @Override
            public void onFinish(int result) {
                finished.add(result);
            }
        });
        service.startBackupTask("other.app");
        PhoneState.waitFor(() -> !finished.isEmpty());
        assertEquals(Integer.valueOf(0), finished.get(0));
        assertFalse(progress.isEmpty());
        assertFalse(service.isTaskRunning());
        assertEquals(2, host.contacts.contactsOf(USER).length());

        // One change on each side.
        PhoneContacts.setPhone(c, bob, "5559999");
        CloudContacts.backUpFromAnotherPhone(host, "Eve Fox", "5551005");
        ContactChangeData diff = service.getContactDiff();
        assertEquals(ContactChangeData.RESULT_OK, diff.getResult());
        assertEquals(0, diff.getLocalAddCount());
        assertEquals(1, diff.getLocalDiffCount());
        assertEquals(1, diff.getCloudAddCount());
        assertEquals(0, diff.getCloudDelCount());
    }
}
