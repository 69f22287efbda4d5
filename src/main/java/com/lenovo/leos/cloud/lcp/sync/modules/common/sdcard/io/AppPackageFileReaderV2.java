/*
 * Reads an app backup stored as a plain directory rather than a zip: metadata comes from an
 * "info.mt" file in the directory, and the app list comes from a text file named after the
 * directory itself. readAppList drives the inherited read, and the readFile override hands that
 * whole text file to a callback once. The callback parses the JSON "data" array and matches each
 * package and version code to an APK under the "software" subfolder, collecting one LocalAppInfo
 * per APK found and parsed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.APKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPackageFileReaderV2 extends PackageFileReader {
	
    protected static final String TAG = "AppPackageFileReaderV2";

	private File appDir;
	private String fileName;

	public AppPackageFileReaderV2(String filePath) {
		super(filePath);
		// appDir is the backup directory and fileName is its last path component, so for
		// "/sd/backup/apps" the list is read from "apps.txt" inside it.
		appDir = new File(filePath);
		fileName = appDir.getName();
	}
	
	/**
	 * mkdir creates only one missing level; if the folder neither exists nor can be made,
	 * FileNotFoundException propagates out of the callback and aborts readAppList.
	 */
	private File getAppDir() throws FileNotFoundException {
		File f = new File(appDir, AppPackageFileWriterV2.APP_DIR);
		if (!f.exists() && !f.mkdir()) {
			throw new FileNotFoundException(f.getAbsolutePath());
		}
		return f;
	}
	
	public List<AppInfo> readAppList(final Context context)
			throws IOException, UserCancelException {
		final List<AppInfo> appInfos = new ArrayList<AppInfo>();
		read(new ReaderCallback() {
			@Override
			public void onReadEntry(String entryContent) throws IOException {
				try {
					JSONArray json = new JSONObject(entryContent)
							.getJSONArray("data");
					for (int i = 0; i < json.length(); i++) {
						JSONObject appJson = json.getJSONObject(i);
						String packageName = appJson.getString("package_name");
						String versionCode = appJson.getString("version_code");
						// Package and version are joined with no separator, matching the writer's
						// getAppFile; APKs absent from the folder are skipped without notice.
						File apk = new File(getAppDir(), packageName
								+ versionCode + ".apk");
						if (apk == null || !apk.exists())
							continue;
						try {
							LocalAppInfo appInfo = new LocalAppInfo(context,
									apk);
							// A resource-loading failure is only logged, so the app is still
							// listed without resources, whereas a ParsedAppInfoException drops the
							// app entirely.
							try {
								appInfo.setResources(APKUtil.getResources(
										context, apk.getPath()));
							} catch (Exception e) {
								Log.w(TAG, e);
							}
							appInfos.add(appInfo);
						} catch (LocalAppInfo.ParsedAppInfoException e) {
							Log.w(TAG, e);
						}
					}
				} catch (JSONException e) {
					// Malformed JSON, or an entry missing "data", "package_name" or
					// "version_code", aborts the whole read as an unchecked exception.
					throw new IllegalArgumentException(e);
				}
			}
		});
		// The list is empty when the text file is missing, because readFile then never calls the
		// callback.
		return appInfos;
	}
	
	@Override
	protected String readMetaInfo(String packageFile) throws IOException {
		StringBuffer metaInfoString = new StringBuffer("");
		File importFile = new File(packageFile);
		File infoFile = new File(importFile,"info.mt");
		InputStreamReader reader = null;
		BufferedReader bufferReader = null;
		// A missing metadata file yields an empty string instead of an error.
		if (!infoFile.exists()) {
			return metaInfoString.toString();
		}
		try {
			reader = new InputStreamReader(new FileInputStream(infoFile),
					"UTF-8");
			bufferReader = new BufferedReader(reader);
			String bufferString = "";
			while ((bufferString = bufferReader.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the file are dropped.
				metaInfoString.append(bufferString);
			}
		} finally {
			IOUtil.close(reader, bufferReader);
		}
		return metaInfoString.toString();
	}

	@Override
	protected void readFile(ReaderCallback callback, String packageFile)
			throws IOException, UserCancelException {
		StringBuffer jsonContent = new StringBuffer("");
		File importFile = new File(packageFile);
		File infoFile = new File(importFile, this.fileName+".txt");
		InputStreamReader reader = null;
		BufferedReader bufferReader = null;
		// The whole file is read before the callback is invoked exactly once; the streams are
		// closed even if the callback throws.
		if (infoFile.exists()) {
			try {
				reader = new InputStreamReader(new FileInputStream(infoFile),"UTF-8");
				bufferReader = new BufferedReader(reader);
				String bufferString = "";
				while ((bufferString = bufferReader.readLine()) != null) {
					jsonContent.append(bufferString);
				}
				callback.onReadEntry(jsonContent.toString());
			} finally {
				IOUtil.close(reader, bufferReader);
			}
		}
	}

}
