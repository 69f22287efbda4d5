/*
 * Singleton that holds the app-backup screen state. updateBackupCheckup turns server backup-status
 * results into three groups: unbackup, backuped, and allApp for data backup. Progress bundles
 * reaching the inherited onProgress then move or restyle items in those live groups. getGroupById
 * hands out sorted copies for display, so updateBackupCheckup must run before any group is read.
 * currentGroup, set through AppContext, decides which live group the start, error and
 * special-state calls act on.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AppBackupContext extends AppContext {

    public static final int GROUP_UNBACKUP = 1;
    public static final int GROUP_BACKUPED = 2;
    public static final int GROUP_DATA_BACKUP = 3;

    /**
     * Created lazily under the class lock in getInstance, so every caller shares one instance and
     * one set of groups.
     */
    private static AppBackupContext self;
    /**
     * Same LocalAppInfo objects that go into unbackup or backuped, in result order; getItem
     * searches only this list.
     */
    private List<ListItem> apps = new ArrayList<ListItem>();
    private Group unbackup = new Group(GROUP_UNBACKUP, 1);
    private Group backuped = new Group(GROUP_BACKUPED, 0);
    /**
     * Filled with new LocalAppInfo objects built from each app, not the objects held in apps,
     * unbackup or backuped.
     */
    private Group allApp = new Group(GROUP_DATA_BACKUP, 1);
    // 剩余空间
    private Long availableSpace;
    //数据备份时应用的数据大小
    protected Map<String, Long> dataSizeMap;

    private AppBackupContext() {
    }

    public static AppBackupContext getInstance() {
        synchronized (AppBackupContext.class) {
            if (self == null) {
                self = new AppBackupContext();
            }
        }
        return self;
    }

    @Override
    public ListItem getItem(String pn) {
        // Linear scan that returns the first package-name match, or null when the package is
        // absent.
        ListItem found = null;
        for (ListItem app : apps) {
            if (TextUtils.equals(app.getPackageName(), pn)) {
                found = app;
                break;
            }
        }
        return found;
    }

    public void updateBackupCheckup(Context context, List<BackupStatus> results) {

        // Clearing the groups sets their changed flag, so isGroupChanged reports true after every
        // refresh.
        apps.clear();
        unbackup.clear();
        backuped.clear();
        allApp.clear();

        // The index is raised before the skip checks, so an id keeps its position in results; if
        // the second entry is skipped, the third still gets id 3.
        int index = 0;
        for (BackupStatus statu : results) {
            index++;
            String pn = statu.getPackageName();
            LocalAppInfo app = Devices.tryToLoad(context, pn);
            // Skips packages that cannot be loaded on the device, and this application's own
            // package.
            if (app == null || app.getPackageName().equals(context.getPackageName())) {
                continue;
            }

            Status status = statu.getStatus();
            app.setStatus(status);
            app.setDataBackupTime(statu.getDataTime());
            app.restore();
            app.id = index;
            allApp.add(new LocalAppInfo(app));
            // NOT_EXISTS and EXISTS go to unbackup and BACKUPED to backuped; any other status
            // lands only in apps and allApp.
            if (Status.NOT_EXISTS == status || Status.EXISTS == status) {
                AppLayoutUtils.setUnbackup(app);
                unbackup.add(app);
            } else if (status == Status.BACKUPED) {
                AppLayoutUtils.setBackuped(app);
                backuped.add(app);
            }
            apps.add(app);
        }

        // Every allApp item is styled as unbackup and unselected whatever its status; a package
        // missing from dataSizeMap gets a null data size.
        for (ListItem _app : allApp) {
            LocalAppInfo app = (LocalAppInfo) _app;
            // 设置数据备份大小
            if (dataSizeMap != null) {
                Long dataSize = dataSizeMap.get(app.getPackageName());
                app.setAppDataSize(dataSize);
            }
            AppLayoutUtils.setUnbackup(_app);
            _app.setSelected(false);
        }
        if (allApp.size() < 80) {
            allApp.size();
        }
        allApp.sort();

    }

    @Override
    public boolean isGroupChanged(int groupId) {
        boolean changed = false;
        // An unknown group id reports false rather than failing.
        switch (groupId) {
        case GROUP_UNBACKUP:
            changed = unbackup.isChanged();
            break;
        case GROUP_BACKUPED:
            changed = backuped.isChanged();
            break;
        case GROUP_DATA_BACKUP:
            changed = allApp.isChanged();
            break;
        }
        return changed;
    }

    @Override
    public void resetChangeState(int groupId) {
        switch (groupId) {
        case GROUP_UNBACKUP:
            unbackup.reset();
            break;
        case GROUP_BACKUPED:
            backuped.reset();
            break;
        case GROUP_DATA_BACKUP:
            allApp.reset();
            break;
        }
    }

    @Override
    public int[] groupSize() {
        // Only two counts are returned, unbackup first and allApp second; the backuped count is
        // not included.
        int[] size = { unbackup.size(), allApp.size() };
        return size;
    }

    @Override
    public Group getGroupById(int groupId) {
        Group g = null;
        // Returns a sorted copy of the group's list whose items are the same objects, so selection
        // made through an adapter reaches these items, while adding or removing on the copy does
        // not.
        if (unbackup.groupId == groupId) {
            g = unbackup.clone();
        } else if (backuped.groupId == groupId) {
            g = backuped.clone();
        } else if (allApp.groupId == groupId) {
            g = allApp.clone();
        }
        return g;
    }

    private Group getCurrentGroupList() {
        Group group;
        // GROUP_BACKUPED and any unknown id fall back to unbackup.
        switch (currentGroup) {
        case GROUP_UNBACKUP:
            group = unbackup;
            break;
        case GROUP_DATA_BACKUP:
            group = allApp;
            break;
        default:
            group = unbackup;
            break;
        }
        return group;
    }

    public void onItemStarted(String pn) {
        // Only the current group is searched, so an item in another group keeps its state.
        Group group = getCurrentGroupList();
        ListItem item = findItem(group, pn);
        if (item != null) {
            AppLayoutUtils.setProgressing(item, OperateStatus.DOING);
        }
    }

    /**
     * 设置具体 app 上传完成后的状态
     */
    @Override
    public void onItemEnded(String pn, boolean result) {
        // result comes from the item_result key in AppContext.onProgress, which defaults to true
        // when the key is missing.
        if (result) {
            moveToBackupGroup(pn);
        } else {
            setAppBackupError(pn);
        }

    }

    public Group[] moveToBackupGroup(String pn) {
        Group[] groups = null;
        // Always works on unbackup, whatever the current group; returns null when pn is not there,
        // for example when it was already moved, and otherwise the two groups that changed.
        ListItem backupedItem = unbackup.getItem(pn);
        if (backupedItem != null) {
            unbackup.remove(backupedItem);
            // Inserted at index 0, so the most recently finished app heads the backuped list until
            // the next sort.
            backuped.add(0, backupedItem);
            AppLayoutUtils.setBackuped(backupedItem);
            groups = new Group[] { unbackup, backuped };
        }
        return groups;
    }

    public void setSpecialState(List<ListItem> apps) {
        Group group = getCurrentGroupList();
        for (ListItem item : group) {
            // Membership uses List.contains, i.e. equals; listed items get a waiting progress
            // state, and the rest become version-only, waiting and unselectable.
            if (apps.contains(item)) {
                AppLayoutUtils.setProgressing(item, OperateStatus.WATTING);
            } else {
                item.setUiMode(AppLayoutUtils.MODE_VERSION_ONLY);
                item.setOperateStatus(OperateStatus.WATTING);
                item.setSelectable(false);
            }
        }
    }

    public void setReturnNormalState() {
        // Only the unbackup group is restored; when allApp is current, its items keep the state
        // set by setSpecialState.
        if (currentGroup == GROUP_UNBACKUP) {
            Group group = getCurrentGroupList();
            for (ListItem item : group) {
                AppLayoutUtils.setUnbackup(item);
            }
        }
    }

    public void setAppBackupError(String pn) {
        Group group = getCurrentGroupList();
        ListItem item = group.getItem(pn);
        if (item != null) {
            AppLayoutUtils.setBackupError(item);
        }
    }

    public Map<String, Long> getDataSizeMap() {
        return dataSizeMap;
    }

    public void setDataSizeMap(Map<String, Long> dataSizeMap) {
        this.dataSizeMap = dataSizeMap;
    }

    public Long getAvailableSpace() {
        // A null space value reads as 0.
        return availableSpace == null ? 0 : availableSpace;
    }

    public void setAvailableSpace(Long availableSpace) {
        this.availableSpace = availableSpace;
    }

}
