/*
 * Keeps the lists that the app-restore screen shows and moves each restore item between them as
 * downloads and installs progress. updateRecoveryCheck fills the full list apps and sorts every
 * entry into the updatable, not-installed, installed or incompatible group through RegainGroup.
 * updateDataRecoveryCheck fills the separate app-plus-data group. The mark*, move* and onItem*
 * methods then look items up by package name, change their layout through AppLayoutUtils and
 * sometimes move them to another group. Methods that act on the current group pick it from the
 * inherited currentGroup and fall back to the updatable group.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.RegainGroup;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用恢复上下文
 */
public final class AppRegainContext extends AppContext {

    // === group id ===
    /** 可升级应用恢复组 **/
    public static final int GROUP_UPDATEABLE = 4;
    /** 未安装应用恢复组 **/
    public static final int GROUP_NOT_INSTALL = 5;
    /** 数据与游戏应用恢复 **/
    public static final int GROUP_DATA_APP = 6;
    /** 全部待恢复的应用 **/
    private List<ListItem> apps = Collections.synchronizedList(new ArrayList<ListItem>());

    // === group is install ==
    /** 未安装的list **/
    private Group noinstall = new Group(GROUP_NOT_INSTALL, 2);
    /** 可升级的list **/
    private Group updatable = new Group(GROUP_UPDATEABLE, 1);
    /** [new]可恢复的应用程序+数据 **/
    private Group dataAndApp = new Group(GROUP_DATA_APP, 1);

    /**
     * Installed and incompatible items are kept here, but getGroupById, isGroupChanged and
     * resetChangeState never reach these two groups.
     */
    private Group installed = new Group(R.string.app_is_installed, 0);
    private Group uncompatibilities = new Group(R.string.app_not_compatible, 0);

    private AppRegainContext() {
    }

    /**
     * Returns a fresh instance on every call, so callers that need shared state must keep the
     * returned object.
     */
    public static AppRegainContext getInstance() {
        return new AppRegainContext();
    }

    /**
     * Looks in the not-installed group first, then the updatable one. The item only gets the
     * not-installed layout and stays in the group it was found in. An unknown package leaves
     * everything unchanged.
     */
    public AppRegainContext markAppDownloaded(String pk) {
        ListItem item = noinstall.getItem(pk);
        if (item == null) {
            item = updatable.getItem(pk);
            if (item == null) {
                return this;
            }
        }
        AppLayoutUtils.setNoinstall(item);

        return this;
    }

    /**
     * 选中的APK集合
     */
    public void updateDataRecoveryCheck(Context context, List<AppInfo> dataBaklist) {
        // Ids count only the kept items: for [A, this app, B], A gets id 1 and B gets id 2.
        int i = 1;
        dataAndApp.clear();
        for (AppInfo app : dataBaklist) {

            // Each entry must be a ListItem at runtime, or the cast throws ClassCastException.
            ListItem li = (ListItem) app;
            /** 数据恢复要排除去数据备份本身 */
            if (!app.getPackageName().equals(context.getPackageName())) {
                li.id = i++;
                li.restore();
                AppLayoutUtils.setRestoreAppAndData(li);
                dataAndApp.add(li);
            }
        }
    }

    /**
     * 选中的APK集合
     */
    public void updateRecoveryCheck(Context context, List<AppInfo> baklist, boolean updateAll) {

        int i = 1;
        // Rebuilds the full list from scratch and numbers items 1, 2, 3 in list order before
        // regrouping. The app-plus-data group is not touched here.
        apps.clear();
        for (AppInfo app : baklist) {
            ListItem li = (ListItem) app;
            li.id = i++;
            li.restore();
            apps.add(li);

        }
        updateGroupList(context, updateAll);
    }

    public void updateRecoveryCheck(Context context, List<AppInfo> baklist) {
        updateRecoveryCheck(context, baklist, false);
    }

    /**
     * 可升级,未安装,数据与应用 各组的大小
     */
    public int[] groupSize() {
        // The order differs from the group ids: index 0 is the updatable group (id 4), index 1 the
        // not-installed group (id 5) and index 2 the app-plus-data group (id 6).
        return new int[] {
            updatable.size(), noinstall.size(), dataAndApp.size()
        };
    }

    /**
     * @see com.lenovo.leos.cloud.sync.app.biz.AppContext#isGroupChanged(int)
     */
    @Override
    public boolean isGroupChanged(int mGroupId) {
        // Ids other than the three public group ids report false.
        boolean isChanged = false;
        switch (mGroupId) {
            case AppRegainContext.GROUP_NOT_INSTALL:
                isChanged = noinstall.isChanged();
                break;
            case AppRegainContext.GROUP_UPDATEABLE:
                isChanged = updatable.isChanged();
                break;
            case AppRegainContext.GROUP_DATA_APP:
                isChanged = dataAndApp.isChanged();
                break;
        }
        return isChanged;
    }

