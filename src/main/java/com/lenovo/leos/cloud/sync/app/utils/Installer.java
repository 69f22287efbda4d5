/*
 * Installs APK files, first through a PackageInstaller, then through su running pm install, and
 * last through the platform install screen. install resolves the package name and lets prepare
 * reset the shared installer's observers and require a system app. It then loosens file
 * permissions and starts the install; security and reflection errors switch to the root path on a
 * new thread. InstallObserver turns a first failed result into one retry through the install
 * intent, and otherwise forwards results to the Context.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.installer.PackageInstaller;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Observer;

/**
 * 安静默安装
 */
public class Installer {
    public static final String TAG = "Installer";
    public static final int APP_INSTALL_RESULT = 10;

    /**
     * Shared across all installs; prepare removes its observers before each new install registers
     * its own.
     */
    private static PackageInstaller pi;
    private static PackageManager pm;

    /**
     * Sits between the PackageInstaller and a Context that is itself an Observer.
     */
    public static class InstallObserver implements Observer {
        private Context mContext;
        private String packageName;
        private String filePath;
        /**
         * Stays true until the first failure has triggered the intent install, so the fallback
         * happens at most once per observer.
         */
        private boolean isRetryNormal = false;

        public InstallObserver(Context context, String packageName, String filePath,
                boolean isRetryNormal) {
            mContext = context;
            this.packageName = packageName;
            this.filePath = filePath;
            this.isRetryNormal = isRetryNormal;
        }

        @Override
        public void update(Observable observable, Object data) {
            // A null or non-Bundle data argument leaves b null, which installFailed counts as a
            // failure. The data-less notifyObservers calls in install and installByRoot therefore
            // lead to the intent install on the first pass.
            if (mContext instanceof Observer) {
                Bundle b = null;
                if (data != null && data instanceof Bundle) {
                    b = (Bundle) data;
                }
                updatePackageName(b);
                if (isRetryNormal && installFailed(b)) {
                    Installer.installOther(mContext, new File(filePath));
                    isRetryNormal = false;
                } else {
                    ((Observer) mContext).update(observable, data);
                }
            }
        }

        private boolean installFailed(Bundle b) {
            if (b == null
                    || !b.getString("resultDescription").equals(
                            "INSTALL_SUCCEEDED")) {
                return true;
            }
            return false;
        }

        /**
         * Fills in the package name this observer was created with when the result Bundle has
         * none.
         */
        private void updatePackageName(Bundle b) {
            if (b != null) {
                String returnedPackageName = b.getString("packageName");
                if (TextUtils.isEmpty(returnedPackageName)) {
                    b.putString("packageName", packageName);
                }
            }
        }
    }

    /**
     * Throwing SecurityException for a non-system app sends install into the root path, because
     * onSilentInstallException accepts SecurityException.
     */
    private static void prepare(Context context, String packageName, String filePath)
            throws PackageManager.NameNotFoundException {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        pi.deleteObservers();
        if (context instanceof Observer) {
            pi.addObserver(new InstallObserver(context, packageName, filePath, true));
        }

        ApplicationInfo appInfo = getPackageManager(context).getApplicationInfo(
                context.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES);
        if (!Devices.isSystemApp(appInfo)) {
            throw new SecurityException("LeSync is not preInstalled");
        }
    }

    /**
     * Caches the PackageManager from the first Context passed in.
     */
    private static PackageManager getPackageManager(Context context) {
        if (pm == null) {
            pm = context.getPackageManager();
        }
        return pm;
    }

    /**
     * 如果安装失败,会再使用inntent的方式跳入安装
     */
    public static void install(final Context sContext, final File apk) {
        install(sContext, null, apk);
    }

