package com.lenovo.leos.cloud.sync.app.installer;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

/**
 * Installs and removes packages without asking the user, through the platform's package
 * installer sessions; needs the INSTALL_PACKAGES and DELETE_PACKAGES rights of a system app. The
 * outcome of an install reaches the observers as a Bundle: packageName, resultCode (an
 * AppInstaller result) and resultDescription ("INSTALL_SUCCEEDED" when it worked).
 */
public class PackageInstaller extends Observable {
    private static final String ACTION_RESULT = "com.lenovo.leos.cloud.sync.intent.ACTION_SILENT_INSTALL_RESULT";
    private static final String EXTRA_PACKAGE = "packageName";

    private final Context context;

    public PackageInstaller(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * Hands the APK to the platform installer; throws SecurityException when this app may not
     * install silently. A file that cannot be read is reported to the observers as a failure.
     */
    public void instatll(String filePath, final String packageName) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("installing without the user needs INSTALL_PACKAGES");
        }
        android.content.pm.PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        android.content.pm.PackageInstaller.Session session = null;
        try {
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(filePath);
            OutputStream out = null;
            try {
                out = session.openWrite("base.apk", 0, -1);
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            listenForResult(sessionId, packageName);
            Intent result = new Intent(ACTION_RESULT).setPackage(context.getPackageName())
                    .putExtra(EXTRA_PACKAGE, packageName)
                    .putExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, sessionId);
            session.commit(PendingIntent.getBroadcast(context, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag()).getIntentSender());
        } catch (IOException e) {
            if (session != null) {
                session.abandon();
            }
            notifyObservers(outcome(packageName, AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE, e.getMessage()));
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private static int mutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    private void listenForResult(final int sessionId, final String packageName) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int id = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, -1);
                if (id != sessionId) {
                    return;
                }
                int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                        android.content.pm.PackageInstaller.STATUS_FAILURE);
                if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    return;
                }
                context.unregisterReceiver(this);
                String message = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
                notifyObservers(outcome(packageName, resultCode(status), message));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_RESULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static int resultCode(int status) {
        switch (status) {
            case android.content.pm.PackageInstaller.STATUS_SUCCESS:
                return AppInstaller.INSTALL_RESULT_SUCCESS;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE:
                return AppInstaller.INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID:
                return AppInstaller.INSTALL_RESULT_FAILED_INVALID_APK;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT:
                return AppInstaller.INSTALL_RESULT_FAILED_CONFLICTING_PROVIDER;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_BLOCKED:
                return AppInstaller.INSTALL_RESULT_FAILED_SECURITY;
            default:
                return AppInstaller.INSTALL_RESULT_FAILED_SYSTEM_BUSY;
        }
    }

    private static Bundle outcome(String packageName, int resultCode, String message) {
        Bundle b = new Bundle();
        b.putString("packageName", packageName);
        b.putInt("resultCode", resultCode);
        b.putString("resultDescription", resultCode == AppInstaller.INSTALL_RESULT_SUCCESS
                ? "INSTALL_SUCCEEDED" : String.valueOf(message));
        return b;
    }

    /**
     * Asks the platform to remove the package; true when the request was taken (false without
     * the DELETE_PACKAGES right).
     */
    public boolean uninstall(String packageName) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.DELETE_PACKAGES)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Intent result = new Intent(ACTION_RESULT).setPackage(context.getPackageName())
                .putExtra(EXTRA_PACKAGE, packageName);
        context.getPackageManager().getPackageInstaller().uninstall(packageName,
                PendingIntent.getBroadcast(context, packageName.hashCode(), result,
                        PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag()).getIntentSender());
        return true;
    }

    /** Every notification reaches the observers, also one made from outside. */
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
