/*
 * Installs an APK silently through the PackageInstaller helper when this app holds
 * INSTALL_PACKAGES, then blocks until the helper notifies an observer or about 60 seconds pass.
 * installApp starts the install, and the observer registered for that call records the result code
 * and clears the wait flag. waitInstallEnd polls that flag in 100 ms steps.
 */
package com.lenovo.leos.cloud.sync.app.installer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.Observer;

public class LeSyncSlientAppInstaller implements AppInstaller{
    private Context context = null;
    /**
     * Created on the first install or uninstall and reused afterwards.
     */
    private PackageInstaller pi;
    
    /**
     * These hide the AppInstaller constants of the same name and have equal values.
     */
    private static final int INSTALL_WAIT_STEP_TIME = 100;   
    private static final int INSTALL_WAIT_COUNT = 600;
    
    public LeSyncSlientAppInstaller(Context context){
        this.context = context;
    }
    
    @Override
    public int installApp(String filePath, String pkgName, String verCode){
        int result = INSTALL_RESULT_NONE;
        try {
            if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(verCode)){
                throw new IllegalArgumentException();
            }
            if(!isLeSyncSurpportSilentInstall()){
                return result;
            }
            slientInstall(filePath, pkgName, verCode);
            result =  waitInstallEnd();
        }catch (Exception ex){
            ex.printStackTrace();
            result = INSTALL_RESULT_FAILED_SECURITY;
        }
        return result;
    }

    private void slientInstall(String filePath, String pkgName, String verCode)throws IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (pi == null) {
            pi = new PackageInstaller(this.context);
        }
        // Earlier observers are removed first, leaving one observer per install on the shared
        // helper.
        pi.deleteObservers();
        pi.addObserver(new LeSyncSlientInstallObserver());
        pi.instatll(filePath, pkgName);
    }
    
    public boolean unInstatll(String packageName){
        if (pi == null) {
            pi = new PackageInstaller(this.context);
        }
        return pi.uninstall(packageName);
    }
    
    private boolean isLeSyncSurpportSilentInstall(){
        int permState = context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES);
        return permState == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Shared between the observer callback and the waiting loop; waitInstallEnd resets both on
     * each call.
     */
    boolean bContinueWait = true;
    int bInstallResult = INSTALL_RESULT_NONE;
    
    /**
     * Returns NONE if no notification arrives within 600 steps, about 60 s.
     */
    private int waitInstallEnd(){
        bContinueWait        = true;
        bInstallResult = INSTALL_RESULT_NONE;
        int cnt = 0;
        while( bContinueWait ){
            if(cnt >= INSTALL_WAIT_COUNT ){
                break;
            }
            cnt++;
            
            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bInstallResult;
    }

    /**
     * Package name and version are not checked, so any notification from the helper ends the
     * current wait.
     */
    private void installCallback(int installResult,String packageName,String versionCode){
            this.bContinueWait  = false;
            this.bInstallResult = installResult;
    }
    
    private class LeSyncSlientInstallObserver implements Observer{
        @Override
        public void update(Observable observable, Object data) {
            // The result is read from the "resultCode" key and defaults to NONE when absent; data
            // that is not a Bundle is ignored.
            if (data != null && data instanceof Bundle) {
                Bundle b = (Bundle) data;
                String packageName = b.getString("packageName");
                int resultCode  = b.getInt("resultCode", INSTALL_RESULT_NONE);
                installCallback(resultCode, packageName,null); 
            }
        }
        
    }
}