    /**
     * 如果安装失败,会再使用inntent的方式跳入安装
     */
    public static void install(final Context sContext, Observer observer, final File apk) {
        try {
            String filePath = apk.getPath();
            String packageName = getPackageManager(sContext).getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES).packageName;
            prepare(sContext, packageName, filePath);
            requestAuth(apk);
            if (observer != null) {
                pi.addObserver(observer);
            }
            pi.instatll(filePath, packageName);
        } catch (Exception e) {
            // The caller's observer is added here as well, because an exception from prepare or
            // requestAuth skips the earlier addObserver.
            if (ExceptionUtils.onSilentInstallException(e)) {
                if (observer != null && pi != null) {
                    pi.addObserver(observer);
                }
                installByRoot(apk.getPath());
            } else {
                Log.w(TAG, "install failed,app:" + apk.getPath());
                if (pi != null) {
                    pi.notifyObservers();
                }
            }
        }
    }

    /**
     * Runs the su install off the calling thread. Any exception there, including the
     * SecurityException for a missing Success reply, becomes a data-less notification.
     */
    private static void installByRoot(final String apkPath) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doInstallByRoot(apkPath);
                } catch (Exception e) {
                    Log.w(TAG, "install failed,app:" + apkPath);
                    pi.notifyObservers();
                }
            }
        });
        thread.start();
    }

    /**
     * For the path a'b.apk the script line is pm install -r 'a'\''b.apk' followed by a newline.
     */
    private static String getInstallScript(String apkPath) {
        StringBuffer sb = new StringBuffer("pm install -r");
        // quote the path so the shell treats it as a single argument
        sb.append(" '").append(apkPath.replace("'", "'\\''")).append("'\n");
        return sb.toString();
    }

    /**
     * Runs the install intent directly when UI.inMainThread() is true; otherwise it posts the
     * intent to a Handler on the main Looper.
     */
    private static void installOther(final Context sContext, final File apk) {
        if (UI.inMainThread()) {
            doInstallByNormal(sContext, apk);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    doInstallByNormal(sContext, apk);
                }
            });
        }
    }

    /**
     * Runs a command with its arguments as given, without a shell. It returns stdout with line
     * breaks dropped and outer whitespace trimmed. An IOException is logged, and whatever was read
     * so far is returned.
     */
    public static String run(String... cmds) {
        StringBuilder sb = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        InputStream in = null;
        try {
            Process exec = runtime.exec(cmds);
            in = exec.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(reader);
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (IOException e) {
            Log.w("SerialUtil", "IOException", e);
        }
        return sb.toString().trim();
    }

    /**
     * An Activity context starts the installer for a result, with APP_INSTALL_RESULT as the
     * request code. Any other context uses startActivity, which relies on the NEW_TASK flag set
     * here.
     */
    private static void doInstallByNormal(final Context sContext, final File apk) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("apk_from", "com.lenovo.appstore");
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        if (sContext instanceof Activity) {
            ((Activity) sContext).startActivityForResult(intent, APP_INSTALL_RESULT);
        } else {
            sContext.startActivity(intent);
        }
    }

    /**
     * Feeds the pm script and exit to a su shell and reads its output in 256-byte chunks. Success
     * needs one chunk equal to exactly Success and a newline; only then are observers sent a
     * Bundle with INSTALL_SUCCEEDED. Streams are closed and the process destroyed whether or not
     * the install succeeded.
     */
    private static void doInstallByRoot(String filePath) throws IOException {
        DataOutputStream osShell = null;
        String installScript = getInstallScript(filePath);
        Process p = null;
        InputStream in = null;
        boolean isSuccess = false;
        try {
            p = Runtime.getRuntime().exec("su");
            osShell = new DataOutputStream(p.getOutputStream());
            osShell.writeBytes(installScript);
            osShell.writeBytes("exit\n");
            osShell.flush();
            in = p.getInputStream();
            int len;
            byte[] bs = new byte[256];
            while (-1 != (len = in.read(bs))) {
                String state = new String(bs, 0, len);
                if (state.equals("Success\n")) {
                    isSuccess = true;
                    break;
                }
            }
            osShell.flush();
            if (!isSuccess) {
                throw new SecurityException("su is denied");
            }

            Bundle data = new Bundle();
            data.putString("resultDescription", "INSTALL_SUCCEEDED");
            pi.notifyObservers(data);
        } finally {
            IOUtils.cleanup(osShell, in);
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Applies only to APKs under the data directory: mode 705 on the folder and 604 on the file
     * give other users search and read access, so another process can open the APK.
     */
    private static void requestAuth(File apk) {
        if (apk.getPath().startsWith(Environment.getDataDirectory().toString())) {
            run("chmod", "705", apk.getParent());
            run("chmod", "604", apk.toString());
        }
    }

    /**
     * Opens the system uninstall screen for the package through ACTION_DELETE with a package: URI.
     */
    public static void uninstall(final Context context, String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        if (intent != null) {
            context.startActivity(intent);
        }
    }
    
    /**
     * Does nothing when the package has no launch intent, the same test that isAppCanRun uses.
     */
    public static void runApp(final Context context, String packageName) {
        Intent intent = getPackageManager(context).getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * 判断应用是否可以启动
     * 
     * @param packageName
     * @return true 能启动.
     */
    public static boolean isAppCanRun(final Context context, String packageName) {
        Intent intent = getPackageManager(context).getLaunchIntentForPackage(packageName);
        return intent != null;
    }

}
