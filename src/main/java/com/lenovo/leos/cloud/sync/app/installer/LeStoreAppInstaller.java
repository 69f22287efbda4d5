/*
 * Installs an APK by asking the app store package to do it over broadcasts and blocking until an
 * outcome is known. installApp registers a receiver for the store's replies, sends the request
 * with the path, package name and version code, then polls in 100 ms steps. The wait ends on a
 * matching reply, when the package manager reports that version as installed, at the overall cap,
 * or early if the store has not granted permission within the first steps. The receiver and the
 * waiting thread share the volatile flags and the current package and version fields.
 */
package com.lenovo.leos.cloud.sync.app.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.Devices;

public class LeStoreAppInstaller implements AppInstaller{
    //app更新过程
    public static final String ACTION_SYNC_APP_INSTALL     = "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL";
    /**
     * Reply actions from the store: success and failure both carry a result code, while the
     * permission action carries a permission state.
     */
    private static final String ACTION_SYNC_APP_INSTALL_SUCCESS= "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED";
    private static final String ACTION_SYNC_APP_INSTALL_FAIL= "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_FAIL";
    private static final String ACTION_PACKAGE_INSTALL_PERMISSION = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION";
    
    private static final String INSTALL_PARAMS_FILEPATH    = "filepath";
    private static final String INSTALL_PARAMS_PACKAGENAME = "packagename";
    private static final String INSTALL_PARAMS_VERSIONCODE = "versioncode";
    public static final String INSTALL_PARAMS_PERMISSION = "permission";
    public static final String INSTALL_PARAMS_RESULT_CODE = "resultcode";
    
    /**
     * At 100 ms per step this gives the store about 6 seconds to report permission.
     */
    private static final int LESTORE_RESP_TIMEOUT          = 60;       //wait steps before giving up without permission
    public static final String LESTORE_PACKAGE_NAME       = "com.lenovo.leos.appstore";
    
    /**
     * Cached result of the receiver lookup: NONE until the first installApp, then TRUE or FALSE
     * for the rest of this instance's life.
     */
    private int    leStoreSurpportFlag = SURPPORT_SLIENT_NONE;
    private Context context = null;
    /**
     * Set by each request and used both to match replies and to poll for the installed package.
     */
    private String currentPackageName = null;
    private String currentVersionCode = null;
    
    private BroadcastReceiver callbackReceiver = null;
    
    /**
     * Volatile because the receiver writes these on the thread that delivers broadcasts while
     * waitInstallEnd reads them on the calling thread. A receiver registered without a handler
     * runs on the main thread, so installApp must be called off the main thread or no reply can
     * arrive.
     */
    volatile boolean bContinueWait = true;
    volatile boolean bLeStorePermissionGranted = false;
    volatile int installResult = AppInstaller.INSTALL_RESULT_NONE;
    
    public LeStoreAppInstaller(Context context){
        this.context = context;
        callbackReceiver = new LeStoreAppInstallerBrodcastReceiver();        
    }
    
