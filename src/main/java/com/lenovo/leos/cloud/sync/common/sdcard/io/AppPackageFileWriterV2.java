/*
 * Writes the V2 app backup as a plain directory instead of a zip. The apks go into a "software"
 * subdirectory, the metadata into "info.mt", and the app list into a file named by
 * SDCardBackupUtil. Every write method first calls prepareExportDir, which fixes exportDir on
 * first use from the mode name, time and count. Later calls reuse that directory even if they pass
 * different arguments, so the first call decides where all the files go. Copy progress goes to a
 * listener that can throw UserCancelException to stop the export.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.task.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * 写APP本地导出的逻辑类, V2版本
 *
 */
public class AppPackageFileWriterV2 extends PackageFileWriter {

	/**
	 *  Software Dir
	 */
	public static final String APP_DIR = "software";
	private static final String FORMAT = "";
	private static final byte[] BUFFER = new byte[4096];
	/**
	 * Null until the first write method runs; prepareExportDir then sets it once and never
	 * replaces it.
	 */
	public File exportDir;

	public AppPackageFileWriterV2(String modeName, String format) {
		super(modeName, format);
	}

	/**
	 * 导出程序文件
	 */
	public void copyToFile(List<AppInfo> appInfos, long time, ProgressListener listener) throws UserCancelException, IOException {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		
		int index = 0;
		long total = 0, cur = 0;
		
		// Must come before initExportDir, which builds the subdirectory inside exportDir.
		prepareExportDir(time, appInfos.size());
		File softwareDir = initExportDir(APP_DIR);

		for (AppInfo localAppInfo : appInfos) {
			total += localAppInfo.getSize();
		}

		while (index < appInfos.size()) {
			try {
				// Assumes every AppInfo in the list is a LocalAppInfo; any other subtype throws
				// ClassCastException.
				LocalAppInfo appInfo = (LocalAppInfo) appInfos.get(index++);
				fis = getFileInStream(appInfo);
				fos = getFileOutStream(softwareDir, appInfo);
				int len = 0;
				while ((len = fis.read(BUFFER)) != -1) {
					fos.write(BUFFER, 0, len);
					cur += len;
					// The division is done in double, so 3000 of 12000 bytes gives 25. A
					// UserCancelException from the listener leaves the loop, and the finally block
					// still closes the streams.
					listener.onUpdate((int) ((double)cur / total * 100));
				}
			} finally {
				IOUtils.cleanup(fis, fos);
			}
		}
	}

	private FileInputStream getFileInStream(LocalAppInfo appInfo) throws FileNotFoundException {
		return new FileInputStream(appInfo.asFile());
	}

	private FileOutputStream getFileOutStream(File softwareDir, LocalAppInfo appInfo) throws FileNotFoundException {
		// An existing file with the same apk name is overwritten, not skipped.
		return new FileOutputStream(new File(softwareDir,getAppFile(appInfo)));
	}
	
    @Override
	public void writeMetaData(SdcardBackupMetaInfo metaInfo) throws IOException {
        OutputStreamWriter writer = null;
		try {
			prepareExportDir(metaInfo.backupTime, metaInfo.dataNumber);

			File infoFile = initExportFile("info.mt");
			writer = new OutputStreamWriter(new FileOutputStream(infoFile));
			writer.write(metaInfo.toString());
		} finally {
		    IOUtils.cleanup(writer);
		}
	}

	/**
	 * index and isFinish are not used. Each call rewrites the same list file, so only the last
	 * Protocol written remains.
	 */
	public void writeToFile(Protocol export, int index, long time, int size, boolean isFinish) throws IOException {
        OutputStreamWriter writer = null;
		try {
			prepareExportDir(time, size);

			File infoFile = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
			writer = new OutputStreamWriter(new FileOutputStream(infoFile));
			writer.write(export.toString());
		} finally {
		    IOUtils.cleanup(writer);
		}
	}

	/**
	 * Removes the whole export directory through SDCardBackupUtil, rebuilding its path with the
	 * same empty format that prepareExportDir used.
	 */
	public boolean deleteFile(long time, int size) throws FileNotFoundException {
		File deleteFile = new File(SDCardBackupUtil.getExportFilePath(modeName, time, size, ""));
		if (deleteFile.exists()) {
			return SDCardBackupUtil.deleteFile(deleteFile);
		} else {
			return false;
		}
	}

	/**
	 * Only the first call's time and size take effect; later calls leave exportDir unchanged.
	 */
	private void prepareExportDir(long time, int size) throws FileNotFoundException {
		if (exportDir == null) {
			// exportDir is still null at this point. A java.io.File with a null parent resolves
			// the child alone, so initExportDir creates exactly the path that getExportFilePath
			// returned.
			exportDir = initExportDir(SDCardBackupUtil.getExportFilePath(modeName, time, size, ""));// 打开导出的文件
		}
	}

	private File initExportDir(String string) {
		// mkdir creates only the last level, and its result is not checked.
		File _exportDir = new File(exportDir, string);
		if (!_exportDir.exists()) {
			_exportDir.mkdir();
		}
		return _exportDir;
	}

	private File initExportFile(String string) throws IOException {
		// Only builds the path; the file itself is created when the caller opens a
		// FileOutputStream on it.
		return new File(exportDir, string);
	}
	
	/**
	 * Must match the name AppPackageFileReaderV2 looks up: package name, then version code, then
	 * ".apk".
	 */
	private String getAppFile(LocalAppInfo appInfo) {
		StringBuffer file = new StringBuffer();
		file.append(appInfo.getPackageName());
		file.append(appInfo.getVersionCode());
		file.append(".apk");
		return file.toString();
	}

	public interface ProgressListener {
		void onUpdate(int percentage) throws UserCancelException;
	}

}
