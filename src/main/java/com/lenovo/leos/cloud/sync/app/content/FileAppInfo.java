/*
 * Describes an installed app through an APK file found beside its recorded path. It takes the
 * leading name of that path, lists the same directory for a file starting with it, and then reads
 * size, checksum and package info from that file. The constructor fails with IOException when no
 * such file is found.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileAppInfo extends LocalAppInfo implements FileFilter {
    private static final String TAG = "FileAppInfo";

    private String base;

    /**
     * Matches the first run of letters, digits, underscores and dots, so for com.example.app-2.apk
     * the base is com.example.app.
     */
    private static final Pattern APK_NAME_REG = Pattern
            .compile("([a-zA-Z0-9_\\.]+)");

    private File file;

    public FileAppInfo(Context context, ApplicationInfo applicationInfo)
            throws IOException {
        super(context, applicationInfo);
        init(context);
    }

    void init(Context context) throws IOException {
        // Relies on the super constructor having set mAppInfo; if the pattern finds nothing, base
        // stays null.
        File file = new File(mAppInfo.publicSourceDir);
        File dir = file.getParentFile();
        Matcher matcher = APK_NAME_REG.matcher(file.getName());
        if (matcher.find() && matcher.groupCount() > 0) {
            base = matcher.group(1);
        }
        Log.d(TAG, "Found file name = " + base);
        // The first file listed is used; File.listFiles gives no fixed order, so with several
        // matches any one may be picked.
        File[] files = dir.listFiles(this);
        if (files != null && files.length > 0) {
            this.file = files[0];
        } else {
            throw new IOException("Not found " + base + " apk file!");
        }

        PackageManager pm = context.getPackageManager();
        packageInfo = pm.getPackageArchiveInfo(this.file.getPath(),
                PackageManager.GET_ACTIVITIES);
        // When the archive cannot be parsed, the ApplicationInfo given to the constructor is kept.
        if (packageInfo != null) {
            mAppInfo = packageInfo.applicationInfo;
        }
    }

    public boolean accept(File path) {
        String name = path.getName();
        return name != null && name.startsWith(base);
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public String getChecksum() {
        String result = "";
        try {
            result = doChecksum(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        return result;
    }

    @Override
    public File asFile() {
        return file;
    }

}
