/*
 * Chooses how to install an APK file. It reads the package name and version code from the archive
 * and loosens file permissions for files in the data directory. It then tries silent install
 * through the app store's broadcast receiver when one is registered, otherwise through this app's
 * own silent installer. normalInstallApk falls back to an interactive installer when silent
 * install fails. The installer picked on the first silent attempt is cached in appInstaller and
 * reused for the proxy's lifetime.
 */
package com.lenovo.leos.cloud.sync.app.installer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppInstallerProxy{
    /**
     * Written only inside the synchronized trySlientInstall, on its first call, and never cleared
     * afterwards.
     */
    AppInstaller appInstaller = null;
    
    //手动安装,先尝试静默,如果失败则提示用户安装
    public int normalInstallApk(Context context,File f){
        // The interactive installer's return value is not used. When silent install fails, the
        // caller still receives the silent failure code, or FILE_INVALIDE if the archive cannot be
        // read.
        int result = slientInstallApk(context,f);
        if(result != AppInstaller.INSTALL_RESULT_SUCCESS){
            String filePath = f.getPath();
            PackageManager pm = context.getPackageManager();
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
            PackageInfo piInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if(piInfo == null){
                result = AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
            }else{
                String packageName = piInfo.packageName;
                String versionCode = String.valueOf(piInfo.versionCode);
                AppInstaller installer = new LeSyncNormalAppInstaller(context);
                installer.installApp(filePath, packageName,versionCode);
            }
        }
        return result;
    }
    
    public int slientInstallApk(Context context,File f){
        int result = AppInstaller.INSTALL_RESULT_NONE;
        String filePath = f.getPath();
        PackageManager pm = context.getPackageManager();
        PackageInfo piInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(piInfo == null){
            result = AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }else{
            String packageName = piInfo.packageName;
            String versionCode = String.valueOf(piInfo.versionCode);
            // Runs before installing, so a file under the data directory and its parent are
            // readable by other users when the installer opens it.
            requestAuth(f);
            result = trySlientInstall(context, filePath, packageName, versionCode);
        }
        return result;
    }
    
    /**
     * First call with a store receiver present: the store installer runs, and on success its code
     * is returned with it left cached. On any other code the same file is installed again with the
     * own silent installer, which is then cached. Without the receiver the own installer is cached
     * and used directly. Later calls reuse whichever installer was cached.
     */
    private synchronized int trySlientInstall(Context context,String filePath, String packageName, String versionCode){
        int result = AppInstaller.INSTALL_RESULT_NONE;
        if (appInstaller == null) {
            if (leStoreExistAndSupportSilentInstall(context)) {
                appInstaller = new LeStoreAppInstaller(context);
                result = appInstaller.installApp(filePath, packageName, versionCode);
                if(result == AppInstaller.INSTALL_RESULT_SUCCESS){
                    return result;
                }
                appInstaller = getLeSyncSlientAppInstaller(context);
            }else{
                appInstaller = getLeSyncSlientAppInstaller(context);
            }
        }
        result = appInstaller.installApp(filePath, packageName, versionCode);
        return result;
    }

    /**
     * Builds a fresh store installer and leaves the cached one untouched. FILE_NOT_EXIT is
     * returned when no store receiver is registered.
     */
    public synchronized int tryLeStoreSlientInstall(Context context , File file){        
        int result = AppInstaller.INSTALL_RESULT_NONE;
        String filePath = file.getPath();
        PackageManager pm = context.getPackageManager();
        PackageInfo piInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(piInfo == null){
            result = AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }else{
            String packageName = piInfo.packageName;
            String versionCode = String.valueOf(piInfo.versionCode);
            requestAuth(file);
            if(leStoreExistAndSupportSilentInstall(context)){
                AppInstaller installer = new LeStoreAppInstaller(context);
                result = installer.installApp(filePath, packageName,versionCode);
            }else{
                result = AppInstaller.INSTALL_RESULT_FAILED_FILE_NOT_EXIT;
            }
        }
        return result;
    }
    
    private AppInstaller getLeSyncSlientAppInstaller(Context context) {
        return new LeSyncSlientAppInstaller(context);
    }

    /**
     * The only test is that some receiver handles the store's install action.
     */
    private boolean leStoreExistAndSupportSilentInstall(final Context context){
        return Devices.isReceiverAvailable(context, LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL);
    }
    
    private boolean leSyncSupportSilentInstall(final Context context){
        int permState = context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES);
        return permState == PackageManager.PERMISSION_GRANTED;
    }
    
    private void requestAuth(File f){
        String filePath = f.getPath();
        // Files outside the data directory are left unchanged.
        if (filePath.startsWith(Environment.getDataDirectory().toString())) {
            // 705 gives others read and execute on the directory and 604 gives them read on the
            // file; the directory must be traversable for the file to be reachable.
            run("chmod", "705", f.getParent());
            run("chmod", "604", f.toString());
        }
    }
    
    /**
     * Executes the command directly without a shell and returns its standard output, with lines
     * joined without separators and then trimmed. An IOException is logged and whatever was read
     * so far is returned.
     */
    private static String run(String... cmd) {
        final StringBuilder sb = new StringBuilder();
        final Runtime runtime = Runtime.getRuntime();
        try {
            final Process process = runtime.exec(cmd);
            final InputStreamReader ir = new InputStreamReader(process.getInputStream());
            final BufferedReader reader = new BufferedReader(ir);
            // The update clause appends each line read; the loop body is empty.
            for (String line = null; (line = reader.readLine()) != null; sb.append(line)) {
                // nothing to do
            }
            reader.close();
        } catch (IOException e) {
            Log.w("SerialUtil", "IOException", e);
        }
        return sb.toString().trim();
    }
}
