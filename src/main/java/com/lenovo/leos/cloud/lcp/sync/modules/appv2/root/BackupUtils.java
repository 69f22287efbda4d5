/*
 * Backs up and restores one app's private data by building busybox tar and gzip command lists and
 * running them as root through the RootUtils singleton. Files are staged in an appdata folder
 * under the external storage root. A backup archives the internal data folder and, if it exists,
 * the external Android/data folder, then packs both into one gzipped tar named after the package.
 * A restore unpacks that archive, extracts each part back in place and resets ownership to the
 * given uid. Creating an instance deletes any files already staged in the folder.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupUtils {
	Context mContext;
	
	/**
	 * The busybox binary is expected in the app's private files folder and is always called by
	 * this absolute path.
	 */
	String busyboxPath;
	
	/**
	 * Ends with a slash, so file names are appended directly.
	 */
	String storePath;
	
	public BackupUtils(Context context)
	{
		mContext = context;
		
		busyboxPath = mContext.getFilesDir().getAbsolutePath() + "/busybox";
		
		storePath = ExternalStorage.getStorageRootPath(mContext)  + "/appdata/";
		
		// The result is ignored, so a staging folder that could not be created is not reported
		// here.
		checkTempPathAvailability();
	}
	

	public void abort()
	{
		// Forwards to whichever shell RootUtils currently selects.
		RootUtils.getInstance(mContext).getShell().abort();
	}
	
	
	/**
	 * Creates the folder if missing; otherwise deletes its direct entries, where a non-empty
	 * subfolder simply fails to delete. Returns false only when mkdirs fails.
	 */
	private synchronized boolean checkTempPathAvailability()
	{
		File storeDirectory = new File(storePath);
		if (!storeDirectory.exists()) {
			if(!storeDirectory.mkdirs())
			  return false;
		} else {
			File[] appDataLists = storeDirectory.listFiles();
			if (appDataLists != null) {
				for (File f : appDataLists) {
					if (f != null)
						f.delete();
				}
			}
		}
		return true;
	}
	
	public synchronized File getDataFile(String packageName)
	{
		 // For example "com.example.app" gives storePath plus "com.example.app.tar.gz", the name
		 // the backup commands produce.
		 String filePath = storePath + packageName + ".tar.gz";
		 return new File(filePath);
	}
	
	public synchronized boolean isDataFileExists(String packageName)
	{
		 return getDataFile(packageName).exists();
	}
	
	/**
	 * Stops at the first entry that cannot be deleted, leaving the rest; a missing folder lists as
	 * null and counts as success.
	 */
	public synchronized boolean deleteDataFiles()
	{
		File storeDirectory = new File(storePath);
		File[] appDataLists = storeDirectory.listFiles();
		if (appDataLists != null) {
			for (File f : appDataLists) {
				if (f != null) {
					if(!f.delete())
						return false;
				}
			}
		}
		return true;
	}
	
	
	private static String quote(String arg)
	{
		// Wraps the argument in single quotes for the shell and rewrites each embedded quote as
		// quote, backslash-quote, quote, so a'b becomes 'a'\''b'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	//解压缩后打恢复命令
	private List<String> buildRestoreCommands(String packageName, int uid)
	{
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		// With the usual /data root this is /data/data/<package>, the folder that ownership is
		// reset on.
		String internalDataPath = internalRoot +"/data/" + packageName;

		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

		List<String>  cmds = new ArrayList<String>();
		cmds.add("cd " + quote(storePath));
		cmds.add(busyboxPath + " gzip -d "+ quote(packageName + ".tar.gz"));
		// Unpacks the outer tar, giving back the .internal.tar and .external.tar parts in the
		// staging folder.
		cmds.add(busyboxPath + " tar xpf "+ quote(packageName +".tar"));
		cmds.add(busyboxPath + " tar xf "+ quote(packageName + ".external.tar") + " -C " + quote(externalRoot +"/") + " " + quote("Android/data/" + packageName));
		// Paths inside the archive start with data/<package>, so extracting under the data root
		// puts them back in place.
		cmds.add(busyboxPath + " tar xpf "+ quote(packageName + ".internal.tar") + " -C " + quote(internalRoot + "/") + " " + quote("data/" + packageName));
		
		cmds.add("cd " +  quote(internalDataPath));
		// Restored files would otherwise keep the owners recorded in the archive; uid.uid sets
		// both user and group.
		cmds.add(busyboxPath + " chown -R "+uid+"."+uid+" .");
		cmds.add(busyboxPath + " chown system.system lib lib/* cache");
		// The exit status and output recorded by LenovoShell come from this last command.
		cmds.add("id");

		return cmds;
	}

	//打备份命令
	private List<String> buildBackupCommands(String packageName)
	{
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		String internalDataPath =  "data/" +  packageName;
		String externalDataPath = "Android/data/" +  packageName;
		
		List<String>  cmds = new ArrayList<String>();
		// Working from the data root keeps archive paths relative, which the restore relies on
		// when it extracts with -C.
		cmds.add("cd " + quote(internalRoot));
		// The lib and cache subfolders are left out of the archive.
		cmds.add(busyboxPath + " tar cpf "+ quote(storePath  + packageName +".internal.tar") + " --exclude "+ quote(internalDataPath +"/lib") + " --exclude "+ quote(internalDataPath +"/cache") + " "+ quote(internalDataPath));
		//不存在外部目录就不打外部目录
		File externalDataFile = new File(externalRoot + "/" + externalDataPath);
		// Checked in Java while building the list, not inside the shell.
		if (externalDataFile.exists()) {
			cmds.add("cd " + quote(externalRoot));
			cmds.add(busyboxPath + " tar cpf " + quote(storePath + packageName	+ ".external.tar") + " --exclude " + quote(externalDataPath + "/lib") + " --exclude " + quote(externalDataPath + "/cache") + " " + quote(externalDataPath));
			cmds.add("cd " + quote(storePath));
			// The outer tar bundles both parts; the branch below bundles only the internal one.
			cmds.add(busyboxPath + " tar cpf "+ quote(packageName + ".tar") + " " + quote(packageName + ".internal.tar") + " "+ quote(packageName + ".external.tar"));
		} else {
			cmds.add("cd " + quote(storePath));
		    cmds.add(busyboxPath + " tar cpf "+ quote(packageName + ".tar") + " " + quote(packageName + ".internal.tar") + " ");
		}
		// Turns <package>.tar into <package>.tar.gz, the file getDataFile points to.
		cmds.add(busyboxPath + " gzip " + quote(packageName + ".tar"));
		cmds.add("id");

	    return cmds;
	}
    
    //恢复应用数据
	public synchronized boolean restoreDataFromSD(String packageName, int uid) throws IOException
	{
		try{
		    killProcess(packageName);
		}catch (Exception e){
			// A failure to stop the app is only logged; the restore still runs.
			e.printStackTrace();
		}
		
		return RootUtils.getInstance(mContext).runRootCommands(buildRestoreCommands(packageName, uid));
	}
	
	//在SD卡上备份数据
	public synchronized boolean backupDataToSD(String packageName) throws IOException
	{
		return RootUtils.getInstance(mContext).runRootCommands(buildBackupCommands(packageName));
	}
	
	//卸载app
	public synchronized boolean unInstall(String packageName) throws IOException
	{
		String command = "pm uninstall " + quote(packageName);
		// True only when the shell reports exit status 0; false when no root shell is available.
		return RootUtils.getInstance(mContext).runRootCommand(command);
	}

	//杀死进程
	public synchronized void killProcess(String packageName) throws IOException
	{
		ActivityManager aManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> runningProcess = aManager.getRunningAppProcesses();
		if (runningProcess != null) {
			for (ActivityManager.RunningAppProcessInfo app : runningProcess) {
				// Matches only a process whose name equals the package exactly, and kills just the
				// first match.
				if (app.processName.equals(packageName)) {
					RootUtils.getInstance(mContext).runRootCommand("kill -9 " + app.pid);
					break;
				}
			}
		}
	}

}
