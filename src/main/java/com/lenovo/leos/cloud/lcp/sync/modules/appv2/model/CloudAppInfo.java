/*
 * An app as described by the cloud service. It is built from JSON by fromJson or from a Parcel by
 * CREATOR, and turned into request JSON by asJson. Version code, name, size and checksum all come
 * from the current Version and fall back to 0 or "" when it is null. Its own private packageName,
 * iconUrl and icon fields hide the base-class fields of the same names, and the overriding
 * accessors read these private copies.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.util.Log;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.ByteArrayUtil;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.SignatureUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppInfo extends AppInfo{
    private static final String TAG = "CloudAppInfo";
	/**
	 * Reads fields in exactly the order writeToParcel writes them: name, package, icon URL, data
	 * URL, data size, status, version, version list. Both must change together.
	 */
	public static final Creator<CloudAppInfo> CREATOR = new Creator<CloudAppInfo>() {

        @Override
        public CloudAppInfo[] newArray(int size) {
            return new CloudAppInfo[size];
        }

        @Override
        public CloudAppInfo createFromParcel(Parcel src) {
            CloudAppInfo model = new CloudAppInfo();
            model.appname = src.readString();
            model.packageName = src.readString();
            model.iconUrl = src.readString();
            model.dataurl = src.readString();
            // The parceled long is boxed into appDataSize; fields not parceled, such as the icon,
            // stay at their defaults.
            model.appDataSize = src.readLong();
            model.appStatus = (AppStatus)src.readSerializable();
            ClassLoader loader = Version.class.getClassLoader();
            model.version = src.readParcelable(loader);
            model.versions = new ArrayList<Version>();
            src.readList(model.versions,loader);
            return model;
        }
    };

    @Override
    public void setName(String name) {
        this.appname = name;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	private String appname;

	@Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    private Drawable icon;
	private String dataurl;

    public String getDataurl() {
        return dataurl;
    }

    public void setDataurl(String dataurl) {
        this.dataurl = dataurl;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getName());
		dest.writeString(getPackageName());
        dest.writeString(iconUrl);
        dest.writeString(dataurl);
        // Unboxes appDataSize, so it must be non-null here; fromJson defaults it to 0.
        dest.writeLong(appDataSize);
        dest.writeSerializable(appStatus);
        dest.writeParcelable(version,flags);
        dest.writeList(versions);
	}
	public Version getVersion() {
		return version;
	}


	public void setVersion(Version version) {
		this.version = version;
	}

    /**
     * Scans the version list only when it holds more than one entry, and considers only entries
     * whose match value is 0. The starting bar is the current version. A higher version number
     * wins, and an equal number with a later time also wins. For example, if the current version
     * converts to 100, an entry of 120 replaces it, and a later-timed 120 replaces that.
     */
    public Version getLastVersion(){
        Version newVer = null;
        // The current version must be non-null when the list has two or more entries, since its
        // name and time seed the comparison.
        if(versions != null && versions.size() > 1 ){
           long maxVer = Version.toVersionNumber(version.getVersionName());
           long maxTime = version.getTime();
           for (int i = 0; i < versions.size(); i++) {
               Version tmp = versions.get(i);
               long tmpVer = Version.toVersionNumber(tmp.getVersionName());
               if(tmp.getMatch() == 0){
                   if(maxVer < tmpVer){
                       newVer = tmp;
                       maxTime = tmp.getTime();
                       maxVer = tmpVer;
                   }else if(maxVer == tmpVer){
                       if(maxTime < tmp.getTime()){
                           maxTime = tmp.getTime();
                           newVer = tmp;
                           maxVer = tmpVer;
                       }
                   }
               }


           }
       }
        // Falls back to the current version when no listed entry beats it; fromJson leaves the
        // list null, so such objects always return the current version.
        return newVer == null ? version : newVer;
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
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	@Override
	public long getSize(){
		  // Size is the current version's size, or 0 when there is no version.
		  return version != null ? version.getSize():0;
	}

	/**
	 * Only logs a warning; no icon is loaded.
	 */
	@Deprecated
	public void loadIcon(ImageView image,Context context){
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

    public String getChecksum(){
        return version != null ? version.getMd5(): "";
    }

    public List<Version> getVersions() {
        return versions;
    }

    private String packageName;
	private String iconUrl;
	private Version version;
	
	private List<Version> versions;

	/**
	 * Writes the same four fields the checksum request expects. On JSONException the trace is
	 * printed and a partly filled object is returned.
	 */
	@Override
	public JSONObject asJson() {
		JSONObject bean = new JSONObject();
		try {
			bean.put("package_name", this.getPackageName());
			bean.put("version_code", this.getVersionCode());
			bean.put("version_name", this.getVersionName());
			bean.put("checksum", this.getChecksum());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bean;
	}
	
	/**
	 * Missing string keys fall back to "" and a missing data size to 0 via the default argument.
	 * The Version is parsed from the same object, and the version list stays null.
	 */
	public static CloudAppInfo fromJson(JSONObject json) throws JSONException {
		CloudAppInfo app = new CloudAppInfo();
		app.packageName = HttpResult.getString(json, "pn", "");
		app.iconUrl = HttpResult.getString(json, "icon", "");
		app.appname = HttpResult.getString(json, "an", "");
		app.version = Version.fromJson(json);
		app.dataurl = HttpResult.getString(json,"dataurl","");
		app.appDataSize = HttpResult.getLong(json, "datasize", 0L);
		return app;
	}
	
	/**
	 * Returns null if getting the signing public key or hashing it throws.
	 */
	public String getPKMD5(Context context) {
		String result = null;
		try {
			String pk = SignatureUtil.getAPKPublicKey(context, this.getPackageName());
			result = parseToMD5(pk);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns "" when no MD5 digest is available, otherwise the digest as base16 text.
	 */
	private String parseToMD5(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// getBytes uses the platform default charset, so the hash depends on it for non-ASCII
		// input.
		messageDigest.update(str.getBytes());
		return ByteArrayUtil.base16(messageDigest.digest());
	}

	@Override
	public String toString() {
		return "CloudAppInfo [versions=" + versions
				+ ", version=" + version + ", packageName=" + packageName
				+ ", iconUrl=" + iconUrl + ", appname=" + appname + ", icon="
				+ icon + ", dataurl=" + dataurl + "]";
	}

    
}
