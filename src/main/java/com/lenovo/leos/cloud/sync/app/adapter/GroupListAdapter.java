package com.lenovo.leos.cloud.sync.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.layout.Updatable;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from the list handed to ArrayAdapter, while the count and toggle methods read mGroup.
 * Both start with the same items, the adapter holding its own copy.
 */
public class GroupListAdapter extends ArrayAdapter<ListItem> {

    private Handler iconCallbackHandler;
    private LayoutInflater inflater;

    AppContext.Group mGroup;
    private int mStateResId;
    private Updatable.InstallListener mInstallListener;

    public GroupListAdapter(Context activity, AppContext.Group group, int stateResId,
            Handler iconCallbackHandler, Updatable.InstallListener installListener) {
        super(activity, 0, new ArrayList<ListItem>(group));
        this.iconCallbackHandler = iconCallbackHandler;
        mGroup = group;
        mStateResId = stateResId;
        mInstallListener = installListener;
        inflater = LayoutInflater.from(activity);
    }

    public ListItem getItemByPn(String pn) {
        return mGroup.getItem(pn);
    }

    /**
     * clear() and add() refill the adapter's own backing list, which is a copy of the group given to the
     * constructor. mGroup is then pointed at the new group, so rows and counts stay in step.
     */
    public void setGroup(AppContext.Group group) {
        clear();
        for (ListItem item : group) {
            add(item);
        }
        mGroup = group;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemLayout v = (ListItemLayout) convertView;
        // prepare runs only on a freshly inflated row. Recycled rows keep the state resource and
        // listener they were given then.
        if (v == null) {
            v = (ListItemLayout) inflater.inflate(R.layout.app_list_item_v2, parent, false);
            v.prepare(mStateResId, mInstallListener);
        }
        ListItem item = getItem(position);
        // A null item leaves the row showing whatever it last held.
        if (item != null) {
            v.update(item, iconCallbackHandler);
        }
        return v;
    }

    public int getSelectableCount() {
        int count = 0;
        for (ListItem item : mGroup) {
            if (item.isSelectable()) {
                count++;
            }
        }
        return count;
    }

    public int getSelectedCount() {
        int count = 0;
        for (ListItem item : mGroup) {
            if (item.isSelectable() && item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when nothing is selectable, including an empty group, since 0 == 0.
     */
    public boolean isSelectAll() {
        return getSelectableCount() == getSelectedCount();
    }

    public void toggleAll(boolean select) {
        for (ListItem item : mGroup) {
            // Unselectable items keep their selected flag unchanged.
            if (item.isSelectable()) {
                item.setSelected(select);
            }
        }
        notifyDataSetChanged();
    }

    public List<ListItem> getSelectListItems() {
        List<ListItem> results = new ArrayList<ListItem>();
        for (ListItem item : mGroup) {
            // Checks isSelected only, so unlike getSelectedCount it also returns selected items
            // that are not selectable.
            if (item.isSelected()) {
                results.add(item);
            }
        }
        return results;
    }

}
