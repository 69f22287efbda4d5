/*
 * Backs an expandable list that lets the user pick what to back up to the SD card: three flag-only
 * data groups (contacts, SMS, call log) at positions 0 to 2 and an app group at position 3 whose
 * children are a select-all row followed by one row per app. Each data group's choice is a flag in
 * hasCheckeds, and each app's choice is the selected state held on its LocalAppInfo. Before an app
 * is selected, its size in MB is added to selectedAppSize and checked against sdcardAvailable, and
 * a toast warns when the card would fill. updateSDAvailable must run before any selection, as the
 * constructor does, so that the size check compares against a fresh free-space figure. The class
 * is abstract and never defines getGroupCount, so a concrete subclass must supply it.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SDcardAppExpandableAdatper extends BaseExpandableListAdapter {

    protected LayoutInflater mInflater;
    /**
     * Shared with the click listeners, which change each entry's selected state in place.
     */
    protected List<LocalAppInfo> appList;
    protected Context mContext;
    /**
     * Running total in MB of the apps selected through this adapter; it is reset to zero by
     * updateSDAvailable, clearCheckState and each select-all tap.
     */
    protected double selectedAppSize = 0;
    /**
     * Free space in MB on the backup root, less the reserve subtracted in updateSDAvailable.
     */
    protected double sdcardAvailable = 0;
    /**
     * Index 0 to 2 holds the data-group flags toggled by oncheckedListener; index 3 is rewritten
     * by getHasChecked from the app selections.
     */
    protected boolean[] hasCheckeds;
    protected int groupCount = 0;

    /**
     * Handles the select-all row: it selects every app only if their combined size fits, and
     * otherwise deselects them all.
     */
    protected class SelectAllListener implements View.OnClickListener {

        private CheckedTextView checkBox;

        public SelectAllListener(CheckedTextView appCheckBox) {
            this.checkBox = appCheckBox;
        }

        @Override
        public void onClick(View v) {

            // The total is rebuilt from zero over the whole list, so any earlier partial selection
            // does not count twice.
            selectedAppSize = 0;
            if (!hasCheckAll()) {
                for (LocalAppInfo info : appList) {
                    selectedAppSize += info.getMBSize();
                    // Example: with 50 MB available and apps of 20, 20 and 15 MB, the sum runs 20,
                    // 40, 55, stops at 55 and shows the warning, and no app changes state.
                    if (selectedAppSize >= sdcardAvailable) {
                        selectedAppSize = 0;
                        showSdcardFullDialog();
                        return;
                    }
                }
                selectChange(true);
                checkBox.setChecked(hasCheckAll());
                notifyDataSetChanged();
            } else {
                selectChange(false);
                checkBox.setChecked(hasCheckAll());
                notifyDataSetChanged();
            }

        }
    }

    /**
     * Call this again whenever the backup root or its free space may have changed, because the
     * size checks compare against this cached figure.
     */
    public void updateSDAvailable(){
        selectedAppSize = 0;
        // keep 10 MB in reserve
        sdcardAvailable = getSDAvailable() - 10;
    }
    
    
    /**
     * Toggles the flag for a data group; initGroupView stores the group index as the tag on that
     * group's row.
     */
    protected View.OnClickListener oncheckedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer index = (Integer) v.getTag();
                if (index != null) {
                    hasCheckeds[index] = !hasCheckeds[index];
                }
            }
            notifyDataSetChanged();
        }
    };
    private Messagebuilder mBuilder;

    /**
     * The inflater and message builder are made once here and reused for every row.
     */
    public SDcardAppExpandableAdatper(Context context, List<LocalAppInfo> appList) {
        this.appList = appList;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mBuilder = Messagebuilder.newMessageBuilder(context);
        updateSDAvailable();
    }

    /**
     * Uses the backup root from settings, or the external storage directory when that setting is
     * empty, and returns its free space in MB.
     */
    private double getSDAvailable() {
        String rootPath = SDCardBackupUtil.getRootPathFromSetting(mContext);
        if(TextUtils.isEmpty(rootPath)){
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        StatFs sf = new StatFs(rootPath);
        // The cast to double comes first, so the multiplication is done in double and cannot
        // overflow int; for example, 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes, or
        // 7812.5 MB.
        double sdAvailable = (double)sf.getAvailableBlocks() * sf.getBlockSize() / (1024 * 1024);

        return sdAvailable;
    }

    /**
     * Returns false for a null or empty list, so the select-all box is never shown checked when
     * there are no apps.
     */
    protected boolean hasCheckAll() {
        if (appList == null || appList.size() == 0)
            return false;
        for (LocalAppInfo info : appList) {
            if (info.isSelected())
                continue;
            else
                return false;
        }

        return true;
    }

    /**
     * Sets every app to the same state without touching selectedAppSize; callers reset or rebuild
     * that total themselves.
     */
    public void selectChange(boolean isAllSelected) {
        if (appList == null || appList.size() == 0)
            return;
        for (LocalAppInfo info : appList) {
            info.setSelected(isAllSelected);
        }

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the app group has children, one more than the app count because of the select-all
        // row.
        return appList == null ? 0 : groupPosition == 3 ? getAppCount() : 0;
    }

    private int getAppCount() {
        return appList.size() + 1;
    }
    
    // the first child is the select-all row
    protected int getAppPosition(int childPosition) {
        return childPosition - 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    /**
     * childPosition must be at least 1: position 0 is the select-all row and would map to index
     * -1.
     */
    @Override
    public LocalAppInfo getChild(int groupPosition, int childPosition) {
        return appList == null ? null : appList.get(getAppPosition(childPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group ids are layout ids, and getGroupView compares them with a recycled view's id
        // to decide whether that view can be reused.
        return groupPosition == 3 ? R.id.app_group_layout : R.id.item_row;
    }

    public int getGroupRes(int groupPosition) {
        return groupPosition == 3 ? R.layout.sd_app_group_layout : R.layout.onekey_row;
    }
    
    /**
     * Returns a string resource id for the group title, or 0 for any position outside 0 to 3.
     */
    public int getGroupName(int position){
        int id = 0;
        switch (position) {
            case 0:
                id = R.string.contact_text;
                break;
            case 1:
                id = R.string.sms_text;
                break;
            case 2:
                id = R.string.calllog_text;
                break;
            case 3:
                id = R.string.navigation_app;
            default:
                break;
        }
        
        return id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Each group view is built by a layout chosen by position, with the expand arrow found only in
     * the app group.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        View convertView = view;
        // A recycled view is reused only when its root id matches this group's kind, so an
        // app-group row is never rebound as a data-group row or the other way round.
        if (convertView == null || convertView.getId() != getGroupId(groupPosition)) {
            convertView = mInflater.inflate(getGroupRes(groupPosition), null);
        }
        // For groups 0 to 2 the holder's image stays null, so the arrow step below is skipped.
        GroupHolder holder = new GroupHolder();
        if(groupPosition == 3){
            holder.setExpandImage((ImageView) convertView.findViewById(R.id.expand_arrow));
        }
        
        if (holder.getExpandImage() != null){
            if (isExpanded) {
                holder.getExpandImage().setBackgroundResource(R.drawable.photo_expand_group);
            } else
                holder.getExpandImage().setBackgroundResource(R.drawable.photo_expand_group_f);
        }
        
        initGroupView(groupPosition, convertView);
        
        return convertView;
    }
    
    /**
     * Binds the title text and either the data-group checkbox or the app-group counts, and returns
     * the holder it filled.
     */
    public NoChildGroupHolder initGroupView(int position ,View convertView){
        NoChildGroupHolder holder = new NoChildGroupHolder();
        holder.setRowLayout((RelativeLayout) convertView.findViewById(R.id.item_row));
        holder.setGroupText((TextView) convertView.findViewById(R.id.item_count));
        holder.setGroupSlectText((TextView) convertView.findViewById(R.id.item_select_count));
        holder.setGroupName((TextView) convertView.findViewById(R.id.item_name));
        holder.getGroupName().setText(getGroupName(position));
        // Data groups take the row click and the checkbox state from hasCheckeds, so hasCheckeds
        // must be set up before such a group is drawn.
        if(position < 3){
            holder.getRowLayout().setTag(position);
            holder.getRowLayout().setOnClickListener(oncheckedListener);
            holder.setSelectCheckBox((CheckBox) convertView.findViewById(R.id.item_checkbox));
            holder.getSelectCheckBox().setChecked(hasCheckeds[position]);
        }else{// app
            // For the app group, one label shows the total number of apps and the other the number
            // currently selected.
            int selectCount = 0;
            if(appList == null){
                holder.getGroupText().setText(mContext.getString(R.string.app_selected,0));
                holder.getGroupSlectText().setText(mContext.getString(R.string.app_count_selected,selectCount));
            }else {
                for(LocalAppInfo appInfo : appList){
                    if(appInfo.isSelected()){
                        selectCount += 1;
                    }
                }
                holder.getGroupText().setText(mContext.getString(R.string.app_selected,appList.size()));
                holder.getGroupSlectText().setText(mContext.getString(R.string.app_count_selected,selectCount));
            }
        }
        return holder;
    }

    /**
     * Builds only the app group's children; for any other group it returns the passed view
     * unchanged.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
            ViewGroup parent) {

        View convertView = view;

        final ChildHolder holder = new ChildHolder();

        if (groupPosition == 3) {
            // Child 0 is the select-all row; its box is checked only when every app is selected.
            if (childPosition == 0) {
                if (convertView == null || convertView.getId() != R.id.select_all_row) {
                    convertView = mInflater.inflate(R.layout.sd_app_frist_item_layout, null);
                }

                holder.setAppCheckBox((CheckedTextView) convertView.findViewById(R.id.app_checkbox));
                holder.getAppCheckBox().setChecked(hasCheckAll());
                holder.setItemLayout((RelativeLayout) convertView.findViewById(R.id.select_all_row));
                holder.getItemLayout().setOnClickListener(new SelectAllListener(holder.getAppCheckBox()));

            } else {

                if (convertView == null || convertView.getId() != R.id.item_layout) {
                    convertView = mInflater.inflate(R.layout.sd_app_item_layout, null);
                }

                holder.setItemLayout((RelativeLayout) convertView.findViewById(R.id.item_layout));
                holder.setAppCheckBox((CheckedTextView) convertView.findViewById(R.id.app_checkbox));
                holder.setAppName((TextView) convertView.findViewById(R.id.app_name));
                holder.setAppIcon((ImageView) convertView.findViewById(R.id.app_icon));
                holder.setAppVersion((TextView) convertView.findViewById(R.id.app_version));
                holder.setAppSize((TextView) convertView.findViewById(R.id.app_size));
                final LocalAppInfo appInfo = getChild(groupPosition, childPosition);
                // Prefers the label and icon taken from the app's own resources; if that lookup
                // throws, the stored name and icon are used instead.
                try {
                    holder.getAppName().setText(
                            appInfo.getResources().getText(appInfo.getAppInfo().labelRes));
                    holder.getAppIcon().setImageDrawable(
                            appInfo.getResources().getDrawable(appInfo.getAppInfo().icon));
                } catch (Exception e) {
                    holder.getAppName().setText(appInfo.getName());
                    holder.getAppIcon().setImageDrawable(appInfo.getIcon(convertView.getContext()));
                }

                holder.getAppVersion().setText(
                        mContext.getResources().getString(R.string.app_recommend_version,
                                appInfo.getVersionName()));
                StringBuilder totalBytesFormatBuilder = new StringBuilder();
                // Formats the app's size as text through mBuilder.toLargeUnit before placing it
                // into the size string.
                String sizeUnit = mBuilder.toLargeUnit(appInfo.getSize());
                totalBytesFormatBuilder.append(sizeUnit);

                holder.getAppSize().setText(
                        mContext.getResources().getString(R.string.app_recommend_size,
                                totalBytesFormatBuilder.toString()));
                // The state is read at bind time and captured by the listener below;
                // notifyDataSetChanged after each tap rebinds the row so the captured value stays
                // current.
                final boolean checked = appList.get(getAppPosition(childPosition)).isSelected();
                holder.getAppCheckBox().setChecked(checked);

                holder.getItemLayout().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckedTextView checkedTextView = (CheckedTextView) v
                                .findViewById(R.id.app_checkbox);
                        LocalAppInfo selectedAppInfo = appList.get(getAppPosition(childPosition));
                        // Unchecking subtracts the app's size and checking adds it; the new total
                        // must stay strictly below sdcardAvailable for the change to apply.
                        selectedAppSize = checked?selectedAppSize - selectedAppInfo.getMBSize():
                            selectedAppSize + selectedAppInfo.getMBSize();
                        if (selectedAppSize < sdcardAvailable) {
                            appList.get(getAppPosition(childPosition)).setSelected(!checked);
                            checkedTextView.setChecked(checked ? false : true);
                        } else {
                            showSdcardFullDialog();
                            selectedAppSize -= selectedAppInfo.getMBSize();
                        }

                        hasCheckAll();
                        notifyDataSetChanged();
                    }
                });

            }
        }

        return convertView;
    }

    /**
     * Shows a toast, not a dialog, and posts it through ThreadUtil.runOnUiThread.
     */
    private void showSdcardFullDialog() {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showMessage(mContext, R.string.sdcard_not_enough_space);
            }
        });
    }

    /**
     * Returns null when there is no app list, and otherwise a new list of the selected entries in
     * list order.
     */
    public List<AppInfo> getSelectedApp() {
        List<AppInfo> selected = null;
        if (appList == null)
            return selected;
        selected = new ArrayList<AppInfo>();
        for (LocalAppInfo info : appList) {
            if (info.isSelected()) {
                selected.add(info);
            }
        }
        return selected;
    }

    /**
     * Sets index 3 to whether any app is selected and returns the adapter's own array, so changes
     * a caller makes to it reach the adapter.
     */
    public boolean[] getHasChecked() {
        if (getSelectedApp().size() > 0) {
            hasCheckeds[3] = true;
        }else {
            hasCheckeds[3] = false;
        }
        return hasCheckeds;
    }


    /**
     * True if any data-group flag is set or any app is selected.
     */
    public boolean isItemSelected() {
        for (boolean isSelect : hasCheckeds) {
            if(isSelect)
                return true;
        }
        if (appList != null) {
            for (LocalAppInfo info : appList) {
                if (info.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces hasCheckeds with four false entries, one for each group, and deselects every app,
     * so after this call data groups can be drawn without a null array.
     */
    public void clearCheckState() {
        selectChange(false);
        selectedAppSize = 0;
        hasCheckeds = new boolean[]{ false, false, false, false};
        notifyDataSetChanged();
    }
    
    /**
     * Holds the expand arrow, which only the app group's layout provides.
     */
    public static class GroupHolder {
        private ImageView expandImage;

        public void setExpandImage(ImageView img) {
            expandImage = img;
        }

        public ImageView getExpandImage() {
            return expandImage;
        }
    }

    /**
     * Holds the row views of a group header; the checkbox is filled only for data groups and the
     * count labels only for the app group.
     */
    protected static class NoChildGroupHolder {

        private RelativeLayout rowLayout;
        private CheckBox selectCheckBox;
        private TextView groupText;
        private TextView groupSlectText;
        private TextView groupName;

        public TextView getGroupName() {
            return groupName;
        }

        public void setGroupName(TextView grouName) {
            groupName = grouName;
        }

        public RelativeLayout getRowLayout() {
            return rowLayout;
        }

        public void setRowLayout(RelativeLayout rowLayout) {
            this.rowLayout = rowLayout;
        }

        public CheckBox getSelectCheckBox() {
            return selectCheckBox;
        }

        public void setSelectCheckBox(CheckBox selectCheckBox) {
            this.selectCheckBox = selectCheckBox;
        }

        public TextView getGroupText() {
            return groupText;
        }

        public void setGroupText(TextView groupText) {
            this.groupText = groupText;
        }

        public TextView getGroupSlectText() {
            return groupSlectText;
        }

        public void setGroupSlectText(TextView groupSlectText) {
            this.groupSlectText = groupSlectText;
        }

    }

    /**
     * Holds one app row's views; the select-all row fills only the row layout and checkbox.
     */
    protected static class ChildHolder {
        private RelativeLayout itemLayout;
        private ImageView appIcon;
        private TextView appName;
        private TextView appVersion;
        private TextView appSize;
        private CheckedTextView appCheckBox;
        private TextView appInstall;
        private TextView secondListTitleDes;

        public RelativeLayout getItemLayout() {
            return itemLayout;
        }

        public void setItemLayout(RelativeLayout itemLayout) {
            this.itemLayout = itemLayout;
        }

        public ImageView getAppIcon() {
            return appIcon;
        }

        public void setAppIcon(ImageView appIcon) {
            this.appIcon = appIcon;
        }

        public TextView getAppName() {
            return appName;
        }

        public void setAppName(TextView appName) {
            this.appName = appName;
        }

        public TextView getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(TextView appVersion) {
            this.appVersion = appVersion;
        }

        public TextView getAppSize() {
            return appSize;
        }

        public void setAppSize(TextView appSize) {
            this.appSize = appSize;
        }

        public CheckedTextView getAppCheckBox() {
            return appCheckBox;
        }

        public void setAppCheckBox(CheckedTextView appCheckBox) {
            this.appCheckBox = appCheckBox;
        }

        public TextView getAppInstall() {
            return appInstall;
        }

        public void setAppInstall(TextView appInstall) {
            this.appInstall = appInstall;
        }

        public TextView getSecondListTitleDes() {
            return secondListTitleDes;
        }

        public void setSecondListTitleDes(TextView secondListTitleDes) {
            this.secondListTitleDes = secondListTitleDes;
        }

    }
}
