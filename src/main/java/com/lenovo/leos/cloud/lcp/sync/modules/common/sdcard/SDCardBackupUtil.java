/*
 * Locates, names, scans and cleans up backup files kept under a fixed relative path on the
 * device's storage roots. getRootPathFromSetting picks the storage root from saved settings, and
 * getFileRoot turns it into the backup directory, creating it if needed; getExportFilePath builds
 * new file names inside it. The asynchronous scanAndGetImportFile collects backup files from every
 * storage root on a worker thread. It reads each file's meta string through readDataFromFile,
 * groups the files by backup time into FileReadFinishMessage objects and hands the sorted list to
 * a visitor. detectTmpFile and deleteTmpFile remove unfinished exports marked by the "-tmp" or
 * ".tmp" suffixes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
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

public final class SDCardBackupUtil {

    /**
     * Suffixes that mark an unfinished export: "-tmp" on a directory and ".tmp" on a file.
     * getExportFileName strips them, and the tmp cleanup deletes by them.
     */
    public static final String TMP_DIR_EXPORT_FORMAT = "-tmp";
    public static final String TMP_FILE_EXPORT_FORMAT = ".tmp";
    private static final String TAG = "SDCardBackupUtil";
	/**每个备份模块的导出formatter*/
    public static final String MODULE_SMS = "sms";
    public static final String MODULE_MMS = "mms";
    public static final String MODULE_CONTACT = "contact";
    public static final String MODULE_CALLLOG = "Calllog";
    public static final String MODULE_APP = "app";
    /**zip包默认导出path及文件格式*/
    public static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
    public static final String DFT_EXPORT_FORMAT_START = "ec-";
    public static final String DFT_EXPORT_FORMAT = ".zip";
	/**
	 * 1000*60*60*12 = 43,200,000 ms, or 12 hours; tmp entries whose last change is older than this
	 * are removed by the sweep.
	 */
	public static final long DELETE_TMP_FILE_DELAY = 1000 * 60 * 60 * 12;

	private SDCardBackupUtil(){
	}

	/**
	 * Picks one file in the backup root whose name starts with modeName and ends with format, and
	 * returns its full path. If the root is missing or not a directory, or nothing matches, it
	 * throws FileNotFoundException.
	 */
	public static String scanAndGetImportFile(Context context, final String modeName, final String format) throws FileNotFoundException {
		File filerRoot = getFileRootWithNoException(context);
		if (!filerRoot.exists() || !filerRoot.isDirectory()){
			throw new FileNotFoundException("import file is null");
		}
		String[] list = filerRoot.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(modeName) && filename.endsWith(format);
			}
		});
		// When several files match, the last entry of the array from File.list is taken, and no
		// sorting is applied to that array.
		if (list == null || list.length == 0){
			throw new FileNotFoundException("import file is null");
		}
		//返回全路径
		return getFileRootWithNoException(context) + File.separator + list[list.length - 1];
	}

	public static boolean fileIsExists(String strFile) {
		boolean flag = false;
		if (strFile != null){
			File f = new File(strFile);
			flag = f.exists();
		}
		return flag;
	}

	/**
	 * Returns false for a null or nonexistent path; otherwise it delegates to the recursive File
	 * overload.
	 */
	public static boolean deleteFile(String strFile) {
		boolean ret = false;
		if (fileIsExists(strFile)){
			File td = new File(strFile);
			ret = deleteFile(td);
		}
		return ret;
	}

	/**
	 * 递归删除file
	 * 
	 * @param deleteFile File or dir
	 */
	public static boolean deleteFile(File deleteFile) {
		if (deleteFile == null){
			return false;
		}
		// Children go first because File.delete fails on a non-empty directory. The first failed
		// child returns false at once, leaving later siblings and this directory in place.
		if (deleteFile.isDirectory()){
			File[] child = deleteFile.listFiles();
			if (child != null){
				for (int i = 0; i < child.length; i++){
					if (!deleteFile(child[i])){
						return false;
					}
				}
			}
		}
		boolean succ = deleteFile.delete();
		Log.d("####", " delete file "+deleteFile.getAbsolutePath()+succ);
		return succ;
	}
	
	//异步搜寻备份文件列表
	public static void scanAndGetImportFile(final Context context, final FileReadFinishMessage.FileVisitor visitor) {
        // The scan runs on a new thread, so visitor.onfinish is called on that thread and not on
        // the caller's. It receives null on any exception, including the FileNotFoundException
        // raised when no backup file is found at all.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                FilenameFilter filter = new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        // Accepts zip packages and entries whose names end in "backup";
                        // getExportFilePath with an empty format produces such names.
                        return filename.endsWith(DFT_EXPORT_FORMAT)
                                || (dir.isDirectory() && filename.endsWith("backup"));
                    }
                };
                try {
                    List<String> files = scanAllBackupRecords(context, filter);
                    String[] fileArray = files.toArray(new String[files.size()]);
                    createMessages(fileArray, visitor);
                } catch (Exception e) {
                    visitor.onfinish(null);
                }
            }
        });
        thread.start();		
	}
	
	private static List<String> scanAllBackupRecords(Context context, FilenameFilter filter)
        throws FileNotFoundException {
	    ExternalStorage.FstabReader fstabReader= new ExternalStorage.FstabReader();
	    List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
        File dir;
	    // A HashSet, so a directory reached through more than one root is listed only once.
	    Set<File> baseDirs = new HashSet<File>();
	    for(ExternalStorage.StorageInfo si :storages){
            File root = new File(si.rootPath);
            dir = new File(root, DFT_EXPORT_PATH);
            if(dir.exists()&&dir.isDirectory())
                baseDirs.add(dir);
            
            // Finds every entry under <root>/data whose name contains "cloud.sync" and adds its
            // "backup" subdirectory when one exists.
            File[] files = new File(root,"data").listFiles(new FilenameFilter() {
                
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains("cloud.sync");
                }
            });
            if(files!=null){
                for(File file: files){
                    dir = new File(file,"backup");
                    if(dir.exists()&&dir.isDirectory()){
                        baseDirs.add(dir);
                    }
                }
            }
	    }
	    dir = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
        if(dir.exists()&&dir.isDirectory())
            baseDirs.add(dir);
        
	    dir = new File(Environment.getDataDirectory(), DFT_EXPORT_PATH);
        if(dir.exists()&&dir.isDirectory()){
           baseDirs.add(dir);
        }
        // Only the direct children of each base directory are filtered; the search does not go
        // into subdirectories.
        List<String> files = new ArrayList<String>();
        for(File f : baseDirs){
            File[] ff = f.listFiles(filter);
            if(ff!=null&&ff.length>0) 
                for(File file: ff){
                    files.add(file.getAbsolutePath());
                }
        }
        if (files.isEmpty())
            throw new FileNotFoundException("import file is null");
        return files;
	}

    private static void createMessages(String[] files, FileReadFinishMessage.FileVisitor visitor) {
        // The map is keyed by the time string read from each file's meta info, so the files of one
        // backup run (sms, contact, app, and so on) merge into one message.
        Map<String, FileReadFinishMessage> allMessages = new TreeMap<String, FileReadFinishMessage>();
        //filename is not null
        for (int i = 0, len = files.length; i < len; i++) {
            String file = files[i];
            createOneMessage(file, allMessages);
        }
        List<FileReadFinishMessage> messageList = new ArrayList<FileReadFinishMessage>();
        messageList.addAll(allMessages.values());
        // The TreeMap gives order by time string; the list is then re-sorted with Mycomparator,
        // which sets the final order the visitor sees.
        Collections.sort(messageList, new FileReadFinishMessage.Mycomparator());
        visitor.onfinish(messageList);
    }
    
    private static void createOneMessage(String file, Map<String, FileReadFinishMessage> allMessages) {
        try {
            File f = new File(file);
            if (!f.exists())
                return;
            // A null result means the meta string did not split into exactly three parts, and the
            // file is skipped.
            String[] infos = readDataFromFile(file);
            if (infos == null) {
                return;
            }
            // infos is {count, time, category}. For example,
            // "local_catogary:sms;local_time:1400000000000;local_number:12" gives {"12",
            // "1400000000000", "sms"}.
            FileReadFinishMessage message = allMessages.get(infos[1]);
            if (message == null) {
                message = new FileReadFinishMessage(infos[1]);
                allMessages.put(infos[1], message);
            }
            // Categories are matched ignoring case. An unknown category still leaves an entry in
            // the map, with no module set.
            if (infos[2].equalsIgnoreCase(MODULE_SMS)) {
                message.setSMSCount(infos[0]);
                message.setSMSFileName(file);
            } else if (infos[2].equalsIgnoreCase(MODULE_CALLLOG)) {
                message.setCalllogCount(infos[0]);
                message.setCalllogFileName(file);
            } else if (infos[2].equalsIgnoreCase(MODULE_CONTACT)) {
                message.setContactCount(infos[0]);
                message.setContactFileName(file);
            } else if (infos[2].equalsIgnoreCase(MODULE_APP)) {
                message.setAppCount(infos[0]);
                message.setAppFileName(file);
            } else if (infos[2].equalsIgnoreCase(MODULE_MMS)) {
                message.setMmsCount(infos[0]);
                message.setMmsFileName(file);
            }
        } catch (Exception e) {
            // Any failure in reading or parsing only drops this one file; the scan goes on with
            // the others.
            Log.e(TAG, "Unexcepted Exception occurs!", e);
        }
    }


    private static String[] readDataFromFile(String fileName) throws IOException {
        PackageFileReader reader;
        // Names ending in ".zip" are read as zip packages; anything else, such as a "backup"
        // directory, goes through AppPackageFileReaderV2.
        if (fileName.endsWith(DFT_EXPORT_FORMAT)) {
            reader = new PackageFileReader(fileName);
        } else {
            reader = new AppPackageFileReaderV2(fileName);
        }
        String content = reader.readMetaInfo();
        String[] elements = content.split(";");
        String[] datas = null;
        // The parts are read in the order SdcardBackupMetaInfo.toString writes them: category,
        // time, count. For each part, the text after the first ":" is kept.
        if (elements != null && elements.length == 3) {
            String[] numberPair = elements[2].split(":");
            String[] timePair = elements[1].split(":");
            String[] categoryPair = elements[0].split(":");
            datas = new String[] {
                    numberPair[1], timePair[1], categoryPair[1]
            };
        }
        return datas;
    }	
	
    public static JSONObject readDataToJson(String fileName) throws IOException {
        // Reads the meta info as JSON. A parse failure is rethrown as IllegalArgumentException,
        // while read failures surface as IOException.
        PackageFileReader reader = new PackageFileReader(fileName);
        String jsonContent = reader.readMetaInfo();
        try {
            return new JSONObject(jsonContent);
        } catch (JSONException e) {
            Log.e(TAG, "Unexcepted JSONException occurs!", e);
            throw new IllegalArgumentException(e);
        }
    }
    public static String getExportFilePath(Context context,String modeName, String format)
            throws FileNotFoundException {
        // Uses time 0, so the date part is the epoch date in the default time zone, e.g.
        // "1970-01-01-0-smsbackup.zip" for "sms" and ".zip" when the zone is UTC.
        return getExportFilePath(context, modeName, 0, 0,format);
    }
    /*
     * 命名规则是："日期-时间戳-模块名字backup"加文件格式
     */
    public static String getExportFilePath(Context context, String modeName, long time, int retryCount,String format)
            throws FileNotFoundException {
        //如果没有设置，就使用公共selection,否则根据当前设置使用内置或者sdcard
        File f = getFileRoot(context);
        // The pattern is <yyyy-MM-dd>-<time>-<modeName>backup<format>. For example, time
        // 1400000000000 with "contact" and ".zip" gives
        // "2014-05-13-1400000000000-contactbackup.zip" in UTC.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date curDate = new Date(time);
        String dateStr=formatter.format(curDate);
        return f.getPath()+File.separator+dateStr +"-"+ time+"-"+modeName+"backup"+format;
    }

    public static File getFileRootWithNoException(Context context) {
        File rootPathFile;
        try {
            rootPathFile = getFileRoot(context);
        } catch (FileNotFoundException e) {
            // The fallback path is returned without being created, so it may not exist.
            rootPathFile = new File(Environment.getExternalStorageDirectory(),DFT_EXPORT_PATH);
        }
        return rootPathFile;
    }
    /**
     * 获取备份根目录失败时,退回内置sdcard目录,不存在时使用data目录
     */
	public static File getFileRootRetry(Context context) throws FileNotFoundException {
		File rootPathFile;
		try {
			rootPathFile = getFileRoot(context);
		} catch (java.io.FileNotFoundException e) {
			// Unlike getFileRoot, this fallback is the internal SD directory itself, not the
			// backup path below it, and the data directory is used only if that directory does not
			// exist.
			String inner = ExternalStorage.getInternalSDDirectory();
			rootPathFile = new File(inner);
			if(!rootPathFile.exists()){
				rootPathFile=Environment.getDataDirectory();
			}
		}
		return rootPathFile;
	}

	public static String getRootPathFromSetting(Context mContext) {
		String rootPath = null;
		if (mContext != null) {
			// From API 14 a boolean setting (default true, meaning external) picks the external or
			// internal SD directory; below that, a stored path string is used. A null context
			// yields null.
			if (Build.VERSION.SDK_INT >= 14) {
				boolean useExternal = SettingTools.readBoolean(mContext,
						"is_location_external", Boolean.TRUE);
				/**
				 * true为外置
				 */
				rootPath = useExternal ? ExternalStorage.getExternalSDDirectory() : ExternalStorage
						.getInternalSDDirectory();
			} else {
				rootPath = SettingTools.readString(mContext,
						"sdcard_backup_location", null);
			}
		}
		return rootPath;
	}

	public static File getFileRoot(Context context) throws FileNotFoundException {
		String path = getRootPathFromSetting(context);
		File f;
		if (path == null) {
			// With no configured root, the backup directory sits under
			// Environment.getExternalStorageDirectory.
			f = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
		}
		else {
			f = new File(path, DFT_EXPORT_PATH);
		}
		// Locks on the shared TAG constant, so threads in this class check and create the
		// directory one at a time.
		synchronized (TAG) {
			if (!f.exists()) {
				boolean ok = f.mkdirs();
				if(!ok){
				    Log.w(TAG," getFileRoot, make root directory failed!");
				}
			}
			// Existence is checked again after mkdirs, because mkdirs can fail; if the directory
			// is still absent, the root is treated as unwritable.
			if (!f.exists()) {
				throw new FileNotFoundException("sdcard is readonly!");
			}
		}
		return f;
	}
	
	public static String getExportZipInnerFileName(File exportFile,int index){
		// For example, the export file "a.zip.tmp" with index 3 gives the inner name
		// "a.zip.3.txt".
		return getExportFileName(exportFile)+"."+index+".txt";
	}
	
	public static String getExportZipInnerFileName(File exportFile){
		return getExportFileName(exportFile)+".txt";
	}
	
	private static String getExportFileName(File exportFile){
		 String innerFilename= exportFile.getName();
        // Only one suffix is removed: "a.zip.tmp" becomes "a.zip", and "ec-x-contact-tmp" becomes
        // "ec-x-contact". Other names pass through unchanged.
        if (innerFilename.endsWith(TMP_FILE_EXPORT_FORMAT)) {
            innerFilename = innerFilename.substring(0, innerFilename.lastIndexOf("."));
        } else if (innerFilename.endsWith(TMP_DIR_EXPORT_FORMAT)) {
            innerFilename = innerFilename.substring(0, innerFilename.lastIndexOf("-"));
        }
		 return innerFilename;
	}

    /**
     * 返回单位/k
     */
    public static long getAvailableSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both values are held as long, so the product does not overflow int before being divided
        // by 1024 to give kilobytes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024;
    }

    public static void detectTmpFile(Context context, String backupRootFullPath)
            throws FileNotFoundException {
        File backupRootDir;
        // With no path given, only the stale-file sweep of the backup root runs.
        if (TextUtils.isEmpty(backupRootFullPath)) {
            // 程序内部的备份目录
            backupRootDir = SDCardBackupUtil.getFileRoot(context);
        } else {
            // 恢复时传过来的备份结果的如
            // mnt/sdcard/backup/ec-2014.06.05-14952534545452-contact.zip.tmp
            // 或
            // mnt/sdcard/backup/ec-2014.06.05-14952534545452-contact-tmp(app)
            //判断以tmp或-tmp结尾直接删除，否则以tmp或-tmp结尾判断，找到tmp文件删除
            File dstFile = new File(backupRootFullPath);
            // The given entry, or its "-tmp" or ".tmp" twin, is deleted right away, whatever its
            // age. If the path is neither a directory nor a file, this step is skipped.
            if (dstFile.isDirectory()) {
                if (dstFile.getAbsolutePath().endsWith(SDCardBackupUtil.TMP_DIR_EXPORT_FORMAT)) {
                    SDCardBackupUtil.deleteFile(dstFile);
                } else {
                    File tmpFile = new File(dstFile.getAbsolutePath()
                            + SDCardBackupUtil.TMP_DIR_EXPORT_FORMAT);
                    if (tmpFile.exists()) {
                        SDCardBackupUtil.deleteFile(tmpFile);
                    }
                }
            } else if (dstFile.isFile()) {
                if (dstFile.getAbsolutePath().endsWith(SDCardBackupUtil.TMP_FILE_EXPORT_FORMAT)) {
                    SDCardBackupUtil.deleteFile(dstFile);
                } else {
                    File tmpFile = new File(dstFile.getAbsolutePath()
                            + SDCardBackupUtil.TMP_FILE_EXPORT_FORMAT);
                    if (tmpFile.exists()) {
                        SDCardBackupUtil.deleteFile(tmpFile);
                    }
                }
            }

            // After the direct deletion, the parent directory is swept for other tmp entries older
            // than 12 hours.
            backupRootDir = dstFile.getParentFile();
        }

        deleteTmpFile(backupRootDir);
    }


	/**
	 * 删除指定路径下的过期临时文件或目录
	 */
	private static void deleteTmpFile(File rootpath) {
		long currentTime = System.currentTimeMillis();

		// A root directory that itself ends in "-tmp" and is stale is removed whole. Otherwise its
		// direct children are checked one level deep; a plain file root ending in ".tmp" is
		// deleted with no age check.
		if (rootpath.isDirectory()) {
            if (rootpath.getAbsolutePath().endsWith(TMP_DIR_EXPORT_FORMAT)
                    && (currentTime - rootpath.lastModified()) > DELETE_TMP_FILE_DELAY) {
                boolean success = SDCardBackupUtil.deleteFile(rootpath);
                Log.d("####","the tmp dir too old, " + rootpath.getAbsolutePath()+" delete "+success);
            } else {
                File[] files = rootpath.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    String name = file.getAbsolutePath();
                    if (name.endsWith(TMP_FILE_EXPORT_FORMAT)
                            && (currentTime - file.lastModified()) > DELETE_TMP_FILE_DELAY) {
                        boolean success = file.delete();
                        Log.d("####","the tmp file too old, " + file.getAbsolutePath()+" delete "+success);
                    } else if (name.endsWith(TMP_DIR_EXPORT_FORMAT)
                            && (currentTime - file.lastModified()) > DELETE_TMP_FILE_DELAY) {
                        boolean success = SDCardBackupUtil.deleteFile(file);
                        Log.d("####","the tmp dir old, " + file.getAbsolutePath()+" delete "+success);
                    }
                }
            }
        } else if (rootpath.isFile()
                && rootpath.getAbsolutePath().endsWith(TMP_FILE_EXPORT_FORMAT)) {
            boolean success = rootpath.delete();
            Log.d("####","the tmp file " + rootpath.getAbsolutePath()+" delete "+success);
        }
    }

}
