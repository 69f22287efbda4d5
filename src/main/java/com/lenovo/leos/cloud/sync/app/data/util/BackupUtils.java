/*
 * Manages a staging directory for per-app data archives and builds busybox command lists that pack
 * an app's internal and external data into one gzipped tar, or unpack it back in place. The
 * constructor fixes the busybox and staging paths and empties the staging directory. getDataFile
 * and both builders use the same storePath + packageName naming, so the two sides agree on file
 * names.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import android.content.Context;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupUtils {
    Context mContext;
    String busyboxPath;
    /**
     * Staging directory; it ends with a slash, so file names are appended directly.
     */
    String storePath;
    
    public BackupUtils(Context context){
        this.mContext = context;
        busyboxPath = mContext.getFilesDir().getAbsolutePath() + "/busybox";
        storePath = ExternalStorage.getStorageRootPath(mContext) + "/appdata/";
        // The result is ignored, so construction succeeds even when the directory cannot be
        // created.
        checkTempPathAvailability();
    }
    
    public void abort(){}

    /**
     * Creates the directory if missing, otherwise deletes its direct children; File.delete fails
     * on a non-empty subdirectory, which stays. Returns false only when mkdirs fails.
     */
    private synchronized boolean checkTempPathAvailability() {
        File storeDirectory = new File(storePath);
        if(!storeDirectory.exists()){
            if(!storeDirectory.mkdirs())
                return false;
        }else{
            File[] appDataLists = storeDirectory.listFiles();
            if(appDataLists!= null){
                for(File file: appDataLists){
                    if(file != null){
                        file.delete();
                    }
                }
            }
        }
        return true;
    }
    public synchronized File getDataFile(String packageName){
        // For com.example.app this is storePath + "com.example.app.tar.gz", the name the backup
        // gzip step produces.
        String filePath = storePath + packageName + ".tar.gz";
        return new File(filePath);
    }
    
    public synchronized boolean isDataFileExists(String packageName){
        return getDataFile(packageName).exists();
    }
    
    /**
     * Stops at the first file that cannot be deleted and returns false; a missing directory makes
     * listFiles return null, which counts as success.
     */
    public synchronized boolean deleteDataFiles(){
        File storeDirectory = new File(storePath);
        File[] appDataLists = storeDirectory.listFiles();
        if(appDataLists!= null){
            for(File file: appDataLists){
                if(file != null){
                    if(!file.delete())
                        return false;
                }
            }
        }
        return true;
    }
    /**
     * Reverses the backup: unzip to pkg.tar, unpack its two inner tars, and extract each under its
     * root, the p flag keeping stored permissions on internal data. For uid 10057 the chown line
     * reads chown -R 10057.10057 ., after which lib, its contents and cache go back to
     * system.system.
     */
    private List<String> buildRestoreCommands(String packageName, int uid){
        String internalRoot = Environment.getDataDirectory().getAbsolutePath();
        String internalDataPath = internalRoot + "/data/" + packageName;
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        List<String> cmds = new ArrayList<String>();
        
        cmds.add("cd " + shellQuote(storePath));
        cmds.add(busyboxPath + " gzip -d " + shellQuote(packageName + ".tar.gz"));
        cmds.add(busyboxPath + " tar xpf " + shellQuote(packageName + ".tar"));
        cmds.add(busyboxPath + " tar xf " + shellQuote(packageName + ".external.tar") + " -C " + shellQuote(externalRoot + "/"));
        cmds.add(busyboxPath + " tar xpf " + shellQuote(packageName + ".internal.tar") + " -C " + shellQuote(internalRoot + "/"));
        cmds.add("cd " + shellQuote(internalDataPath));
        cmds.add(busyboxPath + " chown -R " + uid + "." + uid +" .");
        cmds.add(busyboxPath + " chown system.system lib lib/* cache");
        cmds.add("id");
        
        return cmds;
    }
    
    /**
     * Member paths are relative (data/pkg, Android/data/pkg), so extracting with -C at the same
     * roots recreates the original locations; lib and cache are left out of both parts.
     */
    private List<String> buildBackupCommands(String packageName){
         String internalRoot = Environment.getDataDirectory().getAbsolutePath();
         String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

         String internalDataPath = "data/" + packageName;
         String externalDataPath = "Android/data/" + packageName;
         List<String> cmds = new ArrayList<String>();
         
         cmds.add("cd " + shellQuote(internalRoot));
         cmds.add(busyboxPath + " tar cpf " + shellQuote(storePath + packageName + ".internal.tar") + " --exclude " + shellQuote(internalDataPath + "/lib") + " --exclude " + shellQuote(internalDataPath + "/cache") + " " + shellQuote(internalDataPath));
         
         // check if there exists external data
         File externalDataFile = new File(externalRoot + "/" + externalDataPath);
         if(externalDataFile.exists()){
             cmds.add("cd " + shellQuote(externalRoot));
             cmds.add(busyboxPath + " tar cpf " + shellQuote(storePath + packageName + ".external.tar") + " --exclude " + shellQuote(externalDataPath + "/lib") + " --exclude " + shellQuote(externalDataPath + "/cache") + " " + shellQuote(externalDataPath));
             cmds.add("cd " + shellQuote(storePath));
             cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + ".tar") + " " + shellQuote(packageName + ".internal.tar") + " " + shellQuote(packageName + ".external.tar"));
         }
         else{
             cmds.add("cd " + shellQuote(storePath));
             cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + ".tar") + " " + shellQuote(packageName + ".internal.tar") + " ");
         }
         // gzip replaces pkg.tar with pkg.tar.gz; the inner .internal.tar and .external.tar stay
         // in the staging directory.
         cmds.add(busyboxPath + " gzip " + shellQuote(packageName + ".tar"));
         cmds.add("id"); 
         
         return cmds;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so a'b becomes 'a'\''b' and the shell sees one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
