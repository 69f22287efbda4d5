/*
 * Feeds a list of contact groups that could be merged. A background task loads auto-matched and
 * manual groups from MergeContactDao. addAllMergeList lays them out in allMergeList, with a null
 * splitter row between the two kinds. getView turns each group into a MyCheckGroupLayout of
 * CheckItems. Those items are cached in allCheckItems under the row position, so getGroups,
 * showResult, removeGroup and the button listener all read and rewrite one map whose keys must
 * stay in step with allMergeList. Contact photos are queued while rows are built; a worker thread
 * starts one ImageLoadTask per photo, and each task refreshes the list when its bytes arrive.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineActivity;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.combine.activitys.MyCheckGroupLayout;
import com.lenovo.leos.cloud.sync.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * 手动合并，自动合并 list
 */
public class CombineSelectListAdapter extends BaseAdapter {


    /**
     * Pairs a photo field id with the CheckItem that will receive its bytes; entries wait in
     * imageLoadQueue until ImageLoadThread hands them to ImageLoadTask.
     */
    private static class ImageInfo{

        public CheckItem item;
        public int photoId;

        public ImageInfo(int photoId, CheckItem item) {
            this.photoId = photoId;
            this.item = item;
        }
    }

    private MergeContactDao mergeDao;
    private Context mContext;

    // auto merge contact list
    private List<List<ContactSimpleInfo>> autoMergeContactList = new ArrayList<List<ContactSimpleInfo>>();
    // manual combine list
    private List<List<ContactSimpleInfo>> manualCombineList = new ArrayList<List<ContactSimpleInfo>>();
    // all merge list
    private List<List<ContactSimpleInfo>> allMergeList = new ArrayList<List<ContactSimpleInfo>>();

    /** 区分 智能匹配列表， 手动合并列表的指示器。 当索引小于此值时，group 指定是打钩的 ，大于等于则都不打钩	 */
    private int autoMergeSplitterIndicator;

    /** 保存 all combine list 的 所有 checkItems ，以 combine list 的 index 做 key */
    private Map<Integer, List<CheckItem>> allCheckItems ;

    private LayoutInflater inflater;

    private View headerView;

