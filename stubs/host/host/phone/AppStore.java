/*
 * Stand-in for the phone's app store (package com.lenovo.leos.appstore), another app on the phone
 * that installs apps silently for the app. It is on the phone only where a test or the start puts
 * it there with install(context).
 *
 * Its one receiver takes the app's install request (com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL,
 * extras "filepath", "packagename", "versioncode") on a thread of its own, as another app's process
 * would: it reads the file through the package manager (getPackageArchiveInfo), installs the
 * package that the file holds into the phone's package manager, then broadcasts
 * com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION ("permission" =
 * PERMISSION_GRANTED) and com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED ("packagename",
 * "versioncode" and "resultcode" 1).
 */
package host.phone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.lenovo.leos.cloud.sync.app.installer.LeStoreAppInstaller;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class AppStore extends BroadcastReceiver {

    private static final String ACTION_PERMISSION = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION";
    private static final String ACTION_ADDED = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED";

    private AppStore() {
    }

    /** Puts the store on the phone: its package, its receiver, and that receiver's own thread. */
    public static void install(Context context) {
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = LeStoreAppInstaller.LESTORE_PACKAGE_NAME;
        pm.installPackage(store);
        ComponentName receiver = new ComponentName(store.packageName, store.packageName + ".SilentInstallReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter(LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL));
        HandlerThread thread = new HandlerThread("AppStore");
        thread.start();
        context.getApplicationContext().registerReceiver(new AppStore(), new IntentFilter(LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL), null,
                new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent request) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(request.getStringExtra("filepath"), PackageManager.GET_ACTIVITIES);
        Shadows.shadowOf(pm).installPackage(info);
        context.sendBroadcast(new Intent(ACTION_PERMISSION).putExtra("permission", PackageManager.PERMISSION_GRANTED));
        context.sendBroadcast(new Intent(ACTION_ADDED).putExtra("packagename", info.packageName)
                .putExtra("versioncode", String.valueOf(info.versionCode)).putExtra("resultcode", 1));
    }
}
