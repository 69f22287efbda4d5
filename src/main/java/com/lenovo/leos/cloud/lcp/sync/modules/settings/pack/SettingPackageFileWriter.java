/*
 * Builds a settings backup zip at a fresh random path from SettingFileUtil, copying whole files
 * into it one entry at a time. Callers add entries with writePackageItem and must then call
 * close() so the zip's central directory is written. The resulting path can be read back with
 * getPackageFilePath.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SettingPackageFileWriter implements Closeable {
    private String packageFilePath;
    private ZipOutputStream zipOutputStream = null;
    private static final int BUFFER_SIZE = 2048;

    public SettingPackageFileWriter(Context context) throws IOException {
        this.packageFilePath = SettingFileUtil.getPackageFilePath(context);
        zipOutputStream = new ZipOutputStream(new FileOutputStream(new File(this.packageFilePath)));
    }

    public String getPackageFilePath() {
        return this.packageFilePath;
    }

    public void removePackageFile() {
        File packageFile = new File(this.packageFilePath);
        if (packageFile.exists()) {
            packageFile.delete();
        }
    }

    public String writePackageItem(String writeEntryPath) throws IOException {
        byte[] bufferWriter = new byte[BUFFER_SIZE];
        FileInputStream fileInputStream = new FileInputStream(new File(writeEntryPath));
        // The entry name is the source path with slashes turned into underscores:
        // "/data/system/users/0/wallpaper" becomes "_data_system_users_0_wallpaper". Restore
        // applies the same mapping to find the entry.
        String entryName = writeEntryPath.replaceAll("/", "_");
        try {
            ZipEntry ze = new ZipEntry(entryName);
            zipOutputStream.putNextEntry(ze);
            int length = 0;
            // Copies in 2048-byte chunks until read returns -1 at end of file.
            while ((length = fileInputStream.read(bufferWriter, 0, BUFFER_SIZE)) > 0) {
                zipOutputStream.write(bufferWriter, 0, length);
            }
            zipOutputStream.closeEntry();
        } finally {
            IOUtil.close(fileInputStream);
        }
        return entryName;
    }

    @Override
    public void close() {
        if (zipOutputStream != null) {
            try {
                zipOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close leaves an unusable archive, so the package file is deleted.
                removePackageFile();
            }
        }
    }
}
