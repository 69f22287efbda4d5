/*
 * The start of the program on its host: runs the manifest's launcher under Robolectric with the
 * host stand-ins wired in (cloud server, phone providers, a signed-in user with a few contacts and
 * an app on the phone), goes from the splash screen to the main screen and through the screens the main
 * screen leads to, and saves a picture of each screen it reaches under target/screens/. Not a
 * test: its name keeps it out of the test run; README.md ("Start") has the command that runs it.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import host.phone.PhoneApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class StartApp {

    private static final File SCREENS = new File("target/screens");

    private Application app;
    private int shots;

    @Test
    public void start() throws Exception {
        Host host = Host.start();
        app = host.app;
        host.signIn("alice@example.com", "secret");
        addContact("Ann Lee", "5551001");
        addContact("Bob Ray", "5551002");
        addContact("Cy Tan", "5551003");
        PhoneApps.install(app, app.getCacheDir(), "com.example.notes", 3, 0);
        SCREENS.mkdirs();
        for (File old : SCREENS.listFiles()) {
            old.delete();
        }

        // The launcher, as the manifest names it; after a second it opens the main screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch);
        shot(splash, "splash");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Activity main = open(next(splash));
        shot(main, "main-contacts");

        // The menu's second page: the SD card. Its button backs up to the card, its top button
        // lists the backups.
        ListView menu = (ListView) main.findViewById(id("menu_list"));
        clickMenu(menu, 2);
        shot(main, "main-sdcard");
        click(main, "sync_view_btn");
        Activity backup = open(next(main));
        // The app group opened and the phone's app ticked.
        ExpandableListView apps = (ExpandableListView) backup.findViewById(id("app_list"));
        apps.expandGroup(3);
        settle();
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (apps.getChildAt(i).getId() == id("item_layout")) {
                apps.getChildAt(i).performClick();
                settle();
                break;
            }
        }
        shot(backup, "sdcard-backup");
        click(backup, "backupButton");
        waitFor(backup, "finished_comfirm_button");
        shotDialog("sdcard-backup-done");
        // The host's package manager reads no APK file itself: it is told what the copy holds.
        File cardBackups = new File(Environment.getExternalStorageDirectory(), "data/com.lenovo.leos.cloud.sync/backup");
        for (File copy : cardBackups.listFiles((dir, name) -> name.endsWith("-APP-backup"))) {
            PhoneApps.describeCopy(app, new File(copy, "software/com.example.notes3.apk"), "com.example.notes");
        }
        click(main, "sd_right_btn");
        Activity history = open(next(main));
        shot(history, "sdcard-history");
        ListView versions = (ListView) history.findViewById(id("version_list"));
        if (versions.getCount() > 0) {
            versions.performItemClick(versions.getChildAt(0), 0, versions.getAdapter().getItemId(0));
            Activity restore = open(next(history));
            shot(restore, "sdcard-restore");
        }
        clickMenu(menu, 1);

        // The left panel: settings and the screens its rows open.
        click(main, "open_setting");
        Activity settings = open(next(main));
        shot(settings, "settings");
        String[] rows = {"setting_log", "setting_privacy_statement", "setting_common_problem", "setting_advice",
                "setting_about"};
        for (String row : rows) {
            clickRow(settings, row);
            Intent opened = next(settings);
            if (opened != null) {
                shot(open(opened), row.replace("setting_", "settings-").replace('_', '-'));
            }
        }

        // The update check finds a newer version on offer.
        app.getSharedPreferences("sus_standin", Context.MODE_PRIVATE).edit().putInt("latest_version_code", 2)
                .putString("latest_version_name", "2.0").commit();
        click(main, "check_update");
        shotDialog("update");

        // The account page.
        click(main, "account_layout");
        Intent account = next(main);
        if (account != null) {
            shot(open(account), "account");
        }
    }

    private void addContact(String name, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static Intent next(Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    private void click(Activity activity, String idName) {
        activity.findViewById(id(idName)).performClick();
        settle();
    }

    private void clickMenu(ListView menu, int position) {
        menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position,
                menu.getAdapter().getItemId(position));
        settle();
    }

    /** Taps the row of a list whose title is the given string. */
    private void clickRow(Activity activity, String stringName) {
        String title = app.getString(app.getResources().getIdentifier(stringName, "string", app.getPackageName()));
        ListView list = (ListView) activity.findViewById(id("settingv3_listview"));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id("titel"));
            if (text != null && title.contentEquals(text.getText())) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new IllegalStateException("no row " + title);
    }

    /** Waits until work on other threads shows the view of a dialog or screen. */
    private void waitFor(Activity activity, String idName) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(idName))
                    : activity.findViewById(id(idName));
            if (view != null && view.isShown()) {
                return;
            }
        }
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Lets work on other threads land and the main thread take it up. */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void shot(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private void shotDialog(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), name);
            dialog.dismiss();
            settle();
        } else {
            System.out.println("screen: no dialog for " + name);
        }
    }

    private void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shots, name));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("screen: " + file.getPath());
    }
}
