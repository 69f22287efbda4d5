/*
 * Common contract for an app entry, whether from the cloud, installed locally or restored:
 * identity, version, size, checksum, icon loading, a list position and a JSON form.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

import org.json.JSONObject;

public interface AppInfo extends Serializable {
    int getIndex();
    
    void setIndex(int mIndex);
    
    String getName();
    
    String getPackageName();
    
    long getSize();
    
    void loadIcon(ImageView imageview, Context context);
    
    int getVersionCode();
    
    String getVersionName();
    
    String getChecksum();
    
    JSONObject asJson();
}
