package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Parcel;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.PublicKeyUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.SignatureUtil;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.utils.ByteArrayUtil;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app installed on the phone, or read from an APK file. packageMd5 is the hex MD5 of its
 * signing public key.
 */
public class LocalAppInfo extends AppInfo {
	public static final String PACKAGE_KEY = "pk";
	public static final String PACKAGE_NAME = "pn";
	public static final String VERSION_CODE = "vc";

	protected ApplicationInfo mAppInfo;
	protected PackageInfo packageInfo;
	protected Resources res;
	private String packageMd5;

	/** Never null. */
	public static LocalAppInfo newAppInfo(Context context, ApplicationInfo applicationInfo) {
		return new LocalAppInfo(context, applicationInfo);
	}

	public LocalAppInfo(Context context, ApplicationInfo applicationInfo) {
		PackageManager manager = context.getPackageManager();
		this.mAppInfo = applicationInfo;
		this.appInfo = applicationInfo;
		this.packageName = applicationInfo.packageName;
		CharSequence label = manager.getApplicationLabel(applicationInfo);
		this.name = label == null ? packageName : label.toString();
		try {
			this.packageInfo = manager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			this.packageInfo = null;
		}
		this.packageMd5 = publicKeyMd5(context);
	}

	/**
	 * Reads the app from an APK file; throws ParsedAppInfoException (404) when it is no package.
	 */
	public LocalAppInfo(Context context, File apkFile) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_ACTIVITIES);
		if (info == null || info.applicationInfo == null) {
			throw new ParsedAppInfoException(404, "the package could not be successfully parsed." + apkFile.getPath());
		}
		info.applicationInfo.sourceDir = apkFile.getPath();
		info.applicationInfo.publicSourceDir = apkFile.getPath();
		this.mAppInfo = info.applicationInfo;
		this.appInfo = info.applicationInfo;
		this.packageInfo = info;
		this.packageName = info.packageName;
		CharSequence label = manager.getApplicationLabel(mAppInfo);
		this.name = label == null ? packageName : label.toString();
		this.packageMd5 = publicKeyMd5(context);
	}

	private String publicKeyMd5(Context context) {
		try {
			Signature[] signs = SignatureUtil.getSignatures(context, packageName);
			String pk;
			if (signs != null && signs.length > 1) {
				pk = PublicKeyUtil.getPublickKey(mAppInfo.publicSourceDir);
			} else {
				pk = SignatureUtil.getAPKPublicKey(context, packageName);
			}
			if (TextUtils.isEmpty(pk)) {
				return "";
			}
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(pk.getBytes());
			return ByteArrayUtil.base16(md5.digest());
		} catch (Exception e) {
			return null;
		}
	}

	public void setResources(Resources res) {
		this.res = res;
	}

	public Resources getResources() {
		return res;
	}

	public String getPKMD5() {
		return packageMd5;
	}

	@Override
	public String getVersionName() {
		return packageInfo == null ? "" : packageInfo.versionName;
	}

	@Override
	public int getVersionCode() {
		return packageInfo == null ? 0 : packageInfo.versionCode;
	}

	/** The APK's size; 0 when the file is gone (the app moved or was removed). */
	@Override
	public long getSize() {
		File file = asFile();
		return file.exists() ? file.length() : 0;
	}

	public File asFile() {
		return new File(mAppInfo.publicSourceDir);
	}

	/** The installed version, described like a cloud version. */
	public Version getVersion() {
		Version version = new Version();
		version.setVersionCode(getVersionCode());
		version.setVersionName(getVersionName());
		version.setSize(getSize());
		version.setMatch(0);
		return version;
	}

	/** The keys sent per app in the backup check: pn, vc, pk. */
	@Override
	public JSONObject asJson() {
		JSONObject bean = new JSONObject();
		try {
			bean.put(PACKAGE_NAME, getPackageName());
			bean.put(VERSION_CODE, getVersionCode());
			bean.put(PACKAGE_KEY, getPKMD5());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(mAppInfo, 0);
		parcel.writeParcelable(packageInfo, flags);
		parcel.writeSerializable(appStatus);
		parcel.writeString(name);
		parcel.writeString(packageMd5);
		parcel.writeLong(appDataSize == null ? 0 : appDataSize);
	}

	/**
	 * An archive that fails to parse (404), under the name that the LCP SD-card reader catches; the
	 * result code and message are kept by the app's own exception.
	 */
	public static class ParsedAppInfoException
			extends com.lenovo.leos.cloud.sync.app.content.LocalAppInfo.ParsedAppInfoException {
		private static final long serialVersionUID = 1L;

		public ParsedAppInfoException(int result, String errorMsg) {
			super(result, errorMsg);
		}
	}
}
