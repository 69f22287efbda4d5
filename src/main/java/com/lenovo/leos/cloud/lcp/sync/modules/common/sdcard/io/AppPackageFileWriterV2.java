/*
 * Writes an app backup as a directory tree instead of a zip: APKs go under "software", per-app
 * data archives under "data", metadata into "info.mt" and protocol text into one inner file. Each
 * public write method first calls prepareExportDir, which fixes the target directory on its first
 * call and reuses it afterward. The first call's path arguments therefore decide where everything
 * lands. When a full path is given, the directory carries a "-tmp" suffix, and convert2RealFile
 * renames it to the final name once writing is done.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

public class AppPackageFileWriterV2 extends PackageFileWriter {
    /**
     * APP_DIR is also the folder where AppPackageFileReaderV2 looks up APKs.
     */
    public static final String APP_DIR = "software";
    public static final String APP_DATA_DIR = "data";
	private static final String TAG = "AppPackageFileWriterV2";
	private static final String FORMAT = "";

	private static final int BUFFER_CACHE_SIZE = 1024*4;
	private static final byte[] BUFFER = new byte[BUFFER_CACHE_SIZE];

	/**
	 * exportDir is null until prepareExportDir runs; all files and subfolders are resolved under
	 * it.
	 */
	private File exportDir;
	
	public AppPackageFileWriterV2(String modeName, String format) {
		super(modeName, format);
	}
	
	public interface ProgressListener {

		void onUpdate(int percent) throws BusinessException;
		
		void onAppUpdate(int appNum);

	}

	public void copyToFile(Context context, List<AppInfo> appInfos,
			long exportTime, ProgressListener listener, String fileFullPath) throws IOException {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		// total is the sum of the reported app sizes and cur counts bytes copied so far across all
		// apps, so progress spans the whole list rather than one APK.
		long total = 0, cur = 0;		
		prepareExportDir(context, exportTime, appInfos.size(), fileFullPath);
		File softwareDir = initExportDir(APP_DIR);
		for (AppInfo localAppInfo : appInfos) {
			total += localAppInfo.getSize();
		}
		for (int i=0;i<appInfos.size();i++) {
			try {
				// Each item must be a LocalAppInfo; any other AppInfo fails the cast and, like any
				// error here, is logged and rethrown, so the remaining apps are not processed.
				LocalAppInfo appInfo = (LocalAppInfo) appInfos.get(i);
				fis = getFileInStream(appInfo);
				fos = getFileOutStream(softwareDir, appInfo);
				int len;
				while ((len = fis.read(BUFFER)) != -1) {
					fos.write(BUFFER, 0, len);
					cur += len;
					// Copy progress fills 0 to 90 percent: with total 1000 bytes, after 250 bytes
					// copied it reports (int)(0.25 * 90) = 22.
					listener.onUpdate((int)((double)cur / total * 90));
				}
				//入备份数据到SD卡
                BackupUtils backupUtils = new BackupUtils(context);
                // BackupUtils makes the data archive in its own work folder; it is kept in "data".
                File dataDir = initExportDir(APP_DATA_DIR);
                // The data backup runs only after the APK copy succeeds, and the resulting archive
                // is moved into data as "<package>.tar.gz".
                backupUtils.backupDataToSD(appInfo.getPackageName());
                backupUtils.getDataFile(appInfo.getPackageName())
                        .renameTo(new File(dataDir, appInfo.getPackageName() + ".tar.gz"));
				// Reports the number of apps finished, counting from 1, after both the APK and its
				// data are stored.
				listener.onAppUpdate(i+1);
			} catch (Exception e) {
				Log.w(TAG, e);
				throw e;
			} finally {
				// The streams are closed at the end of each app, so one app's handles are released
				// before the next app's streams are opened.
				IOUtil.close(fis, fos);
			}
		}

	}
	
	private FileInputStream getFileInStream(LocalAppInfo appInfo)
			throws FileNotFoundException {
		return new FileInputStream(appInfo.asFile());
	}

	private FileOutputStream getFileOutStream(File softwareDir,
			LocalAppInfo appInfo) throws FileNotFoundException {
		return new FileOutputStream(new File(softwareDir,
				getAppFile(appInfo)));
	}
	
	@Override
	public void writeMetaData(Context context, SdcardBackupMetaInfo metaInfo)
			throws IOException {
		OutputStreamWriter writer = null;
		try {
			// Writes the metadata's toString form as text to "info.mt" and replaces any earlier
			// file.
			prepareExportDir(context, metaInfo.backupTime, metaInfo.dataNumber, metaInfo.fileFullPath);
			File infoFile = initExportFile("info.mt");
			writer = new OutputStreamWriter(new FileOutputStream(infoFile),
					Charset.defaultCharset());
			writer.write(metaInfo.toString());
		} finally {
			IOUtil.close(writer);
		}
	}
	
	@Override
	public void writeToFile(Context context, Protocol export, int index,
			long exportTime, int totalSize, boolean finish, String fileFullPath) throws IOException {
		OutputStreamWriter writer = null;
		try {
			prepareExportDir(context, exportTime, totalSize, fileFullPath);
			// index and finish are ignored: every call truncates and rewrites the same inner file,
			// so only the last Protocol written survives.
			File infoFile = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
			writer = new OutputStreamWriter(new FileOutputStream(infoFile),
					Charset.defaultCharset());
			writer.write(export.toString());
		} finally {
			IOUtil.close(writer);
		}
	}
	
	public boolean deleteFile(Context context, long exportTime, int totalSize )
			throws FileNotFoundException {

		// Rebuilds the default export path from the same arguments, so it only matches a directory
		// that was created without a full path.
		File deleteFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName,
				exportTime, totalSize, this.format));
		if(deleteFile.exists()){
			return SDCardBackupUtil.deleteFile(deleteFile);
		}else{
			return false;
		}
		
	}
	
	private void prepareExportDir(Context context, long exportTime,
			int totalSize,String fileFullPath) throws FileNotFoundException {
		// Only the first call sets exportDir; later calls with other times or paths have no
		// effect.
		if (exportDir == null) {
			if (TextUtils.isEmpty(fileFullPath)) {
				// exportDir is still null here, and new File with a null parent treats the name as
				// a full path, so initExportDir returns that path itself.
				exportDir = initExportDir(SDCardBackupUtil.getExportFilePath(
						context, modeName, exportTime, totalSize,this.format));
			}else{
				// With a full path, "/sd/backup/app" becomes "/sd/backup/app-tmp".
				exportDir = initExportDir(fileFullPath+"-tmp");  //日备份路径+扩展名
			}
		}
	}
	
	@Override
	public boolean convert2RealFile() {
		boolean canDo = false;
		// Requires prepareExportDir to have run, because exportDir is dereferenced.
		File f = exportDir;
		if (f.exists() && f.getAbsolutePath().endsWith("-tmp")) {
			String absolutePath = f.getAbsolutePath();
			// The cut falls at the last "-", which belongs to the checked "-tmp" suffix:
			// "/sd/backup/app-tmp" becomes "/sd/backup/app".
			int lastIndexOf = absolutePath.lastIndexOf("-");
			String sub = absolutePath.substring(0, lastIndexOf);
			canDo = f.renameTo(new File(sub));
			Log.d("#####", "convert2RealFile----------" + canDo);
		}
		return canDo;
	}
	
	private File initExportDir(String dir) {
		File exportDir = new File(this.exportDir, dir);
		if (!exportDir.exists()) {
			// A failed mkdirs is only logged; callers get the File regardless and fail later when
			// writing into it.
			boolean mkdirs = exportDir.mkdirs();
			if(!mkdirs)
				Log.d(TAG, "mkdirs fail:" + exportDir);
		}
		return exportDir;
	}
	
	/**
	 * Only resolves the name under exportDir; the file itself is created when a FileOutputStream
	 * opens it.
	 */
	private File initExportFile(String inner) throws IOException {
		return new File(exportDir, inner);
	}
	
	private String getAppFile(LocalAppInfo appInfo) {
		// Package name and version code are concatenated with no separator, e.g. "com.example.app"
		// at version 12 gives "com.example.app12.apk", the same name the reader looks for.
		return appInfo.getPackageName() + appInfo.getVersionCode() + ".apk";
	}

}