    @Override
    public int installApp(String filePath, String pkgName, String verCode){
        if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(verCode)){
            throw new IllegalArgumentException();
        }
        int result = INSTALL_RESULT_NONE;
        if(!isLeStoreSurpportSilentInstall()){
            return result;
        }
        // The receiver is registered before the request is sent so a fast reply is not missed, and
        // it is unregistered once waiting ends.
        registerInstallCallbackReceiver();
        sendInstallBrodcast(filePath,pkgName,verCode);
        result =  waitInstallEnd();
        unRegisterInstallCallbackReceiver();
        return result;
    }
    
    private boolean isLeStoreSurpportSilentInstall(){
        boolean ret;
        if(leStoreSurpportFlag == SURPPORT_SLIENT_NONE){
            boolean isAvailable = Devices.isReceiverAvailable(context, LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL);
            leStoreSurpportFlag = isAvailable ? SURPPORT_SLIENT_TRUE : SURPPORT_SLIENT_FALSE;
            ret = isAvailable;
        }else{
            ret = (leStoreSurpportFlag == SURPPORT_SLIENT_TRUE) ? true : false;
        }
        return ret;
    }
    
    private void sendInstallBrodcast(String filePath,String pkgName, String verCode){
        currentPackageName = pkgName;
        currentVersionCode = verCode;
        Intent intentInstall = new Intent(ACTION_SYNC_APP_INSTALL);
        // Restricting the broadcast to the store package limits delivery of the request to that
        // package's receivers.
        intentInstall.setPackage(LESTORE_PACKAGE_NAME);
        intentInstall.putExtra(INSTALL_PARAMS_FILEPATH   , filePath);
        intentInstall.putExtra(INSTALL_PARAMS_PACKAGENAME, pkgName);
        intentInstall.putExtra(INSTALL_PARAMS_VERSIONCODE, verCode);
        context.sendBroadcast(intentInstall);
    }
    
    private void registerInstallCallbackReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SYNC_APP_INSTALL_SUCCESS);
        filter.addAction(ACTION_SYNC_APP_INSTALL_FAIL);
        filter.addAction(ACTION_PACKAGE_INSTALL_PERMISSION);
        context.registerReceiver(callbackReceiver, filter);
    }
    
    private void unRegisterInstallCallbackReceiver(){
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is only logged here.
        try{
            context.unregisterReceiver(callbackReceiver);
        }catch(IllegalArgumentException ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Trace with no permission reply: cnt reaches 60 on the 60th pass and breaks before sleeping,
     * after 59 sleeps of 100 ms (about 5.9 s), returning NONE. With permission granted the loop
     * runs up to 600 passes, about 60 s. A matching reply stops it through bContinueWait. A
     * successful poll sets SUCCESS and stops the loop at the top of the next pass.
     */
    private int waitInstallEnd(){
        boolean bInstalled = false;
        // Reset on each call so flags left by an earlier install on this instance do not end or
        // shorten this wait.
        bContinueWait        = true;
        installResult        = INSTALL_RESULT_NONE;
        bLeStorePermissionGranted = false;
        int cnt = 0;
        while( bContinueWait ){
            if(cnt >= INSTALL_WAIT_COUNT || bInstalled){
                break;
            }
            cnt++;
            
            if(cnt >= LESTORE_RESP_TIMEOUT && !bLeStorePermissionGranted){
                break;
            }
            
            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
                // Polling catches an install the store completed without sending a matching reply.
                bInstalled = Devices.isAppInstalled(context, currentPackageName, currentVersionCode);
                if(bInstalled){
                    installResult = INSTALL_RESULT_SUCCESS;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("######", "LeStore status bLeStorePermissionGranted:" + bLeStorePermissionGranted);
        return installResult;
    }

    /**
     * Replies for any other package or version are ignored, so a stale or unrelated broadcast
     * cannot end this wait.
     */
    private void installCallback(int installResult,String packageName,String versionCode){
        if(packageName.equals(currentPackageName) && versionCode.equals(currentVersionCode)){
            this.bContinueWait  = false;
            this.installResult = installResult;
        }
    }
    
    private void setLeStorePermissionGrantedFlag(boolean permissionState){
        bLeStorePermissionGranted = permissionState;
    }
    
    private class LeStoreAppInstallerBrodcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || intent.getAction() == null) return;
            String intentAction = intent.getAction();
            String packageName  = intent.getStringExtra(INSTALL_PARAMS_PACKAGENAME);
            String versionCode  = intent.getStringExtra(INSTALL_PARAMS_VERSIONCODE);
            Log.d("AppInstaller", " ########LeStoreAppInstallerBrodcastReceiver, action:" + intentAction + ",packageName:" + packageName + ",versionCode:" + versionCode);
            
            // Any permission state other than PERMISSION_GRANTED, including the -1 default when
            // the extra is absent, clears the flag.
            if(ACTION_PACKAGE_INSTALL_PERMISSION.equals(intentAction)){
                int permissionState = intent.getIntExtra(INSTALL_PARAMS_PERMISSION, -1);
                setLeStorePermissionGrantedFlag(permissionState == PackageManager.PERMISSION_GRANTED);
            }else{
              // The success and failure actions are handled alike: the outcome comes only from the
              // result code, which defaults to NONE.
              int installResult = intent.getIntExtra(INSTALL_PARAMS_RESULT_CODE, INSTALL_RESULT_NONE);
              // A reply without a package name or version code is dropped, since it cannot be
              // matched to the current request.
              if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(versionCode)){
                  installCallback(installResult, packageName, versionCode);
              }
            }
        }
    }
}