    /**
     * @see com.lenovo.leos.cloud.sync.app.biz.AppContext#resetChangeState(int)
     */
    @Override
    public void resetChangeState(int mGroupId) {
        // Other ids are ignored.
        switch (mGroupId) {
            case AppRegainContext.GROUP_NOT_INSTALL:
                noinstall.reset();
                break;
            case AppRegainContext.GROUP_UPDATEABLE:
                updatable.reset();
                break;
            case AppRegainContext.GROUP_DATA_APP:
                dataAndApp.reset();
                break;
        }

    }

    public void setUnregainListItemMode(int mode) {
        // Puts every item of the current group back into the unregain layout.
        for (ListItem listItem : getCurrentGroupList()) {
            AppLayoutUtils.setUnregain(listItem);
        }

    }

    /**
     * Called after apps is refilled. Clearing the four groups first keeps items from an earlier
     * list out of them.
     */
    private void updateGroupList(Context context, boolean updateAll) {
        updatable.clear();
        noinstall.clear();
        installed.clear();
        /** 这里需要将app的信息定位到可升级,未安装,已安装和不兼容四个group */
        uncompatibilities.clear();
        RegainGroup g = new RegainGroup(context);
        for (ListItem app : apps) {
            // With updateAll, every app lands in the updatable group without asking RegainGroup. A
            // group value outside the four cases leaves the app in no group.
            int group = updateAll ? RegainGroup.GROUP_UPDATABLE : g.determineGroup(app);
            switch (group) {
                case RegainGroup.GROUP_UPDATABLE:
                    updatable.add(app);
                    break;
                case RegainGroup.GROUP_NOINSTALL:
                    noinstall.add(app);
                    break;
                case RegainGroup.GROUP_INSTALLED:
                    installed.add(app);
                    break;
                case RegainGroup.GROUP_OTHER:
                    uncompatibilities.add(app);
                    break;
            }
        }
        // Layouts are applied after sorting, so each item's look matches the group it ended up in.
        // The app-plus-data group is re-styled too, although it is not rebuilt here.
        setGroupItemStatus();
        // In update-all mode every item starts unselected.
        if (updateAll) {
            for (ListItem app : apps) {
                app.setSelected(false);
            }
        }
    }

    /**
     * <p>
     * 返回指定ID的Group 或者null
     * <p>
     * 返回的Group是指定id的Group的一个copy, 而不是原 Group的引用。
     * 
     * @see com.lenovo.leos.cloud.sync.app.biz.AppContext#getGroupById(int)
     */
    @Override
    public Group getGroupById(int id) {
        // Unknown ids, including those of the installed and incompatible groups, return null.
        Group g = null;
        switch (id) {
            case AppRegainContext.GROUP_NOT_INSTALL:
                g = noinstall.clone();
                break;
            case AppRegainContext.GROUP_UPDATEABLE:
                g = updatable.clone();
                break;
            case AppRegainContext.GROUP_DATA_APP:
                g = dataAndApp.clone();
                break;
        }
        return g;
    }

    private void setGroupItemStatus() {
        for (ListItem listItem : updatable) {
            AppLayoutUtils.setUnregain(listItem);
        }
        for (ListItem listItem : noinstall) {
            AppLayoutUtils.setNoinstall(listItem);
        }
        for (ListItem listItem : installed) {
            AppLayoutUtils.setInstalled(listItem);
        }
        for (ListItem listItem : dataAndApp) {
            AppLayoutUtils.setRestoreAppAndData(listItem);
        }
    }

    /**
     * 将成功安装的应用的状态置为已安装
     * 
     * @param pk
     *            要安装的应用id
     */
    public AppRegainContext markAppInstalled(String pk) {
        // The not-installed group wins when a package is in both. The item then joins the
        // installed group with the installed layout. An unknown package returns without change.
        ListItem item = noinstall.getItem(pk);
        if (item != null) {
            noinstall.remove(item);
        } else {
            item = updatable.getItem(pk);
            if (item == null) {
                return this;
            }
            updatable.remove(item);
        }
        AppLayoutUtils.setInstalled(item);
        installed.add(item);
        return this;
    }

    public AppRegainContext markAppInstallFail(String pk) {
        // Only the layout changes; the failed item stays in its group.
        ListItem item = noinstall.getItem(pk);
        if (item == null) {
            item = updatable.getItem(pk);
            if (item == null) {
                return this;
            }
        }
        AppLayoutUtils.setInstallFail(item);
        return this;
    }

