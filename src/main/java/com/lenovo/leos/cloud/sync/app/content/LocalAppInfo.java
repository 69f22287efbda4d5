/*
 * Describes an installed app, or an APK file, for backup: label, package info, APK size, an
 * Adler-32 checksum of the APK and an MD5 of its signing public key. newAppInfo picks this class
 * when the recorded APK path is a non-empty file and otherwise tries FileAppInfo, falling back to
 * this class if that throws. The key hash is worked out once in the constructors and kept in
 * packageMd5, which asJson sends with the package name and version code. The Parcel constructor
 * and writeToParcel must keep the same field order, and icon and res are not carried across a
 * Parcel.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.app.NewIconCache;
import com.lenovo.leos.cloud.sync.app.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.PublicKeyUtil;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAppInfo extends SelectableAppInfo implements Parcelable {
    public static final String TAG = "LocalAppInfo";

    /**
     * Short JSON keys used by asJson.
     */
    public static final String PACKAGE_KEY = "pk";
    public static final String PACKAGE_NAME = "pn";
    public static final String VERSION_CODE = "vc";

    protected ApplicationInfo mAppInfo;
    protected PackageInfo packageInfo;
    protected Resources res;

    /**
     * A missing path or a directory gives false, as does an empty file.
     */
    public static boolean isAvailable(ApplicationInfo mApplicationInfo) {
        File file = new File(mApplicationInfo.publicSourceDir);
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * Each branch builds an instance, so the result is never null.
     */
    public static LocalAppInfo newAppInfo(Context context,
            ApplicationInfo mApplicationInfo) {
        LocalAppInfo appinfo = null;
        if (isAvailable(mApplicationInfo)) {
            appinfo = new LocalAppInfo(context, mApplicationInfo);
        } else {
            try {
                appinfo = new FileAppInfo(context, mApplicationInfo);
            } catch (IOException e) {
                e.printStackTrace();
                appinfo = new LocalAppInfo(context, mApplicationInfo);
            }
        }
        return appinfo;
    }

    /**
     * The label comes from the PackageManager; any failure during signature, package info or key
     * lookup is printed and leaves packageInfo or packageMd5 unset.
     */
    public LocalAppInfo(Context context, ApplicationInfo mApplicationInfo) {
        this.mAppInfo = mApplicationInfo;
        PackageManager manager = context.getPackageManager();
        this.name = (String) manager.getApplicationLabel(mAppInfo);
        try {
            Signature[] signs = SignatureUtil.getSignatures(context,
                    getPackageName());
            this.packageInfo = manager.getPackageInfo(getPackageName(), 0);
            String pk = null;
            // With more than one signature the key is read from the APK file itself; with one or
            // none it comes from the installed package.
            if (signs != null && signs.length > 1) {
                pk = PublicKeyUtil.getPublickKey(mAppInfo.publicSourceDir);
            } else {
                pk = SignatureUtil.getAPKPublicKey(context, getPackageName()); // 只针对单个签名验证
            }
            packageMd5 = parseToMD5(pk);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes a new ApplicationInfo but shares the icon and packageInfo objects with the source; res
     * is not copied. dataBackupTime is assigned directly, so the reformatting in setDataBackupTime
     * is not run twice.
     */
    public LocalAppInfo(LocalAppInfo localAppInfo) {
        this.mAppInfo = new ApplicationInfo(localAppInfo.mAppInfo);
        setStatus(localAppInfo.getStatus());
        this.id = localAppInfo.id;
        this.dataBackupTime = localAppInfo.getDataBackupTime();
        setStatus(localAppInfo.getStatus());
        this.name = localAppInfo.name;
        this.icon = localAppInfo.icon;
        this.packageMd5 = localAppInfo.packageMd5;
        this.packageInfo = localAppInfo.packageInfo;
    }

    /**
     * 从apk文件解析应用信息,解析失败时抛出ParsedAppInfoException
     */
    public LocalAppInfo(Context context, File apkFile) {
        // Parses the archive without installing it; a null result means the file could not be read
        // as a package.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                apkFile.getPath(), PackageManager.GET_ACTIVITIES);
        if (info == null) {
            throw new ParsedAppInfoException(404,
                    "the package could not be successfully parsed." + apkFile.getPath());
        }
        // Both paths point at the given file so that getSize, getChecksum, asFile and icon loading
        // read from it.
        info.applicationInfo.sourceDir = apkFile.getPath();
        info.applicationInfo.publicSourceDir = apkFile.getPath();
        this.mAppInfo = info.applicationInfo;
        // Unlike the installed-app constructor, packageInfo here is the parsed archive info rather
        // than a PackageManager lookup.
        this.packageInfo = info;
        PackageManager manager = context.getPackageManager();
        this.name = (String) manager.getApplicationLabel(mAppInfo);
        try {
            Signature[] signs = SignatureUtil.getSignatures(context,
                    getPackageName());
            String pk = null;
            if (signs != null && signs.length > 1) {
                pk = PublicKeyUtil.getPublickKey(mAppInfo.publicSourceDir);
            } else {
                pk = SignatureUtil.getAPKPublicKey(context, getPackageName());
            }
            packageMd5 = parseToMD5(pk);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ApplicationInfo getAppInfo() {
        return mAppInfo;
    }

    @Override
    public String getName() {
        return name;
    }

    private String name;

    @Override
    public String getPackageName() {
        return mAppInfo.packageName;
    }

    private Drawable icon;

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Uses the stored icon if set, otherwise loads one from the PackageManager without storing it.
     */
    public Drawable getIcon(Context context) {
        Drawable icon = getIcon();
        if (icon == null) {
            icon = mAppInfo.loadIcon(context.getPackageManager());
        }
        return icon;
    }

    /**
     * Prefers the bitmap in NewIconCache keyed by package name. On a miss it uses or loads the
     * drawable, keeps it in icon and puts it in the cache, so later calls hit.
     */
    @Override
    public void loadIcon(ImageView image, Context context) {
        Bitmap bitmap = NewIconCache.get(image.getContext(), getPackageName());
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            Drawable icon = getIcon();
            if (icon == null) {
                icon = mAppInfo.loadIcon(context.getPackageManager());
            }
            // Setting the same drawable again is skipped.
            if (image.getDrawable() != icon) {
                image.setImageDrawable(icon);
            }
            this.icon = icon;
            NewIconCache
                    .put(image.getContext(), getPackageName(), this.getIcon());
        }
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public Resources getResources() {
        return res;
    }

    public void setResources(Resources res) {
        this.res = res;
    }

    @Override
    public String getVersionName() {
        // Empty when packageInfo is null, for example after a failed lookup in the constructor.
        return getPackageInfo() == null ? "" : getPackageInfo().versionName;
    }

    @Override
    public int getVersionCode() {
        return getPackageInfo() == null ? 0 : getPackageInfo().versionCode;
    }

    @Override
    public long getSize() {
        File file = new File(mAppInfo.publicSourceDir);
        // A missing APK counts as size 0.
        return file.exists() ? file.length() : 0;
    }

    /**
     * Reads the whole file through an Adler32 CheckedInputStream in 8 KB chunks, then turns the
     * 32-bit value into bytes and base16 text. Open or read failures are printed and give "ERROR"
     * instead of being thrown.
     */
    public static String doChecksum(String fileName) throws IOException {
        CheckedInputStream cis = null;
        // Compute Adler-32 checksum
        try {
            cis = new CheckedInputStream(new FileInputStream(fileName),
                    new Adler32());
            byte[] buffer = new byte[8192];
            // The loop body is empty because reading alone feeds every byte into the checksum.
            while (cis.read(buffer) != -1) {
            }
            // The Adler-32 value fits in 32 bits, so the cast to int keeps all of its bits.
            int checksum = (int) cis.getChecksum().getValue();
            return ByteArrayUtil.base16(ByteArrayUtil.int2ByteArray(checksum));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.cleanup(cis);
        }
        return "ERROR";
    }

    @Override
    public String getChecksum() {
        String result = "";
        try {
            // A read error inside doChecksum already yields ERROR; the catch covers other
            // exceptions and then falls back to the file length as text.
            result = (doChecksum(mAppInfo.publicSourceDir));
        } catch (Exception e) {
            e.printStackTrace();
            File file = new File(mAppInfo.publicSourceDir);
            result = java.lang.Long.toString(file.length());
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private String packageMd5;

    public String getPKMD5() {
        return this.packageMd5;
    }

    private String parseToMD5(String str) {
        // A null or empty key gives an empty string rather than an MD5 of nothing.
        if (TextUtils.isEmpty(str))
            return "";
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        md5.update(str.getBytes());
        return ByteArrayUtil.base16(md5.digest());
    }

    @Override
    public JSONObject asJson() {
        JSONObject bean = new JSONObject();
        try {
            bean.put(PACKAGE_NAME, getPackageName());
            bean.put(VERSION_CODE, getVersionCode());
            // The key hash is null here if the constructor's key lookup threw before packageMd5
            // was set.
            bean.put(PACKAGE_KEY, getPKMD5());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    private static final long serialVersionUID = 7186877337866271174L;

    public File asFile() {
        return new File(mAppInfo.publicSourceDir);
    }

    /**
     * Reads fields in writeToParcel's order; icon and res stay null.
     */
    public LocalAppInfo(Parcel parcel) {
        ClassLoader loader = Version.class.getClassLoader();
        mAppInfo = parcel.readParcelable(loader);
        packageInfo = parcel.readParcelable(loader);
        setStatus((Status) parcel.readSerializable());
        name = parcel.readString();
        packageMd5 = parcel.readString();
        appDataSize=parcel.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(mAppInfo, 0);
        parcel.writeParcelable(packageInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        parcel.writeSerializable(getStatus());
        parcel.writeString(name);
        parcel.writeString(packageMd5);
        // A null appDataSize is written as 0 because writeLong takes a primitive.
        parcel.writeLong(appDataSize==null?0:appDataSize);
    }
    
    public static final Creator<LocalAppInfo> CREATOR = new Creator<LocalAppInfo>() {
        public LocalAppInfo[] newArray(int i) {
            return new LocalAppInfo[i];
        }

        @Override
        public LocalAppInfo createFromParcel(Parcel parcel) {
            return new LocalAppInfo(parcel);
        }
    };

    @Override
    public String toString() {
        return "LocalAppInfo [mAppInfo=" + mAppInfo + ", packageInfo="
                + packageInfo + ", res=" + res + "]";
    }
    
    public boolean isSystemApp(){
        return Devices.isSystemApp(mAppInfo);
    }

    /**
     * Thrown with result 404 by the APK-file constructor when the archive cannot be parsed; it is
     * unchecked, so callers are not forced to catch it.
     */
    public static class ParsedAppInfoException extends RuntimeException {
        private static final long serialVersionUID = -4058057167923440676L;

        private int result;

        private String errorMsg;

        public ParsedAppInfoException(int result, String errorMsg) {
            this.result = result;
            this.errorMsg = errorMsg;
        }

        public int getResult() {
            return this.result;
        }

        public String getErrorMsg() {
            return this.errorMsg;
        }

    }

}
