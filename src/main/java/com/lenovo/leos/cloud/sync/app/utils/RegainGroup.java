/*
 * Sorts a cloud-backed app list item into one of the GROUP_ constants by comparing it with the
 * installed package returned by Devices.tryToLoad. determineGroup is the entry point. As a side
 * effect it overwrites the item's version, and sometimes its icon, so the item shows either the
 * cloud version to fetch or the version already installed. The package-private helpers compare
 * version codes and build a Version from local package data.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.util.Devices;

public class RegainGroup {
    private Context context;

    public RegainGroup(Context context) {
        this.context = context;
    }

    public static final int GROUP_UPDATABLE = 0;
    public static final int GROUP_NOINSTALL = 1;
    public static final int GROUP_INSTALLED = 2;
    public static final int GROUP_OTHER = 3;
    public static final int GROUP_DATA_APP = 4;

    /**
     * 根据本地安装情况和版本信息确定当前的listItem处于哪个分组之中：
     * 有可用的云备份版本时，可下载则归为未安装组，否则归为可升级组；
     * 已安装且无需升级则归为已安装组；
     * 其余根据版本匹配情况归为其他组或可升级组
     * 
     * @param listItem
     * @return
     */
    public int determineGroup(ListItem listItem) {
        // The cast requires every item passed here to be a CloudAppInfo; any other ListItem throws
        // ClassCastException.
        CloudAppInfo cloudItem = (CloudAppInfo) listItem;

        String packageName = listItem.getPackageName();
        LocalAppInfo localItem = Devices.tryToLoad(context, packageName);
        boolean installed = isInstall(listItem, localItem);

        Version newVersion = null;

        // An installed app with a higher cloud version code offers that version. Otherwise the
        // item takes on the local icon and a local Version with match 0.
        if (installed) {
            if (isUpdatable(cloudItem, localItem)) {
                newVersion = cloudItem.getVersion();
            } else {
                Version localVersion = getVersion(localItem);
                cloudItem.setIcon(localItem.getIcon());
                cloudItem.setVersion(localVersion);
            }
        } else {
            newVersion = cloudItem.getVersion();
        }
        boolean availableUpdate = false;
        boolean download = false;
        // Devices.isDownload then chooses between the no-install and updatable groups.
        if (newVersion != null) {
            download = Devices.isDownload(cloudItem, newVersion);
            cloudItem.setVersion(newVersion);
            availableUpdate = true;
        }

        // Example: local code 5, cloud code 7 gives GROUP_NOINSTALL if isDownload is true,
        // otherwise GROUP_UPDATABLE. Local 7, cloud 7 gives GROUP_INSTALLED.
        int actualGroup = -1;
        if (availableUpdate) {
            actualGroup = download ? GROUP_NOINSTALL : GROUP_UPDATABLE;
        } else {
            if (installed) {
                actualGroup = GROUP_INSTALLED;
            } else {
                Version version = cloudItem.getVersion();
                actualGroup = (version.getMatch() == 0 || version.getMatch() == 2) ? GROUP_UPDATABLE
                        : GROUP_OTHER;
            }
        }
        return actualGroup;
    }

    /**
     * 本地应用版本较低的情况下为升级版本
     * 
     * @param cloudItem
     * @param localItem
     * @return
     */
    boolean isUpdatable(CloudAppInfo cloudItem, LocalAppInfo localItem) {
        // No local package means nothing to upgrade.
        return localItem == null ? false : isNewVersion(cloudItem.getVersion(),
                localItem);
    }

    /**
     * Builds a Version from the installed package, using its checksum as the md5, its size, code
     * and name, with match set to 0.
     */
    Version getVersion(LocalAppInfo localItem) {
        Version version = new Version();
        version.setMd5(localItem.getChecksum());
        version.setSize(localItem.getSize());
        version.setVersionCode(localItem.getVersionCode());
        version.setVersionName(localItem.getVersionName());
        version.setMatch(0);
        return version;
    }

    boolean isSameSignature(CloudAppInfo cloudItem, LocalAppInfo localItem) {
        // Compares the local package's key digest with the digest the cloud item reports for this
        // context.
        return localItem.getPKMD5().equals(cloudItem.getPKMD5(context));
    }

    boolean isNewVersion(Version cloundVersion, LocalAppInfo localItem) {
        Integer localVersionCode = localItem.getVersionCode();
        Integer newVerionCode = cloundVersion.getVersionCode();
        // Newer only when the local code is strictly lower: 5 against 7 is true, and 7 against 7
        // is false.
        return localVersionCode.compareTo(newVerionCode) < 0;
    }

    boolean isInstall(ListItem listItem, LocalAppInfo localItem) {
        // Installed means tryToLoad found a local entry; listItem is not consulted.
        return localItem == null ? false : true;
    }
}
