/*
 * Base class for app-list screens. It keeps the current group id and the Group list type, and
 * turns progress bundles into item events. onProgress reads item_status and item_id and calls the
 * subclass's onItemStarted or onItemEnded; onFinish calls setReturnNormalState. Group is an
 * ArrayList that flags itself as changed on each add, remove and clear. It also sorts itself with
 * its own compare, whose last rule depends on the group id. Subclasses own the actual groups and
 * decide how each event changes them.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AppContext implements ProgressListener, Cloneable {

    private static final String TAG = "AppContext";

    /**
     * Serves as its own comparator: higher uiMode first, then higher operate-status value, then
     * for two DONE items the newer download file, then a rule chosen by groupId.
     */
    public static class Group extends ArrayList<ListItem> implements Comparator<ListItem> {
        private static final long serialVersionUID = 9018681343729870903L;
        public int groupId;
        private int initMode;
        /**
         * Set by the add, addAll, remove and clear overrides below; only reset() clears it.
         */
        private boolean changed = false;

        public Group(int groupId, int initMode) {
            this.groupId = groupId;
            this.initMode = initMode;
        }

        public Group(int groupId, List<ListItem> list) {
            super(list);
            this.groupId = groupId;
        }

        public boolean isChanged() {
            return changed;
        }

        public void reset() {
            changed = false;
        }

        /**
         * Same first-match, null-if-absent search as the static findItem, run on this group.
         */
        public ListItem getItem(String packageName) {
            ListItem item = null;
            Iterator<ListItem> iterator = iterator();
            while (iterator.hasNext()) {
                ListItem bis = iterator.next();
                if (TextUtils.equals(bis.getPackageName(), packageName)) {
                    item = bis;
                    break;
                }
            }
            return item;
        }

        @Override
        public Group clone() {
            super.clone();
            // Built with addAll, so the copy always reports isChanged true; it holds the same item
            // objects and comes back sorted.
            Group newGroup = new Group(groupId, initMode);
            newGroup.addAll(this);
            newGroup.sort();
            return newGroup;
        }

        public void sort() {
            Collections.sort(this, this);
        }

        public int compare(ListItem item1, ListItem item2) {
            // A null item compares equal to anything, so it keeps no fixed place after sorting.
            if (item1 == null || item2 == null) {
                return 0;
            }
            // 根据UI mode
            if (item1.uiMode() != item2.uiMode()) {
                Integer mode1 = item1.uiMode();
                Integer mode2 = item2.uiMode();
                // Reversed comparison: an item with uiMode 2 sorts before one with uiMode 1.
                return mode2.compareTo(mode1);
            }
               //根据OperateStatus
            if (item1.getOperateStatus() != item2.getOperateStatus()) {
                // The larger operate-status value sorts first.
                return item1.getOperateStatus().value > item2.getOperateStatus().value ? -1 : 1;
            }
            //根据子文件的改变时间
            if(item1.getOperateStatus()==item2.getOperateStatus() && item1.getOperateStatus()== OperateStatus.DONE){
                File f1 = Devices.getDownloadFile(item1.getPackageName());
                File f2 = Devices.getDownloadFile(item2.getPackageName());
                if(f1!=null && f2!=null){
                    Long l1 = f2.lastModified();
                    Long l2 = f1.lastModified();
                    return l1.compareTo(l2);
                }
            }
            
            // Ids 1, 2 and 3 are the values AppBackupContext uses for unbackup, backuped and
            // data-backup groups.
            switch (groupId) {
            // 按照文件的 修改时间排序
            case 1:
                // Group 1 requires LocalAppInfo items; with both files present the newer one sorts
                // first, otherwise the pair is equal.
                LocalAppInfo la1 = (LocalAppInfo) item1;
                LocalAppInfo la2 = (LocalAppInfo) item2;
                File downFile1 = la1.asFile();
                File downFile2 = la2.asFile();
                if (downFile1 != null && downFile2 != null) {
                    Long date1 = downFile2.lastModified();
                    Long date2 = downFile1.lastModified();
                    Log.i(TAG, "app name = "+la1.getName()+" lastModified = "+new Date(date2));
                    return date1.compareTo(date2);
                }
                break;
                
            case 2:
            case 3:
                // 按照数据的备份时间排序
                la1 = (LocalAppInfo) item1;
                la2 = (LocalAppInfo) item2;
                // An item with a data backup time sorts after one without; if both or neither have
                // one, they compare equal.
                if (la1.getDataBackupTime() != null && la2.getDataBackupTime() != null) {
                    // both have a backup time: treated as equal
                } else if (la1.getDataBackupTime() != null) {
                    return 1;
                } else if (la2.getDataBackupTime() != null) {
                    return -1;
                }
                break;

            default:
                // Any other group id orders by name, and a missing name leaves the pair equal.
                String name1 = item1.getName();
                String name2 = item2.getName();
                if (name1 != null && name2 != null) {
                    return name1.compareTo(name2);
                }
                break;
            }
            return 0;
        }

        @Override
        public void add(int location, ListItem object) {
            changed = true;
            super.add(location, object);
        }

        @Override
        public boolean add(ListItem object) {
            changed = true;
            return super.add(object);
        }

        @Override
        public boolean addAll(Collection<? extends ListItem> collection) {
            changed = true;
            return super.addAll(collection);
        }

        @Override
        public ListItem remove(int location) {
            changed = true;
            return super.remove(location);
        }

        @Override
        public boolean remove(Object object) {
            changed = true;
            return super.remove(object);
        }

        @Override
        public void clear() {
            changed = true;
            super.clear();
        }
    }

    /**
     * Written by setCurrentGroup; AppBackupContext reads it to pick the live group for item
     * events.
     */
    protected int currentGroup;

    /**
     * 根据包名,找到的listitem
     * 
     * @param group
     * @param pn
     * @return
     */
    public static ListItem findItem(Group group, String pn) {
        // First package-name match wins; returns null when no item matches.
        ListItem item = null;
        Iterator<ListItem> iterator = group.iterator();
        while (iterator.hasNext()) {
            ListItem dataItem = iterator.next();
            if (TextUtils.equals(dataItem.getPackageName(), pn)) {
                item = dataItem;
                break;
            }
        }
        return item;
    }

    // 根据包名,找到的listitem
    public abstract ListItem getItem(String pn);

    public abstract boolean isGroupChanged(int group);

    public abstract void resetChangeState(int group);

    public abstract int[] groupSize();

    public void setCurrentGroup(int groupId) {
        currentGroup = groupId;
    }

    public int getCurrentGroup() {
        return currentGroup;
    }

    public abstract Group getGroupById(int userMode);

    /**
     * 刷新 listitem 正在操作状态
     */
    @Override
    public void onProgress(int operate, int[] progressFactor, Bundle data) {
        // A null bundle is ignored; a bundle whose item_status is neither start nor end does
        // nothing, and a missing item_result counts as success.
        if (data != null) {
            String itemStatus = data.getString("item_status");
            String pn = data.getString("item_id");
            if ("start".equals(itemStatus)) {
                onItemStarted(pn);
            }
            if ("end".equals(itemStatus)) {
                boolean result = data.getBoolean("item_result", true);
                this.onItemEnded(pn, result);
            }
        }
    }

    public abstract void onItemStarted(String pn);

    public abstract void onItemEnded(String pn, boolean result);

    public abstract void setReturnNormalState();

    @Override
    public void onFinish(Bundle data) {
        // The normal state is restored only when the finish bundle is non-null.
        if (data != null) {
            this.setReturnNormalState();
        }
    }

    @Override
    public void onTransferProgress(int operate, int[] progressFactor, Bundle data) {
    }

}
