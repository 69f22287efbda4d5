/*
 * Wires the host stand-ins around the app for the tests and the start: the cloud server on a free
 * port of 127.0.0.1, whose address goes where the app's address service reads its root
 * (SharedPreferences "lds.cache", key "lds"); the phone's content providers that Robolectric
 * lacks; the phone's storage with free space; and a user signed in through the sign-in stand-in's
 * own screen.
 *
 * Each start is a new app process (the tests run each in a class loader of its own), with a new,
 * empty cloud server. The app ends its own process when it has nothing left to do in the
 * background (ApplicationUtil.killBackgroudProcess); on a phone the system starts it again when
 * needed, here the host stays up: that exit is refused with a SecurityException, which the app
 * catches.
 */
package host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.EditText;

import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.lsf.account.PsLoginActivity;

import host.cloud.CloudServer;
import host.cloud.CommonServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

public final class Host {

    public final Application app;
    public final CloudServer server;
    public final CommonServices common;
    public final host.cloud.AppService apps;
    public final host.cloud.CalendarService calendar;
    public final host.cloud.SettingsService settings;
    public final host.cloud.ObjectStore objects;
    public final host.cloud.SmsService sms;
    public final host.cloud.ContactService contacts;

    private static CloudServer sharedServer;

    private Host(Application app) throws Exception {
        this.app = app;
        server = sharedServer;
        common = new CommonServices(server);
        apps = new host.cloud.AppService(server);
        calendar = new host.cloud.CalendarService(server);
        settings = new host.cloud.SettingsService(server);
        objects = new host.cloud.ObjectStore(server);
        Robolectric.buildContentProvider(host.phone.CalendarProvider.class).create("com.android.calendar");
        sms = new host.cloud.SmsService(server);
        Robolectric.buildContentProvider(host.phone.MessagingProvider.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(host.phone.CallLogProvider.class).create("call_log");
        contacts = new host.cloud.ContactService(server);
        Robolectric.buildContentProvider(host.phone.ContactsProvider.class).create("com.android.contacts");
        Robolectric.buildContentProvider(host.phone.IccProvider.class).create("icc");
        Robolectric.buildContentProvider(host.phone.IccProvider.class).create("iccmsim");
        app.getSharedPreferences("lds.cache", Context.MODE_PRIVATE).edit().putString("lds", server.getAddress())
                .commit();
        // The phone lists its shared storage as a volume; it and the data partition have the free
        // space of a phone (8 GB of 16 GB), where Robolectric's StatFs answers none.
        Shadows.shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Shared storage",
                        UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4194304, 2097152, 2097152);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4194304, 2097152, 2097152);
    }

    /** Starts the stand-ins around the running app. */
    public static synchronized Host start() throws Exception {
        if (sharedServer == null) {
            sharedServer = new CloudServer().start();
            System.setSecurityManager(new AppExitGuard());
        }
        return new Host(RuntimeEnvironment.getApplication());
    }

    /** Refuses System.exit when the app's code calls it; allows everything else. */
    private static final class AppExitGuard extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                if (e.getClassName().startsWith("com.lenovo.")) {
                    throw new SecurityException("the app ends its process; the host stays up");
                }
            }
        }
    }

    /**
     * Signs the user in the way a user does: the app asks for a ticket, the sign-in screen opens,
     * the account and password are typed and the button is tapped.
     */
    public void signIn(String account, String password) {
        final boolean[] done = new boolean[1];
        PsAuthenServiceL.getStData(app, "contact.cloud.lps.lenovo.com", (success, st) -> done[0] = success, false);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        PsLoginActivity login = Robolectric.buildActivity(PsLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(PsLoginActivity.getIdentifier(login, "id", "login_edit_account"))).setText(account);
        ((EditText) login.findViewById(PsLoginActivity.getIdentifier(login, "id", "login_edit_password"))).setText(password);
        login.findViewById(PsLoginActivity.getIdentifier(login, "id", "login_button_login")).performClick();
        ShadowLooper.idleMainLooper();
        if (!done[0]) {
            throw new IllegalStateException("sign-in did not finish");
        }
    }
}
