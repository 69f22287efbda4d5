/*
 * Builds a zip backup package entry by entry. initWriteFile lazily opens one ZipOutputStream on
 * the target file and keeps both the stream and the file as shared state; writeToFile and
 * writeMetaData each add an entry to that open stream. The stream is released either by a
 * writeToFile call with finish set or by close, and a write after that opens a fresh archive. When
 * a full path is supplied, the file gets a ".tmp" suffix that convert2RealFile removes afterward.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageFileWriter {
	private static final String TAG = "PackageFileWriter";
	
	/** 临时文件后缀 */
	public static final String TEM_FILE_STR = ".tmp";

	/** 临时目录后缀 */
	public static final String TEM_DIR_STR = "-tmp";
	
	/**
	 * Both fields are null until initWriteFile runs; a null zos also means the next write reopens
	 * and truncates the file.
	 */
	private File exportFile = null;
	private ZipOutputStream zos = null;
	protected String format;
	protected String modeName;

	public PackageFileWriter(String modeName,String format) {
		this.modeName = modeName;
		this.format = format;
	}
	
	/**
	 * Synchronized per instance. Without an explicit path, it targets the default export path
	 * built with a total size of 0; a plain file is deleted directly and a directory is deleted
	 * recursively.
	 */
	public synchronized boolean deleteFile(Context context, long exportTime, String backupRealFilePath)
			throws FileNotFoundException {
	 	
	 File deleteFile = null;
	       
	     if (TextUtils.isEmpty(backupRealFilePath)) {
	            deleteFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName,
	                    exportTime, 0, this.format));
	        } else {
	            deleteFile = new File(backupRealFilePath);
	        }
	     
	     if(deleteFile!=null&&deleteFile.exists()){
	         if (deleteFile.isFile()) {
	             return deleteFile.delete();
	         } else if (deleteFile.isDirectory()) {
	             return deleteDir(deleteFile);
	         }
	     }
	     return false;
	    }
	
	/**
	 * Deletion is depth-first, because File.delete fails on a non-empty directory. The result
	 * reflects only the final delete of dir itself, so any child that could not be removed makes
	 * it false.
	 */
	public boolean deleteDir(File dir) {  
		boolean result;
		if (dir.exists()) {  
			if (dir.isFile()) {//是文件就直接移除  
		        result = dir.delete();  
		    } else {
		    	if (dir.isDirectory()) {//是文件夹移除里面的所有文件  
		    		File[] file = dir.listFiles();  
		    		for (int i = 0; i < file.length; i++) {  
		    			deleteDir(file[i]);  
		    		}  
		    	}
		    	result = dir.delete();  
		    }
		}else{
			result = false;
		}
		return result; 
	}
	
	public boolean deleteFile(Context context, long exportTime)
            throws FileNotFoundException {

        // Uses File.delete alone, so a non-empty directory at that path is left in place and false
        // is returned.
        File deleteFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName,
        		exportTime, 0, this.format));
		if(deleteFile.exists()){
			return deleteFile.delete();
		}else{
			return false;
		}
		
    }
	
	public File getExportFile() {
		return exportFile;
	}
	
	public void writeToFile(Context context, Protocol export, int innerFileIndex,
			boolean finish) throws IOException {
	    // Zero time and size with no full path mean that, if no stream is open yet, the archive
	    // goes to the default path derived from those zeros.
	    writeToFile(context, export, innerFileIndex, 0, 0, finish, null);
    }
	
	public void writeToFile(Context context, Protocol export, int innerFileIndex,
			long exportTime, int totalSize, boolean finish, String fileFullPath) throws IOException {
		try{
		    initWriteFile(context, exportTime, totalSize, fileFullPath);
            ZipEntry ze = new ZipEntry(
                    SDCardBackupUtil.getExportZipInnerFileName(exportFile, innerFileIndex));
            zos.putNextEntry(ze);
        	zos.write(export.toBytes());
            zos.closeEntry();
		}catch(IOException e){
			// On a write failure, the partial archive is deleted before rethrowing; the stream
			// stays open unless finish is set.
			deleteFile(exportFile);
			throw e;
		}finally{
			// Runs on both success and failure; setting zos to null makes the next write start a
			// new archive instead of appending.
			if (finish && zos != null) {
				zos.close();
				zos = null;
			}
		}
	}
	
	public void close() throws IOException {
		try{
			if (zos != null) {
				zos.close();
				zos = null;
			}
		}catch(IOException e){
			// A failing close also discards the export file, since the archive may be incomplete.
			deleteFile(exportFile);
			throw e;
		}
		
	}
	
	 private void deleteFile(File file) {
        if (null != file && file.exists()) {
            boolean success = file.delete();
            if (!success) {
                // A failed delete is only logged, so the caller's original exception still
                // propagates.
                Log.w(TAG, "Delete file failed! file: "+file.getAbsolutePath());
            }
        }
    }
	
	public void writeMetaData(Context context, long exportTime, int totalSize, String moduleName)
			throws IOException {
		SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
		metaInfo.backupTime = exportTime;
		metaInfo.dataNumber = totalSize;
		metaInfo.moduleName = moduleName;
		// Delegates to the metadata overload, which opens the stream with the time and count given
		// here if none is open yet.
		writeMetaData(context, metaInfo);
	}
	
	public void writeMetaData(Context context, SdcardBackupMetaInfo metaInfo)
			throws IOException {
	    initWriteFile(context, metaInfo.backupTime, metaInfo.dataNumber, metaInfo.fileFullPath);
        // The fixed entry name ends in ".mt", which PackageFileReader uses both to find the
        // metadata and to skip it when reading data entries.
        ZipEntry ze = new ZipEntry("info.mt");
        zos.putNextEntry(ze);
        zos.write(metaInfo.toBytes());
        zos.closeEntry();		
	}
	
	public void initWriteFile(Context context, long exportTime, int totalSize, String fileFullPath) throws IOException {
	    // Reopens whenever either field is null, so after finish or close the path is recomputed
	    // and FileOutputStream truncates any file already there.
	    if (exportFile == null || zos == null) {
            if (TextUtils.isEmpty(fileFullPath)) {
                exportFile = new File(SDCardBackupUtil.getExportFilePath(context,
                        modeName, exportTime, totalSize, this.format));
            } else {
                // For example, "/sd/backup/pkg" becomes "/sd/backup/pkg.tmp".
                String filePath = fileFullPath + TEM_FILE_STR;
                exportFile = new File(filePath);
            }
            File exportFileParentFile = exportFile.getParentFile();
            // A bare name with no directory part, such as "backup", has no parent and is rejected.
            if (null == exportFileParentFile) {
                String errMsg = "no available parent dir, error file path :" + exportFile.getPath();
                Log.e(TAG, "---" + errMsg);
                throw new IOException(errMsg);
            }
            // mkdirs is serialized across all instances through a class-wide lock.
            synchronized (PackageFileWriter.class) {
                exportFileParentFile.mkdirs();
            }
            // Falls back to a second mkdirs and then an isDirectory check, so a directory that
            // appears in between still counts as success; only when all of these fail is
            // IOException thrown.
            if (exportFileParentFile.exists()) {
                zos = new ZipOutputStream(new FileOutputStream(exportFile));
            } else if (exportFileParentFile.mkdirs()) { //失败后以防万一再生成一次
                zos = new ZipOutputStream(new FileOutputStream(exportFile));
            } else {
                if (exportFileParentFile.isDirectory()) {
                    zos = new ZipOutputStream(new FileOutputStream(exportFile));
                } else {
                    String errMsg = "tried best to creat parent dir, but failed :" + exportFile.getPath();
                    Log.e(TAG, "---" + errMsg);
                    throw new IOException(errMsg);
                }
            }
        }
    }
	
	public boolean convert2RealFile() {
		boolean canDo = false;
		File f = exportFile;
		// Requires initWriteFile to have run, because exportFile is dereferenced; files written to
		// the default path lack the suffix and are left as they are.
		if (f.exists() && f.getAbsolutePath().endsWith(TEM_FILE_STR)) {
			String absolutePath = f.getAbsolutePath();
			// The last "." belongs to the checked ".tmp" suffix, so "/sd/backup/pkg.tmp" becomes
			// "/sd/backup/pkg".
			int lastIndexOf = absolutePath.lastIndexOf(".");
			String sub = absolutePath.substring(0, lastIndexOf);
			canDo = exportFile.renameTo(new File(sub));
			Log.d("#####", "convert2RealFile----------" + canDo);
		}
		return canDo;
	}
}
