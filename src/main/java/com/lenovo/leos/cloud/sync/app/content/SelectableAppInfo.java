/*
 * Adds to a list item the state shared by CloudAppInfo and LocalAppInfo: list index, a size in MB,
 * a cached short version label and a backup time reformatted for display. Subclasses supply
 * getSize and getVersionName, which these helpers read.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public abstract class SelectableAppInfo extends ListItem {

    public static final String TAG = "SelectableAppInfo";
    private static final long serialVersionUID = 6019877837450195897L;

    public double getMBSize() {
        return Devices.getMBSize(getSize());
    }

    private int index;

    @Override
    public void setIndex(int mIndex) {
        this.index = mIndex;
    }

    @Override
    public int getIndex() {
        return index;
    }
    
    /**
     * Also clears versionAndSize so it is built again afterwards.
     */
    @Override
    public void restore() {
        super.restore();
        versionAndSize = null;
    }

    public String versionAndSize;
    protected String dataBackupTime;
    
    /**
     * 获取数据备份时间.
     * @return 当前数据备份时间
     */
    public String getDataBackupTime() {
        return dataBackupTime;
    }
    
    /**
     * 设置数据备份时间.
     * @param dataBackupTime 格式为"yyyy-MM-dd HH:mm:ss"的时间
     */
    public void setDataBackupTime(String dataBackupTime) {
        // Text in the documented pattern becomes year, month and day with the 年, 月 and 日 markers
        // and no time; null or unparsable text leaves the previous value unchanged.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日");
        /* 检测到dataBackupTime数据不正确时，就不做转换 */
        if (null != dataBackupTime) {
            try {
                this.dataBackupTime = outputFormat.format(inputFormat
                        .parse(dataBackupTime));
            } catch (ParseException e) {
                Log.d(TAG, e.getMessage());
            }
        }        
    }

    private String formatVersionName;

    public synchronized String getAppVersion() {
        String version = getVersionName();
        if (!TextUtils.isEmpty(version)) {
            if (this.formatVersionName == null) {
                // 版本号超过三段时只保留前三段
                String[] strings = version.split("\\.");
                if (strings.length >= 4) {
                    version = strings[0] + "." + strings[1] + "." + strings[2]
                            + "...";
                }
                this.formatVersionName = version;
            }
            version = this.formatVersionName;
        } else {
            version = "";
        }
        return version;
    }

    public String toString() {
        return "SelectableAppInfo [status=" + status
                + ", formatVersionName=" + formatVersionName
                + ", versionAndSize=" + versionAndSize + ", dataBackupTime="
                + dataBackupTime + ", index=" + index + "]";
    }
    
}
