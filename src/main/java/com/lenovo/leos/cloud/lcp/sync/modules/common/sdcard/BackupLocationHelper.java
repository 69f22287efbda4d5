/*
 * Decides whether a given storage path counts as the external (removable) card by comparing it
 * with the platform's primary external storage directory and that directory's removability.
 * Constants and a change-listener callback type are declared alongside for callers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@SuppressLint("NewApi")
public final class BackupLocationHelper {

    public static interface BackupLocationChangeListener {
    	void onChange(Integer status);
    }
    private static final int SDK_9_VERSION_2_3 = 9;
    public static final String SD_BACKUP_LOCATION="sdcard_backup_location";
    public static final String IS_LOCATION_EXTERNAL="is_location_external";
    public static final String IS_RESTORE_FIRST="is_restore_first";
    private final static String TAG="BackupLocationHelper";
    private BackupLocationHelper(){
    	
    }

    /**
     * Returns true on API levels below 9 and whenever the reflective call fails. Otherwise it
     * returns the primary directory's removability if the path equals that directory, and the
     * opposite if it does not. For example, a non-removable primary storage makes any other path
     * count as external.
     */
    public static boolean isSdcardExternal(String sdcardPath) {
    	String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	if (Build.VERSION.SDK_INT >= SDK_9_VERSION_2_3){
    		try {
    			Method isExternalStorageRemovable = Environment.class.getMethod("isExternalStorageRemovable");
				// The method is invoked with a null receiver, so it is only used when it is both
				// public and static.
				if(Modifier.isPublic(isExternalStorageRemovable.getModifiers()) && Modifier.isStatic(isExternalStorageRemovable.getModifiers())){
					boolean isRemovable = (Boolean) isExternalStorageRemovable.invoke(null);
					if(externalPath.equals(sdcardPath)){
						return isRemovable;
					}else{
						return !isRemovable;
					}
				}
    		} catch (Exception e) {
				Log.w(TAG,e);
			} 
    	}
    	
    	return true;
    }
}
