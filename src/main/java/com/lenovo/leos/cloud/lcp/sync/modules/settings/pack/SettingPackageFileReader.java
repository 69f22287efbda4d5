/*
 * Opens a settings backup zip and hands the data of named entries to a callback. Each
 * readPackageItem call scans the archive from the start, then closes and drops the stream, so the
 * next call reopens the file. This lets callers look up entries in any order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 读取本地打包文件
 */
public class SettingPackageFileReader implements Closeable {
    private String packageFilePath;
    private ZipInputStream zipInputStream;

    /**
     * Receives the zip stream positioned at a matching entry, and reading from it stops at the end
     * of that entry.
     */
    public interface PackageReaderCallback{
        void onGetInputStream(InputStream inputStream) throws IOException;
    }

    public SettingPackageFileReader(String packageFilePath) throws FileNotFoundException {
        this.packageFilePath = packageFilePath;
        zipInputStream  = new ZipInputStream(new FileInputStream(this.packageFilePath));
    }

    public String getPackageFilePath(){
        return this.packageFilePath;
    }

    public void removePackageFile(){
        File packageFile = new File(this.packageFilePath);
        if(packageFile.exists()){
            packageFile.delete();
        }
    }

    //需要zipInputStream还原之后，才能进行下一个key的读取
    public void readPackageItem(String readEntryName, PackageReaderCallback packageReaderCallback) throws IOException {
        if(zipInputStream == null){
            zipInputStream  = new ZipInputStream(new FileInputStream(this.packageFilePath));
        }
        ZipEntry zreadEntry = null;
        while ((zreadEntry = zipInputStream.getNextEntry()) != null) {
            String entryName = zreadEntry.getName();
            // Matching ignores case, and every matching entry triggers the callback, not just the
            // first.
            if (entryName.equalsIgnoreCase(readEntryName)) {
                packageReaderCallback.onGetInputStream(zipInputStream);
            }
            zipInputStream.closeEntry();
        }
        zipInputStream.close();
        // Setting the field to null makes the next call reopen the file and makes close() a no-op.
        zipInputStream = null;
    }

    @Override
    public void close() throws IOException {
        if(zipInputStream != null){
            zipInputStream.close();
        }
    }
}
