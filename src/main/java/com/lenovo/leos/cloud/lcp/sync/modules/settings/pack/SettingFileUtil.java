/*
 * Creates an empty zip file with a random name under the storage root's settingPackage folder, for
 * a backup writer to fill.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public final class SettingFileUtil {

    private SettingFileUtil() {
    }
    
    /**
     * 获得一个将备份数据写入的文件
     * @return 文件路径
     * @throws IOException 
     */
    public static String getPackageFilePath(Context context) throws IOException{
        Random random = new Random();
        String sdcardPath = ExternalStorage.getStorageRootPath(context);
        // nextInt can be negative, giving names like "-12345.zip". If a file with the same name
        // already exists, its path is returned without creating a new file.
        String filePath = sdcardPath + "/data/com.lenovo.leos.cloud.sync/settingPackage"
                + File.separator + random.nextInt() + ".zip";
        File file = new File(filePath);
        File parenFile = file.getParentFile();
        if (!parenFile.exists()) {
            parenFile.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return filePath;
    }

}
