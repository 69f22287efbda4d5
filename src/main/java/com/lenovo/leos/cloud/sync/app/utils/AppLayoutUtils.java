/*
 * Puts a ListItem into one of the list's display states by setting its UI mode, operation status,
 * selectability and, for checkbox states, its selection. Each setter is independent and overwrites
 * whatever state the item had, so the last call decides how the row is drawn.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;

public class AppLayoutUtils {
    
    public static final int MODE_VERSION_STATE = 0; //最新标记(与安装状态一样)
    public static final int MODE_VERSION_CHECKBOX = 1; //复选
    public static final int MODE_VERSION_BUTTON = 2; //按钮
    public static final int MODE_VERSION_ONLY = 3; //已安装最新标记
    public static final int MODE_BACKUP = 4; //备份
    public static final int MODE_PROGRESS_STATE = 10; //进度
    
    /**
     * 已备份
     */
    public static void setBackuped(ListItem data) {
        data.setUiMode(MODE_VERSION_STATE);
        data.setOperateStatus(OperateStatus.DONE);
        data.setSelectable(false);
    }
    
    /**
     * Records progress out of max on the item before switching it to the progress mode, e.g.
     * progress 40 with max 100.
     */
    public static void setProgressing(ListItem data, OperateStatus os, int progress, int max) {
        data.progress = progress;
        data.max = max;
        setProgressing(data, os);
    }
    
    /**
     * 正在备份
     */
    public static void setProgressing(ListItem data, OperateStatus os) {
        data.setUiMode(MODE_PROGRESS_STATE);
        data.setOperateStatus(os);
        data.setSelectable(false);
    }
    
    /**
     * 备份失败
     */
    public static void setBackupError(ListItem data) {
        // Resets the progress pair to 0 of 100 so a failed item carries no leftover progress.
        data.setUiMode(MODE_VERSION_STATE);
        data.max = 100;
        data.progress = 0;
        data.setOperateStatus(OperateStatus.ERROR);
        data.setSelectable(false);
    }
    
    /**
     * 未备份
     */
    public static void setUnbackup(ListItem data) {
        // Checkbox rows stay selectable and start checked.
        data.setUiMode(MODE_VERSION_CHECKBOX);
        data.setOperateStatus(OperateStatus.WATTING);
        data.setSelectable(true);
        data.setSelected(true);
    }
    
    /**
     * 未恢复
     */
    public static void setUnregain(ListItem data) {
        // Same as setUnbackup, but also resets progress to 0 of 100.
        data.setUiMode(MODE_VERSION_CHECKBOX);
        data.setOperateStatus(OperateStatus.WATTING);
        data.max = 100;
        data.progress = 0;
        data.setSelectable(true);
        data.setSelected(true);
    }
    
    /**
     * 未安装
     */
    public static void setNoinstall(ListItem data) {
        // Not-installed items use the button mode and cannot be selected.
        data.setUiMode(MODE_VERSION_BUTTON);
        data.setOperateStatus(OperateStatus.DONE);
        data.setSelectable(false);
    }
    
    /**
     * 安装完成
     */
    public static void setInstalled(ListItem data) {
        // Installed, installing and failed installs share the state mode and differ only in their
        // status.
        data.setUiMode(MODE_VERSION_STATE);
        data.setOperateStatus(OperateStatus.INSTALLED);
        data.setSelectable(false);
    }
    
    /**
     * 正在安装
     */
    public static void setInstalling(ListItem data) {
        data.setUiMode(MODE_VERSION_STATE);
        data.setOperateStatus(OperateStatus.INSTALLING);
        data.setSelectable(false);
    }
    
    /**
     * 安装失败
     */
    public static void setInstallFail(ListItem data) {
        data.setUiMode(MODE_VERSION_STATE);
        data.setOperateStatus(OperateStatus.ERROR);
        data.setSelectable(false);
    }
    
    /**
     * 恢复应用及数据(没有下载)
     */
    public static void setRestoreAppAndData(ListItem data) {
        // Differs from setUnregain in leaving the item unchecked and keeping its progress values.
        data.setUiMode(MODE_VERSION_CHECKBOX);
        data.setOperateStatus(OperateStatus.WATTING);
        data.setSelectable(true);
        data.setSelected(false);
    }

}
