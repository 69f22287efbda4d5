package com.lenovo.leos.cloud.sync.app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored version of an app in the cloud. match tells how the stored APK suits this phone:
 * 0 built for its screen density, 2 built for another density but installable, 1 not for this
 * phone.
 */
public class Version implements Parcelable {
    public static final String KEY_VERSION_CODE = "vc";
    public static final String KEY_VERSION_NAME = "vn";
    public static final String KEY_SIZE = "size";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_URL = "url";
    public static final String KEY_TIME = "time";
    public static final String KEY_MATCH = "match";

    private int versionCode;
    private String versionName;
    private long size;
    private String md5;
    private String url;
    private long time;
    private int match;

    public Version() {
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }

    public int getMatch() {
        return match;
    }

    public void setMatch(int match) {
        this.match = match;
    }

    /**
     * Missing keys give 0 or "".
     */
    public static Version fromJson(JSONObject json) throws JSONException {
        Version v = new Version();
        v.versionCode = HttpResult.getInt(json, KEY_VERSION_CODE, 0);
        v.versionName = HttpResult.getString(json, KEY_VERSION_NAME, "");
        v.size = HttpResult.getLong(json, KEY_SIZE, 0L);
        v.md5 = HttpResult.getString(json, KEY_MD5, "");
        v.url = HttpResult.getString(json, KEY_URL, "");
        v.time = HttpResult.getLong(json, KEY_TIME, 0L);
        v.match = HttpResult.getInt(json, KEY_MATCH, 0);
        return v;
    }

    /**
     * A version name as one comparable number: up to four dot-separated parts, each its leading
     * digits limited to 9999, e.g. "2.10.1" gives 2 0010 0001 0000. Null or empty gives 0.
     */
    public static long toVersionNumber(String versionName) {
        long number = 0;
        String[] parts = versionName == null ? new String[0] : versionName.split("\\.");
        for (int i = 0; i < 4; i++) {
            long part = 0;
            if (i < parts.length) {
                String p = parts[i].trim();
                int end = 0;
                while (end < p.length() && end < 4 && Character.isDigit(p.charAt(end))) {
                    end++;
                }
                part = end == 0 ? 0 : Long.parseLong(p.substring(0, end));
            }
            number = number * 10000 + part;
        }
        return number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeLong(size);
        dest.writeString(md5);
        dest.writeString(url);
        dest.writeLong(time);
        dest.writeInt(match);
    }

    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel source) {
            Version v = new Version();
            v.versionCode = source.readInt();
            v.versionName = source.readString();
            v.size = source.readLong();
            v.md5 = source.readString();
            v.url = source.readString();
            v.time = source.readLong();
            v.match = source.readInt();
            return v;
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    @Override
    public String toString() {
        return "Version [versionCode=" + versionCode + ", versionName=" + versionName + ", size=" + size
                + ", md5=" + md5 + ", url=" + url + ", time=" + time + ", match=" + match + "]";
    }
}