    /**
     * The first RefreshTask starts before the inflater and header are stored, which works because
     * its onPostExecute runs later on the UI thread. The context is later cast to Activity and to
     * CombineSelectActivity2, so it must be that activity.
     */
    public CombineSelectListAdapter(Context context, MergeContactDao mergeContactDao, View header) {
        mContext = context;
        autoMergeContactList =  new ArrayList<List<ContactSimpleInfo>>();
        mergeDao = mergeContactDao;
        allCheckItems = new HashMap<Integer, List<CheckItem>>();
        new RefreshTask().execute();
        inflater =  (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = header;
    }

    public void setLoadImage(boolean loadImage){
        this.loadImage = loadImage;
    }

    /**
     * A loader starts only when work is queued, loading is switched on, and no earlier loader
     * thread is still alive, so a second thread is not started while one is draining.
     */
    public void startLoadImage(){
        if ( imageLoadQueue != null && ! imageLoadQueue.isEmpty()
                && loadImage && ( imageLoadThread == null || !imageLoadThread.isAlive() ) ){
            imageLoadThread = new ImageLoadThread();
            imageLoadThread.start();
        }
    }

    /** 清除全部数据 */
    public void clearData() {
        // Only the row list and the item cache are emptied; the auto and manual lists and the
        // splitter index keep their values.
        allMergeList.clear();
        allCheckItems.clear();
        notifyDataSetChanged();
    }
    /** 清除自动合并与手动合并数据 */
    public void clearAutoMergeData() {
        allMergeList.clear();
        autoMergeSplitterIndicator = 0;
        autoMergeContactList.clear();
        manualCombineList.clear();
        allCheckItems.clear();
        notifyDataSetChanged();
    }

    /** 显示合并过的结果 */
    public void showResult(int groupId, String name, String number, int resultId) {
        // Builds one finished item carrying the merged name and number, plus the photo bytes
        // (data15) of the first IMAGE field of resultId that has any; getView later hides the
        // group's buttons because this item reports isFinish.
        CheckItem checkItem = new CheckItem();
        checkItem.setFinish(true);
        checkItem.setUserName(name);

        checkItem.setPhoneNumber(number);
        List<Integer> list = mergeDao.getFullContactDataById(resultId);
        for (Integer data : list) {
            Field field = mergeDao.getFieldByFieldId(data);
            String mimetype = field.mimetype;
            if (!"IMAGE".equals(mimetype)) {
                continue;
            }
            Data d = field.toData();
            if (d.data15 != null) {
                checkItem.setImage(d.data15);
                break;
            }
        }
        List<CheckItem> checkItems = new ArrayList<CheckItem>();
        // With nothing cached, the new item goes into a local list that the adapter never reads,
        // so only the refresh takes effect.
        if (allCheckItems.isEmpty()) {
            this.notifyDataSetChanged();
        } else {
            // A groupId at or past the row count falls back to the previous key; for example,
            // groupId 5 with 5 rows uses key 4.
            if (groupId < allMergeList.size()){
                checkItems = allCheckItems.get(groupId);
            }
            else {
                checkItems = allCheckItems.get(groupId - 1);
            }

        }
        checkItems.clear();
        checkItems.add(checkItem);
        this.notifyDataSetChanged();
    }

    /** 获取list 所有选中项 check 的 rawContactsId 集合 */
    public ArrayList<Set<Integer>> getGroups() {
        ArrayList<Set<Integer>> selectedGroups = new ArrayList<Set<Integer>>();
        int c = 0;
        // Gathers each distinct checked set of two or more ids from the cache, and c counts them;
        // HashMap iteration gives no fixed order over the groups.
        for (List<CheckItem> checkItems : allCheckItems.values()) {
            Set<Integer> idSet = getCheckedSet(checkItems);
            if (idSet == null || selectedGroups.contains(idSet)) {
                continue;
            }
            selectedGroups.add(idSet);
            c++;
        }

        // 未勾选的默认全部合并
        int size = autoMergeContactList.size();
        // Auto groups from index c onward are then added whole, with every raw contact id they
        // hold. Example: 3 auto groups and 2 checked sets give c = 2, so group 2 of
        // autoMergeContactList is added in full, for 3 sets in all.
        if (c < size) {
            for (int i = c; i < size; i++) {
                Set<Integer> set = new HashSet<Integer>();
                List<ContactSimpleInfo> contacts = autoMergeContactList.get(i);
                for (ContactSimpleInfo info : contacts) {
                    if (info == null) {
                        continue;
                    }
                    set.add(info.getRawContactId());
                }
                selectedGroups.add(set);
            }
        }
        return selectedGroups;
    }

    /** 获取选中项 check 的 rawContactsId 集合 */
    public Set<Integer> getCheckedSet(List<CheckItem> checkItems) {
        Set<Integer> set = new HashSet<Integer>();
        for (CheckItem checkItem : checkItems) {
            if (checkItem.getIsCheacked() == 1) {
                // Ids stop being added once 21 are held, so a set never exceeds 21 ids.
                if (set.size() < 21) {

                    set.add(checkItem.getCheckItemId());
                }

            }
        }
        // One checked id or none yields null, which getGroups skips.
        if (set.size() > 1) {
            return set;
        }
        return null;
    }

    /**
     * 这里是 按groupId 删除
     * 备忘
     * @param groupId
     */
    public void removeGroup(int groupId) {
        // The row is removed from autoMergeContactList and allMergeList, its map entry is removed,
        // and later keys are shifted down by one.
        if (groupId < allMergeList.size()) {
            autoMergeContactList.remove(groupId);
            allMergeList.remove(groupId);
            allCheckItems.remove(Integer.valueOf(groupId));
            // After the removal, allMergeList.size() equals the old last index, so the loop still
            // reaches it. Example: with 5 rows, removing row 1 leaves size 4 and moves keys 2, 3,
            // 4 to 1, 2, 3.
            for (int key = groupId + 1; key <= allMergeList.size(); key++) {
                List<CheckItem> items = allCheckItems.remove(Integer.valueOf(key));
                if (items != null) {
                    allCheckItems.put(key - 1, items);
                }
            }
            // Rows before the splitter move the splitter up one place, so its index drops to
            // match.
            if (groupId < autoMergeSplitterIndicator) {
                autoMergeSplitterIndicator--;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Appends without clearing allMergeList. The null splitter and its index are set only when
     * manual groups exist; otherwise autoMergeSplitterIndicator keeps its previous value. Example:
     * 3 auto and 2 manual groups give auto rows 0-2, a null at row 3 and manual rows 4-5, with the
     * indicator at 3.
     */
    private void addAllMergeList() {
        allMergeList.addAll(autoMergeContactList);
        if (manualCombineList.size() != 0) {
            allMergeList.add(null);
            autoMergeSplitterIndicator = autoMergeContactList.size();
        }
        allMergeList.addAll(manualCombineList);
        LogUtil.i("allMergeList size = " + allMergeList.size() + "/n manualList size = " + manualCombineList.size()
                + "/n autoMergeContactList size = " + autoMergeContactList.size());
    }

    /** 刷新数据 **/
    public void refreshData() {
        new RefreshTask().execute();
    }

    @Override
    public int getCount() {
        return allMergeList.size();
    }

    /**
     * Counts groups without the splitter row, unlike getCount.
     */
    public int getRealCount() {
        return autoMergeContactList.size() + manualCombineList.size();
    }

    @Override
    public Object getItem(int position) {
        return allMergeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 设置列表的 onItemlick 可用性
     */
    @Override
    public boolean isEnabled(int position) {
        // The splitter is the null entry at the indicator's position, and that row is not
        // clickable.
        if (position == autoMergeSplitterIndicator && allMergeList.get(position) == null) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        List<ContactSimpleInfo> contacts = allMergeList.get(position);
        if (contacts == null) {

            // The splitter row is inflated anew each time; it never reuses convertView.
            convertView = inflater.inflate(R.layout.merge_splite_layout, null);
            TextView spliteContent = (TextView) convertView.findViewById(R.id.splite_content);
            spliteContent.setText(R.string.manual_merge_tip);
            // An empty entry keeps a key for the splitter's position in allCheckItems.
            allCheckItems.put(position, new ArrayList<CheckItem>());

        } else {

            int i = 0;
            MyCheckGroupLayout checkGroupLayout;
            if (convertView != null && convertView instanceof MyCheckGroupLayout) {
                checkGroupLayout = (MyCheckGroupLayout) convertView;
                checkGroupLayout.clearItem();

            } else {
                checkGroupLayout = new MyCheckGroupLayout(mContext);
            }

            // 分隔栏前的最后一组不显示分隔线
            ImageView devider = (ImageView) checkGroupLayout.findViewById(R.id.combine_item_line);
            if (position == autoMergeSplitterIndicator - 1) {
                devider.setVisibility(View.GONE);
            } else {
                devider.setVisibility(View.VISIBLE);
            }
            checkGroupLayout.showButtons();

            // Check items are built only on a row's first display, when the map has no entry for
            // its position.
            if ( !allCheckItems.containsKey(position) ) {
                // Each non-null contact becomes a CheckItem keyed by its raw contact id; the index
                // i counts contacts seen, for the size cap below.
                List<CheckItem> checkItems = new ArrayList<CheckItem>();
                for (ContactSimpleInfo info : contacts) {
                    if (info == null) {
                        continue;
                    }
                    CheckItem checkItem = new CheckItem();
                    checkItem.setCheckItemId(info.getRawContactId());
                    checkItem.setUserName(info.getName());
                    checkItem.setPhoneNumber(info.getAllPhoneNumber());

                    // Rows after the indicator start unchecked and the rest start checked. When
                    // manual groups exist, this checks the auto groups before the splitter and
                    // leaves the manual groups unchecked.
                    if (position > autoMergeSplitterIndicator) {
                        checkItem.setIsCheacked(0);
                    } else {
                        checkItem.setIsCheacked(1);
                    }

                    // A photo id of -1 queues nothing. Other items are queued under imageLock,
                    // which ImageLoadThread holds while draining, and then a loader is started.
                    if ( info.getPhotoId() != - 1 ){
                        synchronized (imageLock) {
                            imageLoadQueue.add(new ImageInfo(info.getPhotoId() , checkItem));
                        }
                        startLoadImage();
                    }

                    // 每组最多显示 20 项
                    if (i++ >= 20) {
                        // The test reads i before incrementing it, so the 21st contact meets i ==
                        // 20 and ends the loop, leaving at most 20 items; that contact's photo was
                        // already queued above.
                        break;
                    }
                    checkGroupLayout.setItems(checkItem);
                    checkItems.add(checkItem);
                }
                // Caching under the position makes later getView calls reuse these same items, so
                // check state and loaded images survive row recycling.
                allCheckItems.put(position, checkItems);
                LogUtil.i("allCheckItems size = " + allCheckItems.size());
                checkGroupLayout.showButtons();
            } else {

                // 已创建过的 checkItems 直接显示
                List<CheckItem> checkItems = allCheckItems.get(position);
                // Reused items are shown as they are, and a finished item from showResult hides
                // the group's buttons.
                if (checkItems != null) {
                    for (CheckItem item : checkItems) {
                        if (item != null) {
                            i++;
                            checkGroupLayout.setItems(item);
                            if (item.isFinish()) {
                                // 完成手动合并操作
                                checkGroupLayout.hideButtons();
                            }
                        }
                    }
                }
            }

            checkGroupLayout.hideCheckboxes();
            checkGroupLayout.setOnButtonClickListener(buttonClickListener, position);
            checkGroupLayout.setGroupId(position);

            convertView = checkGroupLayout;

        }
        return convertView;
    }

	/* 按钮点击方法 */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The tag is read as the group position; the cached items are then found with the same
            // groupId - 1 fallback that showResult uses.
            int groupId = (Integer) v.getTag();
            int id = v.getId();
            if (id == R.id.combine_button) {
                ArrayList<Integer> ids = new ArrayList<Integer>();

                List<CheckItem> checkItems;
                if (groupId < allMergeList.size()){
                    checkItems  = allCheckItems.get(groupId);
                }
                else{
                    checkItems = allCheckItems.get(groupId - 1);
                }

                ReaperUtil.trackUserAction("combineContactSelecteCombine",
                        "combineSelect");

                // OperationEnableTimer gates repeated taps; a tap while it is disabled does
                // nothing beyond tracking.
                if (OperationEnableTimer.isEnable()) {
                    OperationEnableTimer.disableClickBackOperation();
                    Intent i = new Intent();
                    ids.clear();
                    i.setClass(mContext, CombineActivity.class);
                    // Every cached item of the group is sent, checked or not, so any group showing
                    // two or more contacts launches CombineActivity, whose result returns under
                    // MyCheckGroupLayout.combineReturn.
                    for (CheckItem checkItem : checkItems) {
                        ids.add(checkItem.getCheckItemId());
                    }
                    i.putIntegerArrayListExtra("ids", ids);
                    i.putExtra("groupId", groupId);
                    if (ids.size() > 1) {
                        ((Activity) mContext).startActivityForResult(i,
                                MyCheckGroupLayout.combineReturn);
                    } else {
                        ToastUtil.showMessage(mContext, mContext.getString(R.string.at_least_select_two));
                    }
                }

            } else if (id == R.id.do_not_combine_button) {
                // Ignoring a group is passed to the hosting activity together with the group
                // position.
                ReaperUtil.trackUserAction("combineContactSelecteIgnore",
                        "combineSelect");
                ((CombineSelectActivity2) mContext).doNotCombine(groupId);
            }
        }
    };

    /** 联系人数据加载后台任务 */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the lists returned by the DAO, read by the keys auto_merge_list and
         * manual_merge_list.
         */
        private Map<String, List<List<ContactSimpleInfo>>> allMergeContacts;

        @Override
        protected Void doInBackground(Void... params) {
            // The DAO query runs on the background thread; everything that touches adapter state
            // waits for onPostExecute.
            allMergeContacts = mergeDao
                    .getAllMergeContactsBySimple();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread. A missing key leaves the current list in place rather than
            // emptying it.
            List<List<ContactSimpleInfo>> contactSimpleInfos = allMergeContacts
                    .get("auto_merge_list");
            if (contactSimpleInfos != null) {
                autoMergeContactList = contactSimpleInfos;
            }

            contactSimpleInfos = allMergeContacts.get("manual_merge_list");
            if (contactSimpleInfos != null) {
                manualCombineList = contactSimpleInfos;
            }
            addAllMergeList();
            //  联系人合并 List 头部提示显示
            View container = headerView.findViewById(R.id.header_container);
            // The header and the bottom layout are shown only when at least one auto group exists.
            if ( autoMergeContactList.size()  > 0){
                headerView.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
            }
            else{
                headerView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }

            LogUtil.i( "联系人合并 List 头部的可见性 = " + headerView.getVisibility() +
                        "/n 内容可见性= " + container.getVisibility() );

            notifyDataSetChanged();
            ((CombineSelectActivity2) mContext).dismissProgressBar();
            ((CombineSelectActivity2) mContext).dismissProgressBar();
            if ( autoMergeContactList.size() > 0){
                ((CombineSelectActivity2) mContext).setBottomLayoutVisibility(View.VISIBLE);
            }
            else{
                ((CombineSelectActivity2) mContext).setBottomLayoutVisibility(View.GONE);
            }
        }
    }

    private class ImageLoadTask extends AsyncTask<Object , Bitmap ,byte[]>{

        CheckItem item ;
        @Override
        protected byte[] doInBackground(Object... params) {
            // The parameters arrive as photo id, then CheckItem, in the order ImageLoadThread
            // passes them to execute.
            int photoId = (Integer) params[0];
            item = (CheckItem) params[1];
            Field field = mergeDao.getFieldByFieldId(photoId);
            // Only a field whose mimetype is IMAGE supplies bytes (data15); any other result
            // yields null, which onPostExecute still sets on the item.
            if ( field != null && field.mimetype.equals("IMAGE") ){
                return field.toData().data15;
            }
            return null;
        }

        @Override
        protected void onPostExecute(byte[] bitmapBytes) {
            item.setImage(bitmapBytes);
            notifyDataSetChanged();
            super.onPostExecute(bitmapBytes);
        }
    }

    private final  Object imageLock = new Object();

    private boolean loadImage = true;

    // 图片加载线程
    ImageLoadThread imageLoadThread = null ;

    /**
     * Holds imageLock for the whole drain, so getView waits when it queues while this runs.
     * Entries are taken from the tail, newest first, and each one only launches an ImageLoadTask,
     * which does the fetching.
     */
    private class ImageLoadThread extends Thread{

        @Override
        public void run() {
            super.run();
            synchronized (imageLock){
                if ( imageLoadQueue == null || imageLoadQueue.isEmpty()
                    || !loadImage ){
                    return ;
                }
                while (true){

                    ImageInfo imageInfo = imageLoadQueue.getLast();
                    imageLoadQueue.removeLast();
                    try{
                        new ImageLoadTask().execute(imageInfo.photoId, imageInfo.item);
                        if ( imageLoadQueue.isEmpty() )
                            break ;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shared by the UI thread and ImageLoadThread; each add and remove happens under imageLock.
     */
    private LinkedList<ImageInfo> imageLoadQueue = new LinkedList<ImageInfo>();

}
