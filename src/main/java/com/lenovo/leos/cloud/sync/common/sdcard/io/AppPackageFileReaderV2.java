/*
 * Reads the V2 app backup, which is a plain directory rather than a zip. Metadata is in "info.mt",
 * the app list is a JSON file named after the directory itself, and the apks sit in a subdirectory
 * named by AppPackageFileWriterV2.APP_DIR. readFile and readMetaInfo override the base class's zip
 * handling. The inherited read and readMetaInfo still check the path is non-empty and then
 * dispatch here. readAppList passes a callback through read; the callback parses the list and
 * resolves each package name plus version code to an apk in that subdirectory. Because the
 * directory holds one list file, a read delivers at most one entry.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.APKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * V2版本读取APP本地导出的逻辑类
 * 
 */
public class AppPackageFileReaderV2 extends PackageFileReader {

    private File appDir;
    
    private String fileName;

	public AppPackageFileReaderV2(String filePath) {
		super(filePath);
        // The path is treated as the backup directory itself, not as a zip file.
        this.appDir = new File(filePath);
        // Only the last path component is kept. For example, "/sdcard/x/com.foo_2012" gives
        // "com.foo_2012", which readFile uses to name the list file inside the directory.
        this.fileName = appDir.getName();
	}
	
    private File getAppDir() throws FileNotFoundException {
        // Resolved under this instance's own backup directory on every call and created if
        // missing; the mkdir result is not checked.
        File f = new File(appDir, AppPackageFileWriterV2.APP_DIR);
        if (!f.exists()) {
            f.mkdir();
        }
        return f;
    }
    
	/**
	 * 读取app数据列表
	 */
	public List<LocalAppInfo> readAppList(final Context context) throws IllegalArgumentException, IOException, JSONException, ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException {
		final List<LocalAppInfo> appInfos = new ArrayList<LocalAppInfo>();
		read(new PackageFileReader.ReaderCallback() {
			@Override
			public void onReadEntry(String entryContent) throws JSONException, FileNotFoundException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException,
					InstantiationException, IllegalAccessException, InvocationTargetException {
				JSONObject jo = new JSONObject(entryContent);
				JSONArray json = jo.getJSONArray("data");
				for (int i = 0; i < json.length(); i++) {
					JSONObject appJson = json.getJSONObject(i);
					String packageName = appJson.getString("package_name");
					String versionCode = appJson.getString("version_code");
					// Same naming rule as AppPackageFileWriterV2.getAppFile: package name, then
					// version code, then ".apk".
					File apk = new File(getAppDir(), packageName + versionCode + ".apk");
					if (apk.exists()) {
						try {
							LocalAppInfo appInfo = new LocalAppInfo(context, apk);
							appInfo.setResources(APKUtil.getResources(context, apk.getPath()));
							appInfos.add(appInfo);
						} catch (LocalAppInfo.ParsedAppInfoException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		return appInfos;
	}

	/**
	 * Overrides the zip-based lookup by reading "info.mt" straight from the backup directory. A
	 * missing file gives an empty string, not an exception.
	 */
	protected String readMetaInfo(String packageFile) throws IOException{
	    
		StringBuffer metaInfoString = new StringBuffer("");
		File importFile = new File(packageFile);
        File infoFile = new File(importFile, "info.mt");
		if(!infoFile.exists()){
			return metaInfoString.toString();
		}
        FileReader reader = null;
        BufferedReader bufferReader = null;
		try{
	        reader = new FileReader(infoFile);
	        bufferReader = new BufferedReader(reader);
	        String bufferString = null;
	        // readLine strips line breaks and they are not added back, so a multi-line file is
	        // joined into one line. This is harmless for JSON whose line breaks are only
	        // whitespace.
	        while((bufferString = bufferReader.readLine()) != null){
	        	metaInfoString.append(bufferString);
	        }
		}finally{
		    // Closes both the reader and its buffered wrapper, even when reading throws.
		    IOUtils.cleanup(reader, bufferReader);
		}
		return metaInfoString.toString();
	}

	/**
	 * Passes the whole list file to the callback as a single entry. If neither candidate file
	 * exists, the callback never runs and readAppList returns an empty list.
	 */
	@Override
	protected void readFile(ReaderCallback callback, String packageFile) throws IOException, IllegalArgumentException, JSONException, ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException {

		StringBuffer jsonContent = new StringBuffer("");
		File importFile = new File(packageFile);
		/**
		 *  com.lenovo.leos.ppo_20120615114640.info 
		 *  兼容com.lenovo.leos.ppo_20120615114640.txt
		 */
        File infoFile = new File(importFile, fileName + ".info");
		// When both files exist, the ".info" one wins; ".txt" is used only when ".info" is
		// missing.
		if(!infoFile.exists()){
            infoFile = new File(importFile, fileName + ".txt");
        }
        FileReader reader = null;
        BufferedReader bufferReader = null;
        if (infoFile.exists()) {
            try {
                reader = new FileReader(infoFile);
                bufferReader = new BufferedReader(reader);
                String bufferString = null;
                while ((bufferString = bufferReader.readLine()) != null) {
                    jsonContent.append(bufferString);
                }

                // Called only after the file has been read in full. The streams are closed by the
                // finally block whether or not the callback throws.
                callback.onReadEntry(jsonContent.toString());
            } finally {
                IOUtils.cleanup(reader, bufferReader);
            }
        }
	}

}