    /**
     * 将成功下载但未安装的应用的状态置为未安装
     * 
     * @param pk
     *            要未安装的应用id
     */
    public AppRegainContext markAppNoinstall(String pk) {
        ListItem item = noinstall.getItem(pk);
        if (item == null) {
            item = updatable.getItem(pk);
            if (item == null) {
                return this;
            }
        }
        AppLayoutUtils.setNoinstall(item);
        return this;
    }

    @Override
    public void onItemStarted(String pk) {
        // Only the current group is searched, so a package from another group is ignored.
        ListItem item = findItem(getCurrentGroupList(), pk);
        if (item != null) {
            AppLayoutUtils.setProgressing(item, OperateStatus.DOING);
        }
    }

    @Override
    public void onItemEnded(String pk, boolean done) {
        if (done) {
            ListItem item = findItem(getCurrentGroupList(), pk);
            if (item != null) {
                // The status set while the item was processed decides where it goes. INSTALLED
                // moves it out of the updatable and not-installed groups into installed. Any other
                // status moves it only if it is in the updatable group.
                OperateStatus s = item.getOperateStatus();
                if (s == OperateStatus.INSTALLED) {
                    moveToInstalled(pk);
                } else {
                    moveToNotInstall(pk);
                }
            }
        } else {
            // A failed item keeps its group and shows the error layout.
            setAppRegainError(pk);
        }
    }

    public AppRegainContext notifyAdapterDataChanged(BaseAdapter adapter) {
        adapter.notifyDataSetChanged();
        return this;
    }

    public void moveToNotInstall(String pk) {
        ListItem item = updatable.getItem(pk);
        if (item != null) {
            /** 将更新完成安装失败的应用移动到未安装组 */
            updatable.remove(item);
            // Index 0 puts the moved item at the top of the not-installed list.
            noinstall.add(0, item);
            AppLayoutUtils.setNoinstall(item);
        }
    }

    public void moveToInstalled(String pk) {
        // Both groups are tried, so the package is moved from whichever group holds it.
        moveToInstalled(updatable, pk);
        moveToInstalled(noinstall, pk);
    }

    public void moveToInstalled(Group group, String pk) {
        ListItem item = group.getItem(pk);
        if (item != null) {
            group.remove(item);
            installed.add(item);
            AppLayoutUtils.setInstalled(item);
        }
    }

    public void setAppRegainError(String pk) {
        ListItem item = getCurrentGroupList().getItem(pk);
        if (item != null) {
            AppLayoutUtils.setBackupError(item);
        }
    }

    @Override
    public void setReturnNormalState() {
        for (ListItem item : getCurrentGroupList()) {
            AppLayoutUtils.setUnregain(item);
        }
    }

    public void intoRegaining(List<ListItem> restoreList) {
        for (ListItem item : getCurrentGroupList()) {
            // contains relies on the items' equals. Listed items show a waiting progress state.
            // The rest show only their version and cannot be selected while the restore runs.
            if (restoreList.contains(item)) {
                AppLayoutUtils.setProgressing(item, OperateStatus.WATTING);
            } else {
                item.setUiMode(AppLayoutUtils.MODE_VERSION_ONLY);
                item.setOperateStatus(OperateStatus.WATTING);
                item.setSelectable(false);
            }
        }
    }

    private Group getCurrentGroupList() {
        Group g;
        // currentGroup is inherited. Any value other than the three group ids falls back to the
        // updatable group.
        switch (currentGroup) {
            case GROUP_UPDATEABLE:
                g = updatable;
                break;
            case GROUP_NOT_INSTALL:
                g = noinstall;
                break;
            case GROUP_DATA_APP:
                g = dataAndApp;
                break;
            default:
                g = updatable;
        }
        return g;
    }

    /**
     * @see com.lenovo.leos.cloud.sync.app.biz.AppContext#getItem(java.lang.String)
     */
    @Override
    public ListItem getItem(String pk) {
        ListItem item = null;
        // Searches the full list filled by updateRecoveryCheck, so it finds items in any of the
        // four groups but not items that are only in the app-plus-data group. The first match
        // wins, and TextUtils.equals treats two nulls as equal.
        for (ListItem app : apps) {
            if (TextUtils.equals(app.getPackageName(), pk)) {
                item = app;
                break;
            }
        }
        return item;
    }

    public void moveToUpdatable() {
        // Merges all not-installed items into the updatable group, empties the not-installed group
        // and re-sorts the result.
        updatable.addAll(noinstall);
        noinstall.clear();
        updatable.sort();
    }
}
