/*
 * Describes an app held in the cloud, built from a server JSON object by fromJson or rebuilt from
 * a Parcel by CREATOR. Size, version code, version name and checksum all come from the current
 * version field, with 0 or an empty string when it is null. getLastVersion picks the best matching
 * entry from the versions list, while asJson reports the package name, version and checksum of the
 * current version. writeToParcel and createFromParcel must keep the same field order.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.sync.app.utils.Lists;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppInfo extends SelectableAppInfo implements Parcelable {
    private static final String TAG = "CloudAppInfo";

    private String appname;
    private String packageName;
    /**
     * Other versions of the same package; in this class it is filled only when read back from a
     * Parcel, so it stays null for objects made by fromJson.
     */
    private List<Version> versions;

    public void setName(String appname) {
        this.appname = appname;
    }

    private String iconUrl;
    private String dataurl;
    /**
     * Current version; its size, code, name and MD5 back getSize, getVersionCode, getVersionName
     * and getChecksum.
     */
    private Version version;
    private Drawable icon;

    @Override
    public int describeContents() {
        return 0;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDataurl() {
        return dataurl;
    }

    public void setDataurl(String dataurl) {
        this.dataurl = dataurl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match createFromParcel field by field; appDataSize and the
        // status are inherited state.
        dest.writeString(getName());
        dest.writeString(getPackageName());
        dest.writeString(iconUrl);
        dest.writeString(dataurl);
        dest.writeLong(appDataSize);
        // Status is written as a Serializable so it can be cast back to Status on read.
        dest.writeSerializable(getStatus());
        dest.writeParcelable(version, flags);
        // The list is written with writeList, so reading it back needs a class loader that can
        // find Version.
        dest.writeList(versions);
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * 获取版本号最大的版本,版本号相同时取时间最新的
     */
    public Version getLastVersion() {
        // Starts from the current version as the baseline. If its number is 5 at time 100 and the
        // list holds entries numbered 6 at time 150 and 6 at time 200, both with match 0, the
        // first raises max to 6, the second wins on time, and the entry at time 200 is returned.
        Version thenew = null;
        // With no list or an empty list, version itself is returned.
        if(versions != null && versions.size() > 0) {
            long max = Version.toVersionNumber(version.getVersionName());
            long time = version.getTime();
            for(int i = 0; i < versions.size(); i++) {
                Version v = versions.get(i);
                long code = Version.toVersionNumber(v.getVersionName());
                // Only entries whose match is 0 are candidates; any others are skipped whatever
                // their number.
                if(v.getMatch() == 0) {
                    if(max < code) {
                        max = code;
                        thenew = v;
                        time = v.getTime();
                    } else if(max == code && time < v.getTime()) {
                        max = code;
                        thenew = v;
                        time = v.getTime();
                    }
                }
            }
        }
        // If no list entry beats the baseline, the current version itself is returned.
        return (thenew == null ? version : thenew);
    }

    @Override
    public String getName() {
        return appname;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public long getSize() {
        return version != null ? version.getSize() : 0l;
    }

    @Override
    @Deprecated
    public void loadIcon(ImageView image, Context context) {
        // Only logs a warning; the view is left untouched.
        Log.w(TAG, "loadIcon deprecated,use NewIconCache.asyncLoad()");
    }

    @Override
    public int getVersionCode() {
        return version != null ? version.getVersionCode() : 0;
    }

    @Override
    public String getVersionName() {
        return version != null ? version.getVersionName() : "";
    }

    @Override
    public String getChecksum() {
        return version != null ? version.getMd5() : "";
    }

    public static final Parcelable.Creator<CloudAppInfo> CREATOR = new Parcelable.Creator<CloudAppInfo>() {
        @Override
        public CloudAppInfo[] newArray(int size) {
            return new CloudAppInfo[size];
        }

        @Override
        public CloudAppInfo createFromParcel(Parcel source) {
            // Reads in exactly the order writeToParcel writes; any mismatch would shift every
            // later field.
            CloudAppInfo app = new CloudAppInfo();
            app.appname = source.readString();
            app.packageName = source.readString();
            app.iconUrl = source.readString();
            app.dataurl = source.readString();
            app.appDataSize = source.readLong();
            app.setStatus((Status)source.readSerializable());
            // Version's class loader is used for both the single version and the list elements.
            ClassLoader loader = Version.class.getClassLoader();
            app.version = source.readParcelable(loader);
            // A fresh list is created because readList fills an existing list rather than making
            // one.
            app.versions = Lists.newList();
            source.readList(app.versions, loader);
            return app;
        }
    };

    public List<Version> getVersions() {
        return versions;
    }

    @Override
    public JSONObject asJson() {
        // If put throws, the error is printed and the object built so far is returned.
        JSONObject bean = new JSONObject();
        try {
            bean.put("package_name", getPackageName());
            bean.put("version_code", getVersionCode());
            bean.put("version_name", getVersionName());
            bean.put("checksum", getChecksum());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Maps the short server keys pn, icon and an to package name, icon URL and app name, passing
     * empty strings or 0 as defaults; the version is parsed from the same JSON object.
     */
    public static CloudAppInfo fromJson(JSONObject json) throws JSONException {
        CloudAppInfo app = new CloudAppInfo();
        app.packageName = HttpResult.getString(json, "pn", "");
        app.iconUrl = HttpResult.getString(json, "icon", "");
        app.appname = HttpResult.getString(json, "an", "");
        app.version = Version.fromJson(json);
        app.dataurl = HttpResult.getString(json, "dataurl", "");
        app.appDataSize = HttpResult.getLong(json, "datasize", 0l);
        return app;
    }

    /**
     * Hashes the public key of the installed package with this package name; returns null when the
     * key lookup or the hashing throws.
     */
    public String getPKMD5(Context context) {
        String pk = null;
        String md5 = null;
        try {
            pk = SignatureUtil.getAPKPublicKey(context, getPackageName());
            md5 = parseToMD5(pk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Returns the MD5 of the string's default-charset bytes passed through ByteArrayUtil.base16,
     * or an empty string when no MD5 digest can be created.
     */
    private String parseToMD5(String str) {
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
    public String toString() {
        return "CloudAppInfo [versions=" + versions + ", version=" + version
                + ", packageName=" + packageName + ", iconUrl=" + iconUrl
                + ", appname=" + appname + ", icon=" + icon + ", dataurl="
                + dataurl + "]";
    }
}
