/*
 * Locates and creates the backup root directory from user settings, builds export file names under
 * it, and scans storage for existing backup files. Scanning runs on a new thread: candidate
 * directories from fstab-listed storages and standard locations are listed, each file's meta line
 * is parsed into count, backup key and module, and files sharing a key are merged into one
 * FileReadFinishMessage. The sorted messages, or null on failure, are passed to the visitor. Also
 * provides recursive deletion and free-space lookup on external storage.
 */
package com.lenovo.leos.cloud.sync.common.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SDCardBackupUtil {

	public static final String MODULE_SMS		= "sms";
	public static final String MODULE_APP 		= "app";
	public static final String MODULE_CONTACT 	= "contact";
	public static final String MODULE_CALLLOG 	= "Calllog";

	/**
	 * Always joined to a storage root with new File(root, path), so it acts as a relative path
	 * below that root.
	 */
	public static final String DFT_EXPORT_PATH 			= "/data/com.lenovo.leos.cloud.sync/backup";
	public static final String DFT_EXPORT_FORMAT 		= ".zip";
	public static final String DFT_EXPORT_FORMAT_START 	= "ec-";
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss",Locale.US);

	@Deprecated
	public static String sdRootPath = null;

	/**
	 * Picks the last name in File.list order among names matching the mode prefix and format
	 * suffix; that order is not guaranteed to be sorted. Throws when the root or any match is
	 * missing.
	 */
	public static String scanAndGetImportFile(final String modeName , final String format) throws FileNotFoundException{
		File f = getFileRootWithNoException();
		String importfilepath = null;
		if(!f.exists() || !f.isDirectory() ) {
			throw new FileNotFoundException("import file is null");
		}else{
			String[] allfileNames = f.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.startsWith(modeName) && filename.endsWith(format);
				}
			});
			if(allfileNames == null || allfileNames.length ==0 ) {
				throw new FileNotFoundException("import file is null");
			}
			importfilepath = getFileRootWithNoException()+File.separator+allfileNames[allfileNames.length-1];
		}
		return importfilepath;
	}

	public static boolean fileIsExists(String file){
		return file==null ? false : new File(file).exists();
	}

	/**
	 * 删除一个文件夹目录
	 * @param file
	 */
	public static boolean deleteFile(String file){
		// Null or non-existent paths return false without touching the file system.
		return fileIsExists(file) ? deleteFile(new File(file)) : false;
	}

	/**
	 * 删除一个文件夹目录
	 * @param deleteFile
	 */
	public static boolean deleteFile(File deleteFile){
		// Children go first because a directory can only be deleted once empty; the first failing
		// child stops the walk and returns false, leaving the remaining entries.
		if (deleteFile.isDirectory()) {
			File child[] = deleteFile.listFiles();
			if (child != null) {
				for (int i = 0; i < child.length; i++){
					if (!deleteFile(child[i]))
						return false;
				}
			}
		}
		return deleteFile.delete();
	}

	/**
	 * 获得备份文件信息
	 * @param context
	 * @param audit
	 */
	public static void scanAndGetImportFile(final Context context , final FileReadFinishMessage.FileVisitor audit){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						// && binds tighter than ||, so any ".zip" name is accepted, as is any name
						// ending in "backup" while dir is a directory.
						return filename.endsWith(".zip")||dir.isDirectory()&&filename.endsWith("backup");
					}
				};
				try {
					List<String> files = scanAllBackupRecords(context , filter);
					String[] result = files.toArray(new String[files.size()]);
					createMessages(result,audit);
				} catch (Exception e) {
					audit.onfinish(null);
				}
			}
		});
		thread.start();
	}

	/**
	 * Gathers directories from each storage root (the default export path and every "data" child
	 * containing "cloud.sync" plus "backup"), then the external-storage and data-directory export
	 * paths; the HashSet drops identical paths found twice.
	 */
	private static List<String> scanAllBackupRecords(final Context context , FilenameFilter filter) throws FileNotFoundException {
		
		ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
		
		Set<File> baseDirs = new HashSet<File>();
		
		for (ExternalStorage.StorageInfo si : storages) {
			File root = new File(si.rootPath);
			File dir = new File(root, DFT_EXPORT_PATH);

			if (dir.exists() && dir.isDirectory()) {
				baseDirs.add(dir);
			}

			File ylData = new File(root, "data");
			File[] files = ylData.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.contains("cloud.sync");
				}
			});
			if (files != null) {
				for (File file : files) {
					File dir1 = new File(file, "backup");
					if (dir1.exists() && dir1.isDirectory()) {
						baseDirs.add(dir1);
					}
				}
			}
		}

		File dir = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
		if (dir.exists() && dir.isDirectory()) {
			baseDirs.add(dir);
		}
		File dir1 = new File(Environment.getDataDirectory(), DFT_EXPORT_PATH);
		if (dir1.exists() && dir1.isDirectory()) {
			baseDirs.add(dir1);
		}
		
		List<String> files = new ArrayList<String>();
		for(File f:baseDirs){
			File[] records = f.listFiles(filter);
			if(records!=null&&records.length>0){
				for (File resultFile : records) {
					files.add(resultFile.getAbsolutePath());
				}
			}
		}

		// An empty result is turned into an exception so the caller reports null to the visitor.
		if (files.isEmpty()) {
			throw new FileNotFoundException("import file is null");
		}
		
		return files;
	}
	/**
	 * 创建模型
	 * @param files
	 * @param audit
	 */
	private static void createMessages(String[] files , FileReadFinishMessage.FileVisitor audit){
		// Keyed by the backup key from each file's meta info, so sms, contact, call-log and app
		// files of one backup merge into one message.
		Map<String,FileReadFinishMessage> allMessages = new TreeMap<String, FileReadFinishMessage>();
		int len = files.length;
		for(int i=0;i<len;i++){
			createOneMessage(files[i] , allMessages);
		}
		List<FileReadFinishMessage> messageList = new ArrayList<FileReadFinishMessage>();
		messageList.addAll(allMessages.values());
		Collections.sort(messageList, new FileReadFinishMessage.Mycomparator());
		audit.onfinish(messageList);
	}
	/**
	 * 创建单个Message
	 * @param file
	 * @param allMessages
	 */
	private static void createOneMessage(String file , Map<String,FileReadFinishMessage> allMessages){
		// Any read or parse error only skips this file; a module name that matches none of the
		// four still leaves an empty message for its key.
		try {
			final File f = new File(file);
			if(!f.exists()) return;
			String[] infos = readDataFromFile(file);
			if (infos == null) {
				return;
			}

			FileReadFinishMessage message = allMessages.get(infos[1]);
			if (message == null) {
				message = new FileReadFinishMessage(infos[1]);
				allMessages.put(infos[1], message);
			}

			if (infos[2].equalsIgnoreCase(MODULE_SMS)) {
				message.setSmsCount(infos[0]);
				message.setSmsFileName(file);
			} else if (infos[2].equalsIgnoreCase(MODULE_CALLLOG)) {
				message.setCalllogCount(infos[0]);
				message.setCalllogFileName(file);
			} else if (infos[2].equalsIgnoreCase(MODULE_CONTACT)) {
				message.setContactCount(infos[0]);
				message.setContactFileName(file);
			} else if (infos[2].equalsIgnoreCase(MODULE_APP)) {
				message.setAppCount(infos[0]);
				message.setAppFileName(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String[] readDataFromFile(String fileName) throws IOException {
		PackageFileReader reader;

		// Zip files use PackageFileReader; the "backup" entries accepted by the scan filter use
		// AppPackageFileReaderV2.
		if (fileName.endsWith(".zip"))
			reader = new PackageFileReader(fileName);
		else
			reader = new AppPackageFileReaderV2(fileName);

		// Expects exactly three "name:value" parts joined by ";" and returns their values in
		// reverse order: "a:sms;b:K;c:12" gives {"12", "K", "sms"}, read by callers as count, key
		// and module.
		String[] elements = reader.readMetaInfo().split(";");
		return (elements != null && elements.length == 3) ? new String[]{
				elements[2].split(":")[1], elements[1].split(":")[1], elements[0].split(":")[1]
		}
				: null;		
	}

	public static JSONObject readDataToJson(String fileName) throws IOException, JSONException{
		PackageFileReader reader = new PackageFileReader(fileName);
		String jsonContent = reader.readMetaInfo();
		return new JSONObject(jsonContent);
	}

	public static String getExportFilePath(String modeName , String format)  throws FileNotFoundException {
		return getExportFilePath(modeName , 0 , 0 , format);
	}

	public static String getExportFilePath(String modeName , long time , int count , String format)  throws FileNotFoundException {
		File f = getFileRoot();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US); 
		Date curDate = new Date(time);
		String str = formatter.format(curDate);
		// With time 0 in a UTC time zone, mode "sms" and ".zip" this gives
		// "<root>/1970-01-01-0-smsbackup.zip"; the date part follows the device's default time
		// zone.
		String filePath = f.getPath()+File.separator+str+"-"+String.valueOf(time)+"-"+modeName+"backup"+format;
		return filePath;
	}

	public static void setRootPath(String rootPath) {
		sdRootPath = rootPath;
	}
	
	public static File getFileRootWithNoException() {
			File rootPathFile;
			try {
				rootPathFile = getFileRoot();
			} catch (FileNotFoundException e) {
				// The fallback path is returned without being created.
				rootPathFile =  new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
			}
		return rootPathFile;
	}
	/**
	 * On failure it clears sdRootPath and returns the internal SD root itself, or the data
	 * directory if that root is missing, without appending or creating the export path.
	 */
	public static File getFileRootRetry() throws FileNotFoundException {
		File rootPathFile;
		try {
			rootPathFile = getFileRoot();
		} catch (FileNotFoundException e) {
			sdRootPath = null;
			String inner = ExternalStorage.getInternalSDDirectory();
			rootPathFile = new File(inner);
			if (!rootPathFile.exists()) {
				rootPathFile = Environment.getDataDirectory();
			}
		}
		return rootPathFile;
	}
	
	/**
	 * From API 14 a boolean setting, default true, chooses the external over the internal SD
	 * directory; older versions read a stored path string, and a null context yields null.
	 */
	public static String getRootPathFromSetting(Context mContext){
		String s = null;
		if(mContext != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				boolean externalStorageDirectory = SettingTools.readBoolean(mContext, "is_location_external", true);
				s = externalStorageDirectory ? ExternalStorage.getExternalSDDirectory() : ExternalStorage.getInternalSDDirectory();
			} else {
				s = SettingTools.readString(mContext, "sdcard_backup_location", null);
			}
		}
		return s;
	}
	
	public static File getFileRoot() throws FileNotFoundException {
		String path = getRootPathFromSetting(Devices.getsApplicationContext());
		File f;
		if (path == null) {
			f = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
		} else {
			f = new File(path, DFT_EXPORT_PATH);
		}
		// The lock makes create-and-check one step across threads; if mkdirs fails, for instance
		// on read-only media, the second check throws.
		synchronized ("SDCardBackupUtil") {
			if (!f.exists())
				f.mkdirs();

			if (!f.exists()) {
				throw new FileNotFoundException("sdcard is readonly!");
			}
		}
		return f;
	}

	/**
	 * For export file "x.zip" and index 0 this gives "x.zip.0.txt".
	 */
	public static String getExportZipInnerFileName(File exportFile,int index) {
		return exportFile.getName()+"."+index+".txt";
	}
	public static String getExportZipInnerFileName(File exportFile) {
		return exportFile.getName()+".info";
	}
	
	public static long getAvailableSize(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Result is in kilobytes, computed in long: 1000 free blocks of 4096 bytes give 4000.
		return availableBlocks*blockSize/1024;
	}
	
	@Deprecated 
	/**创建用来存放备份APK的文件夹
	 */
	public static File getAppDir() throws FileNotFoundException {
		// getFileRoot has already created the parent, so a single-level mkdir suffices; its result
		// is not checked.
		File f = new File(getFileRoot(),SDCardBackupUtil.MODULE_APP);
		if(!f.exists()){
			f.mkdir();
		}
		return f;
	}

}
