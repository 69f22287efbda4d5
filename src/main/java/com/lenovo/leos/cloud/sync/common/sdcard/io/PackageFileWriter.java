/*
 * Writes a zip backup package. Data entries built from Protocol objects, plus an "info.mt"
 * metadata entry, go into one ZipOutputStream held in fields across calls. The first write,
 * whether data or metadata, opens the file at a path that SDCardBackupUtil builds from mode name,
 * time, count and format. Later calls add entries until a write with isFinish set, or close(),
 * closes the stream. An IOException during a data write or close deletes the export file before it
 * is rethrown.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.task.Protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 写入本地导出的逻辑类
 * 
 */
public class PackageFileWriter {

	/**
	 * exportFile and zos are shared by all write methods. zos is set to null after closing, so the
	 * next write opens a new file.
	 */
	private File exportFile        =  null;
	private ZipOutputStream zos    =  null;
	protected String modeName      ;
	protected String format        ;
	
	public PackageFileWriter(String modeName, String format) {
		this.modeName = modeName;
		this.format = format;
	}
	
	public boolean deleteFile(long time) throws FileNotFoundException {
		// Builds the path with a count of 0 and this writer's own format.
		File deleteFile = new File(SDCardBackupUtil.getExportFilePath(modeName, time, 0, format));// 打开导出的文件
		if (deleteFile.exists()) {
			return deleteFile.delete();
		} else {
			return false;
		}
	}
	
	public boolean deleteFile(long time, String moduleName) throws FileNotFoundException {
		// Same as deleteFile(long), but uses a caller-given module name instead of modeName.
		File deleteFile = new File(SDCardBackupUtil.getExportFilePath(moduleName, time, 0, format));// 打开导出的文件
		if (deleteFile.exists()) {
			return deleteFile.delete();
		} else {
			return false;
		}
	}
	
	public void writeToFile(Protocol export, int index, boolean isFinish) throws IOException {
		// Uses time 0 and count 0 only when this call opens the file; once the stream is open they
		// are ignored.
		writeToFile(export, index, 0, 0, isFinish);
	}
	
	public void writeToFile(Protocol export, int index, long time, int size, boolean isFinish) throws IOException {
		try {
			// zos is null again after a finishing write or close(). The next call then opens the
			// path afresh with FileOutputStream, replacing any file already there.
			if (exportFile == null || zos == null) {
				exportFile = new File(SDCardBackupUtil.getExportFilePath(modeName, time, size, format));
				zos = new ZipOutputStream(new FileOutputStream(exportFile));
			}

			// The entry name comes from SDCardBackupUtil, based on the export file and the index.
			ZipEntry zipEntry = new ZipEntry(SDCardBackupUtil.getExportZipInnerFileName(exportFile, index));
			zos.putNextEntry(zipEntry);
			zos.write(export.toBytes());
			zos.closeEntry();
		} catch (IOException e) {
			// On failure the partial package file is removed. zos stays set unless isFinish is
			// true.
			if (exportFile != null && exportFile.exists()) {
				exportFile.delete();
			}
			throw e;
		} finally {
			// Runs on both success and failure. Closing a ZipOutputStream writes the zip's central
			// directory, so the file is not a complete zip until this happens.
			if (isFinish) {
				if (zos != null) {
					zos.close();
					zos = null;
				}
			}
		}
	}

	public void close() throws IOException {
		try {
			// Does nothing if zos is already null.
			if (zos != null) {
				zos.close();
				zos = null;
			}
		} catch (IOException e) {
			if (exportFile != null && exportFile.exists()) {
				exportFile.delete();
			}
			throw e;
		}
	}

	public void writeMetaData(long backupTime, int dataNumber, String moduleName) throws IOException {
		SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
		metaInfo.backupTime = backupTime;
		metaInfo.dataNumber = dataNumber;
		metaInfo.moduleName = moduleName;
		// Delegates to the overload below, so it can also open the file when nothing has been
		// written yet.
		writeMetaData(metaInfo);
	}
	
	public void writeMetaData(SdcardBackupMetaInfo metaInfo) throws IOException {
		// Metadata may be written before any data entry, because this can open the file itself.
		// Calling it twice on the same open stream fails, since ZipOutputStream rejects duplicate
		// entry names.
		if (exportFile == null || zos == null) {
			exportFile = new File(SDCardBackupUtil.getExportFilePath(modeName, metaInfo.backupTime, metaInfo.dataNumber, format));
			zos = new ZipOutputStream(new FileOutputStream(exportFile));
		}

		ZipEntry zipEntry = new ZipEntry("info.mt");
		zos.putNextEntry(zipEntry);
		zos.write(metaInfo.toBytes());
		// Leaves the stream open; a finishing writeToFile or close() must follow for the zip to be
		// complete.
		zos.closeEntry();
	}

}
