/*
 * Keeps a reference count for each backed-up app, keyed by package name plus version code, in a
 * JSON file named count.mt inside the app backup directory. Counts are read through
 * AppPackageFileReader.readAppMetaInfo, changed in memory, then written back whole by writeToMeta.
 * add raises counts; delete lowers them, and when a count would drop below one it removes the key
 * and the matching "<key>.apk" file. The Context overload reads the entries of a backup package
 * file, turns their "data" arrays into MiniPackageInfo lists and hands each list to delete.
 */
package com.lenovo.leos.cloud.sync.common.sdcard;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReader;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSDCardCounter {
	private static final String META_FILENAME = "count.mt";

	/**
	 * Creates the meta file first so the reader has a file to open; a list holding the same app
	 * twice raises its count by two.
	 */
	public static void add(List<MiniPackageInfo> appInfos)
			throws FileNotFoundException, IOException, JSONException {
		if (!existsMeta()) {
			getMetaFile().createNewFile();
		}
		AppPackageFileReader reader = new AppPackageFileReader(getMetaFile()
				.getPath());
		JSONObject metaInfo = reader.readAppMetaInfo();
		for (MiniPackageInfo appInfo : appInfos) {
			// isNull is true for an absent key, so a new key "com.foo12" starts at 1 and an
			// existing 1 becomes 2.
			if (metaInfo.isNull(getCounterKey(appInfo))) {
				metaInfo.put(getCounterKey(appInfo), 1);
			} else {
				metaInfo.put(getCounterKey(appInfo),
						metaInfo.getInt(getCounterKey(appInfo)) + 1);
			}
		}
		writeToMeta(metaInfo.toString());
	}

	private static boolean existsMeta() throws FileNotFoundException,
			IOException {
		return getMetaFile().exists();
	}

	/**
	 * Does nothing when the meta file is absent, and keys not present are skipped, so deleting an
	 * uncounted app is harmless.
	 */
	public static void delete(List<MiniPackageInfo> appInfos)
			throws FileNotFoundException, IOException, JSONException {
		if (existsMeta()) {
			AppPackageFileReader reader = new AppPackageFileReader(
					getMetaFile().getPath());
			JSONObject metaInfo = reader.readAppMetaInfo();
			for (MiniPackageInfo appInfo : appInfos) {
				if (!metaInfo.isNull(getCounterKey(appInfo))) {
					int appCount = metaInfo.getInt(getCounterKey(appInfo));
					// A count of 2 becomes 1 and the apk stays; a count of 1 removes the key and
					// deletes the apk.
					if (appCount > 1) {
						metaInfo.put(getCounterKey(appInfo), appCount - 1);
					} else {
						metaInfo.remove(getCounterKey(appInfo));
						File appDir = SDCardBackupUtil.getAppDir();
						File apk = new File(appDir,
								getCounterKey(appInfo) + ".apk");
						// The key comes from package-name text, so the canonical-path check limits
						// deletion to files that really lie under the app directory.
						if (isInDir(appDir, apk)) {
							apk.delete();
						}
					}
				}
			}
			writeToMeta(metaInfo.toString());
		}
	}

	/**
	 * FileOutputStream opens without append, so the file is fully replaced by the new JSON; the
	 * writer goes to IOUtils.cleanup even when write throws.
	 */
	private static void writeToMeta(String json)
			throws FileNotFoundException, IOException {
		BufferedWriter bufferWriter = null;
		try {
			OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(getMetaFile()));
			bufferWriter = new BufferedWriter(writer);
			bufferWriter.write(json);
		} finally {
			IOUtils.cleanup(bufferWriter);
		}
	}

	private static boolean isInDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops "/x/app" from matching a sibling such as "/x/apps/y".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	private static File getMetaFile() throws FileNotFoundException, IOException {
		return new File(SDCardBackupUtil.getAppDir(), META_FILENAME);
	}

	/**
	 * Plain concatenation: "com.foo" with version 12 gives "com.foo12", which is also the apk file
	 * stem.
	 */
	public static String getCounterKey(MiniPackageInfo appInfo) {
		return appInfo.packageName + appInfo.versionCode;
	}

	/**
	 * The existence check is on the counter file, not on metaFilename; each entry read triggers
	 * its own delete call, so the meta file is rewritten once per entry.
	 */
	public static void delete(Context context, String metaFilename)
			throws FileNotFoundException, IOException,
			IllegalArgumentException, JSONException, ClassNotFoundException,
			NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			UserCancelException {
		if (existsMeta()) {
			AppPackageFileReader reader = new AppPackageFileReader(
					metaFilename);
			reader.read(
					new PackageFileReader.ReaderCallback() {

						@Override
						public void onReadEntry(String entryContent)
								throws JSONException, FileNotFoundException,
								IOException {
							JSONArray json = new JSONObject(entryContent)
									.getJSONArray("data");
							List<MiniPackageInfo> appInfos = new ArrayList<MiniPackageInfo>();
							for (int i = 0; i < json.length(); i++) {
								try {
									JSONObject appJson = json.getJSONObject(i);
									String packageName = appJson
											.getString("package_name");
									int versionCode = appJson
											.getInt("version_code");
									appInfos.add(new MiniPackageInfo(
											packageName, versionCode));
								} catch (Exception e) {
									// A malformed app object is skipped and the rest of the array
									// is still processed.
									e.printStackTrace();
								}
							}
							AppSDCardCounter.delete(appInfos);
						}
					});
		}
	}

	/**
	 * Minimal package identity, built either directly or from a LocalAppInfo, used only to form
	 * counter keys.
	 */
	public static class MiniPackageInfo {
		public String packageName;
		public int versionCode;

		public MiniPackageInfo(String packageName, int versionCode) {
			this.packageName = packageName;
			this.versionCode = versionCode;
		}

		public MiniPackageInfo(LocalAppInfo appInfo) {
			this.packageName = appInfo.getPackageName();
			this.versionCode = appInfo.getVersionCode();
		}
	}
}
