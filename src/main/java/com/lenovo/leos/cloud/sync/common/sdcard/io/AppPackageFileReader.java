/*
 * Reads an app backup package. A callback passed to the base read method parses each entry's JSON
 * "data" array. For each listed package name plus version code, it looks for a matching ".apk" in
 * an app directory under the SD card backup root and builds a LocalAppInfo for each one it finds.
 * That directory is cached in a static field, so every instance shares it once it is resolved.
 * readAppMetaInfo reads the file at the stored path directly, not as a zip, and returns it as a
 * metadata JSON object.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.APKUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取APP本地导出的逻辑类
 * 
 */
public class AppPackageFileReader extends PackageFileReader {
	/**
	 * Shared by all instances; set from the backup root on the first getAppDir call and never
	 * reset afterwards.
	 */
	private  static File appDir;

    private String fileName;

	public AppPackageFileReader(String filePath) {
		super(filePath);
        // Keeps the full path as given, so readAppMetaInfo can open that exact file.
        fileName = filePath;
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
					// The apk name is the package name followed directly by the version code, with
					// no separator: "com.a.b" and "12" give "com.a.b12.apk". This must match the
					// name AppPackageFileWriter uses.
					File apk = new File(getAppDir(), packageName + versionCode + ".apk");
					// Entries whose apk is absent are skipped silently, so the result can be
					// shorter than the "data" array.
					if (apk.exists()) {
						try {
							LocalAppInfo appInfo = new LocalAppInfo(context, apk);
							appInfo.setResources(APKUtil.getResources(context, apk.getPath()));
							appInfos.add(appInfo);
						} catch (LocalAppInfo.ParsedAppInfoException e) {
							// An apk that fails to parse is logged and skipped; the rest of the
							// list is still read.
							e.printStackTrace();
						}
					}
				}
			}
		});
		return appInfos;
	}
	public static File getAppDir() throws FileNotFoundException {
		if (appDir == null) {
			appDir = new File(SDCardBackupUtil.getFileRoot(), AppPackageFileWriter.APP_DIR);
		}
		if (!appDir.exists()) {
			// The mkdir result is ignored, and mkdir creates only the last path level.
			appDir.mkdir();
		}
		return appDir;
	}
	
	public JSONObject readAppMetaInfo() throws FileNotFoundException, IOException, JSONException {
		String metaInfoStr = readInputStream(new FileInputStream(fileName));
		// An empty file gives an empty JSON object instead of a parse error. Non-empty text that
		// is not JSON throws JSONException.
		return TextUtils.isEmpty(metaInfoStr) ? new JSONObject() : new JSONObject(metaInfoStr);
	}

}
