/*
 * Writes an MMS backup into a working directory on external storage. The first call to copyToFile,
 * writeMetaData or writeToFile fixes exportDir through prepareExportDir, and every later call
 * reuses it, so their time, count and path arguments no longer matter. Attachments are copied into
 * mmsFileData, metadata goes to info.mt, and page content goes to the inner file that
 * SDCardBackupUtil names from exportDir. convert2RealFile finally renames a "-tmp" directory by
 * stripping that suffix.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;

public class MmsPackageFileWriter extends PackageFileWriter {
    private static final String TAG = "MmsPackageFileWriter";
    /**
     * Same subdirectory name that MmsPackageFileReader.getMmsDir reads attachments from.
     */
    public static final String MMS_DIR = "mmsFileData";

    /**
     * Null until the first prepareExportDir call, then fixed for the writer's lifetime.
     */
    private File exportDir;
    private Context context;

    public MmsPackageFileWriter(Context context, String modeName, String format) {
        super(modeName, format);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Copies one attachment into mmsFileData under its own name, so a file with the same name is
     * overwritten. IOExceptions are logged and rethrown as FileNotFoundException.
     */
    public void copyToFile(File sourceFile, long time, int count, String fileFullPath) throws FileNotFoundException {
        // Must run before initExportDir, because initExportDir resolves its name against
        // exportDir.
        prepareExportDir(time, count, fileFullPath);
        File softwareDir = initExportDir(MMS_DIR);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = getFileInStream(sourceFile);
            // Only the source's file name is kept, so attachments from different folders with the
            // same name collide.
            File outputFile = new File(softwareDir, sourceFile.getName());
            fos = getFileOutStream(outputFile);
            IOUtil.fromTo(fis, fos);
        } catch (IOException e) {
            Log.e(TAG, "MmsPackageFileWriter.copyToFile IOException ", e);
            // FileNotFoundException has no cause constructor, so initCause keeps the original
            // IOException attached.
            FileNotFoundException failure = new FileNotFoundException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    private FileInputStream getFileInStream(File sourceFile) throws FileNotFoundException {
        return new FileInputStream(sourceFile);
    }

    private FileOutputStream getFileOutStream(File outputDir) throws FileNotFoundException {
        return new FileOutputStream(outputDir);
    }

    @Override
    public void writeMetaData(Context context, long backupTime, int dataNumber, String moduleName) throws IOException {
        SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
        info.backupTime = backupTime;
        info.dataNumber = dataNumber;
        info.moduleName = moduleName;
        writeMetaData(context, info);
    }

    @Override
    public void writeMetaData(Context context, SdcardBackupMetaInfo info) throws IOException {
        Writer writer = null;
        try {
            // The first write of the backup usually happens here, so info.fileFullPath decides
            // between the computed directory and fileFullPath plus "-tmp".
            prepareExportDir(info.backupTime, info.dataNumber, info.fileFullPath);
            File infoFile = initExportFile("info.mt");
            writer = MmsUtil.outputStreamToWriter(new FileOutputStream(infoFile));
            writer.write(info.toString());
        } finally {
            IOUtil.close(writer);
        }
    }

    public void writeToFile(Protocol export, int index, long time, int count, boolean isFinish, String fileFullPath) throws IOException {
        Writer writer = null;
        try {
            prepareExportDir(time, count, fileFullPath);
            // The inner file name depends only on exportDir; FileOutputStream opens it without
            // append.
            File infoFile = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
            writer = MmsUtil.outputStreamToWriter(new FileOutputStream(infoFile));
            writer.write(export.toString());
        } finally {
            IOUtil.close(writer);
        }
    }

    /**
     * The path is recomputed from time and count rather than taken from exportDir; returns false
     * when nothing exists there or deletion fails.
     */
    public boolean deleteFile(long time, int count) throws FileNotFoundException {
        boolean success = false;
        File deleteFile = new File(SDCardBackupUtil.getExportFilePath(context, modeName, time, count, format));
        if (deleteFile.exists()) {
            success = SDCardBackupUtil.deleteFile(deleteFile);
        }
        return success;
    }

    /**
     * An empty or null fileFullPath uses SDCardBackupUtil's export path; otherwise "-tmp" is
     * appended, so "/a/b" becomes "/a/b-tmp". While exportDir is still null, initExportDir uses
     * the name as given.
     */
    private void prepareExportDir(long time, int count, String fileFullPath) throws FileNotFoundException {
        if (exportDir == null) {
            if (TextUtils.isEmpty(fileFullPath)) {
                exportDir = initExportDir(SDCardBackupUtil.getExportFilePath(context, modeName, time, count, format));
            } else {
                exportDir = initExportDir(fileFullPath + "-tmp");
            }
        }
    }

    /**
     * With exportDir null, new File(null, name) is just name, which is why prepareExportDir can
     * reuse this helper for absolute paths.
     */
    private File initExportDir(String name) {
        File subDir = new File(exportDir, name);
        if (!subDir.exists()) {
            boolean success = subDir.mkdirs();
            if (!success) {
                Log.w(TAG, "initExportDir- mkdirs failed");
            }
        }
        return subDir;
    }

    private File initExportFile(String name) throws IOException {
        return new File(exportDir, name);
    }

    @Override
    public boolean convert2RealFile() {
        boolean success = false;
        File tempDir = exportDir;
        if (tempDir.exists() && tempDir.getAbsolutePath().endsWith("-tmp")) {
            String tempDirName = exportDir.getAbsolutePath();
            String realDirName = tempDirName.substring(0, tempDirName.lastIndexOf("-"));
            success = exportDir.renameTo(new File(realDirName));
            Log.d("#####", "convert2RealFile----------" + success);
        }
        return success;
    }
}
