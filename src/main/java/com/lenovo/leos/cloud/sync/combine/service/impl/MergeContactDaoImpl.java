/*
 * Finds groups of duplicate raw contacts on the device and merges each group into one raw contact
 * through batched ContentProviderOperations. A scan walks the name, phone and photo data rows
 * through contactDao and files raw contact ids under "name_" and "phone_" keys. buildResult joins
 * overlapping keys into groups, and findAutoAndManualContacts splits each group into automatic and
 * manual candidates. Merging reads each contact's fields through mergeCache, falling back to the
 * Data table. mergeOne then queues inserts and deletes on the shared ops list, which commit
 * applies and clears. The isCancel flag is shared by the scan and the merge loops, and
 * refreshDaoForUsername must have set context before any query runs.
 */
package com.lenovo.leos.cloud.sync.combine.service.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.combine.exception.ValidateErrorException;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.cache.MergeCache;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.util.MergeContactUtil;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 将缓存/本地数据库使用代理通过查询到相应的数据 请注意：id未单独标出是指Data(ContactEntity)中的id
 */
public class MergeContactDaoImpl implements MergeContactDao {

    private static final String TAG = "MergeContactDaoImpl";
    /**
     * Prefixes for the scan's cacheMap keys, so a name and a normalized phone with the same text
     * never land in one bucket.
     */
    private static final String NAME_KEY = "name_";
    private static final String PHONE_KEY = "phone_";
    /**
     * Read by the scan visitor, mergeAll and mergeOne. setCancel sets it, and clear, mergeOneGroup
     * and mergeAll reset it to false.
     */
    private boolean isCancel = false;
    private Context context = null;
    private RawContactDao contactDao;
    private GroupDaoImpl groupDao;
    /**
     * Taken from the static MergeCache.getMergeCache on every refresh. It holds Field objects by
     * data id, field id lists by raw contact id and ContactSimpleInfo by raw contact id.
     */
    private MergeCache mergeCache;// 内存缓存(每次显示利用)
    public static final Uri CONTENT_URI_RAWCONTACT = RawContacts.CONTENT_URI;
    public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;
    /**
     * Column order is load-bearing: cursorToContactData reads by index. That gives _id at 0,
     * mimetype at 1, raw_contact_id at 2, data1 to data14 at 3 to 16, data15 as a blob at 17 and
     * starred at 18. Reordering this array shifts every read.
     */
    private static final String[] CONTACT_DATA_FIELDS = {"_id", "mimetype", "raw_contact_id", "data1", "data2", "data3",
            "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14",
            "data15", "starred"};
    /**
     * setDialogProgress overwrites only index 0 with the current percent and passes the whole
     * array to onProgress. The entries 0 and 100 are not changed in this class.
     */
    protected int[] progressFactor = new int[]{-1, 0, 100};
    protected int progressStatus = 0;
    /**
     * 做有关数据库的批量操作列表容器(注意:为了提高数据库操作效率请装入后一次给数据库做一次操作)
     */
    final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    /**
     * Each queueing helper commits before appending once ops already holds more than this many
     * operations. It is also the default for the stored commit-size setting in
     * digestDBBatchOperation.
     */
    protected static final int DB_COMMIT_SIZE = 150;
    /**
     * May stay null, and then progress and finish reports are skipped.
     */
    private ProgressListener taskListener = null;
    /**
     * 初始化DAO
     */
    public MergeContactDaoImpl(Context context) {
        // Delegates so construction and a later user change set up context, DAOs and cache the
        // same way.
        refreshDaoForUsername(context);
    }

    /**
     * 刷新DAO对象，已便于获取对应用用户下联系人
     */
    @Override
    public void refreshDaoForUsername(Context context) {
        this.context = context;
        // The group DAO is bound to the current user's name, so after an account switch this must
        // be called again to read that user's groups.
        String userName = Utility.getUserName(context);
        contactDao = BizFactory.newRawContactDao(context);
        groupDao = new GroupDaoImpl(context, userName);
        mergeCache = MergeCache.getMergeCache();
    }

    /**
     * 清空缓存的所有联系人数据
     */
    @Override
    public void clear() {
        // Also resets isCancel, so a cancel issued before a call to clear is dropped.
        mergeCache.clear();
        isCancel = false;
    }

    /**
     * 根据RawContactId查找该联系人的所有字段的ID(为了提高读取效率先从缓存中读取数据)
     *
     * @param id RawContact id
     * @return 返回所有字段的ID列表
     */
    @Override
    public ArrayList<Integer> getFullContactDataById(int id) {
        //以RawContact id为键能UnMergeContact中 获取所有Data Entity id列表
        ArrayList<Integer> allField = mergeCache.getFullFiledIdByRawContactId(id);
        // A list read from the database is stored even when empty.
        if (allField == null) {// 内存中未缓存则到存数据库中查询
            Log.d(TAG, "find FullContactData for DB");
            // Besides returning ids, this caches every Field it builds, so the getFieldByFieldId
            // calls that follow are served from memory.
            allField = queryMergeEntityByDB(id);
            mergeCache.setFullFiledIdByRawContactId(id, allField);// 并缓存到内存中
        }
        return allField;
    }

    /**
     * 根据RawContactId查找该联系人的基本字段(为了提高读取效率先从缓存中读取数据)
     *
     * @param id 联系人(RawContact Id)id
     * @return SimpleContact对应的ID
     */
    @Override
    public ContactSimpleInfo getSimpleContactDataById(int id) {
        // On a miss this rebuilds the summary from the contact's cached fields. The last non-empty
        // NAME wins, and the raw contact id is set only from a name. Every non-empty phone is
        // appended as raw text with a trailing comma. The photo id is the IMAGE field's id.
        ContactSimpleInfo contactSimpleInfo = mergeCache.getSimpleContactDataById(id);
        if (contactSimpleInfo == null) {
            Log.d(TAG, "find SimpleContact for DB");
            // 从缓存(即数据库中)查询到该联系人的所有字段的ID
            List<Integer> fullContactData = getFullContactDataById(id);
            contactSimpleInfo = new ContactSimpleInfo();
            for (Integer fieldId : fullContactData) {
                Field f = getFieldByFieldId(fieldId);
                Data data = f.toData();
                // Field uses its own mimetype labels such as "NAME" and "PHONE", not the Android
                // MIME strings that putNamePhone2Map compares against.
                if ("NAME".equals(f.mimetype)) {
                    String fullname = MergeContactUtil.getContactName(data);
                    if (!TextUtils.isEmpty(fullname)) {
                        fullname = fullname.trim();
                        contactSimpleInfo.setName(fullname);
                        contactSimpleInfo.setRawContactId(f.cid);
                    }
                } else if ("PHONE".equals(f.mimetype)) {
                    String phone = data.data1;
                    if (!TextUtils.isEmpty(phone)) {
                        String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                        String s = PHONE_KEY + buildPhone;
                        String allPhoneNum = contactSimpleInfo.getAllPhoneNumber();
                        if (allPhoneNum == null) {
                            allPhoneNum = "";
                        }
                        // Two phones give "p1,p2,". String.split drops trailing empty strings, so
                        // a later split on "," yields just p1 and p2.
                        allPhoneNum += phone + ",";
                        contactSimpleInfo.setAllPhoneNumber(allPhoneNum);
                    }
                } else if ("IMAGE".equals(f.mimetype)) {//存数据表data id
                    contactSimpleInfo.setPhotoId(f.id);
                }
            }
            mergeCache.setSimpleContactDataById(id, contactSimpleInfo);
        }
        return contactSimpleInfo;
    }

    /**
     * 从数据库查询与RawContactId对应的联系人信息
     *
     * @param id 联系人RawContact ID
     * @return 该联系人所有字段ID列表
     */
    private ArrayList<Integer> queryMergeEntityByDB(int id) {
        ArrayList<Integer> idFields = new ArrayList<Integer>();
        // Fetches every Data row of one raw contact. A row for which Field.newInstance returns
        // null is neither listed nor cached.
        Cursor dataCursor = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
        try {
            // A null cursor leaves the result empty, and that empty list is what gets cached.
            if (dataCursor != null) {
                while (dataCursor.moveToNext()) {
                    //转换成Data对象
                    Data data = cursorToContactData(dataCursor);
                    Field f = Field.newInstance(data);// 封装字段
                    if (f != null) {
                        idFields.add(f.id);
                        mergeCache.setFieldByFieldId(f.id, f);// 加入到内存缓存中

                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even when the conversion throws.
            if (dataCursor != null) {
                dataCursor.close();
            }
        }
        return idFields;
    }

    /**
     * 将手机中的联系人(来自未合并缓存中的数据)按姓名和电话号码进行一次类目排序
     *
     * @return 返回排序分好类目的图列表
     */
    @Override
    public Map<String, List<List<ContactSimpleInfo>>> getAllMergeContactsBySimple() {
        //按姓名分类的键为name_姓名，按电话分类的键为phone_电话
        //所有联系人ID
        Map<Integer, ContactSimpleInfo> allSimpleMap = new HashMap<Integer, ContactSimpleInfo>();
        // allSimpleMap is filled as a side effect of the scan. As an example, take contact 1 named
        // Ann with phone p, contact 2 named Ann with no phone, and contact 3 named Bob with phone
        // p. The keys are name_Ann {1,2}, name_Bob {3} and phone_p {1,3}. buildResult drops the
        // single name_Bob and joins the other two into the group {1,2,3}.
        HashMap<String, Set<Integer>> cacheMap = initAllContactCache(allSimpleMap);
        //自己简单分类
        List<List<ContactSimpleInfo>> mergeList = buildResult(cacheMap, allSimpleMap);
        //进行自动合并和手动合并分类
        return findAutoAndManualContacts(mergeList, allSimpleMap);
    }

    /**
     * 用电话和姓名去找出可以自动合并的联系人
     *
     * @param mergeList    按姓名和电话初步分好的组
     * @param allSimpleMap 所有联系人
     * @return 自动合并列表和手动合并列表
     */
    private Map<String, List<List<ContactSimpleInfo>>> findAutoAndManualContacts(List<List<ContactSimpleInfo>> mergeList, Map<Integer, ContactSimpleInfo> allSimpleMap) {
        // When mergeList is empty the loop never runs, and both entries are stored as null, not as
        // empty lists.
        Map<String, List<List<ContactSimpleInfo>>> result = new HashMap<String, List<List<ContactSimpleInfo>>>();
        List<List<ContactSimpleInfo>> resultAutoMergeList = null;
        List<List<ContactSimpleInfo>> resultManualMergeList = null;
        for (List<ContactSimpleInfo> list : mergeList) {
            HashMap<String, Set<Integer>> autoMergeMap = findAutoContactIds(list);
            // buildResult fills this with the ids of keys that held a single contact, and those
            // ids become the manual candidates.
            Set<Integer> manualContactsSet = new HashSet<Integer>();
            //进行过滤会和并之联系人的分类
            List<List<ContactSimpleInfo>> autoMergeList = buildResult(autoMergeMap, allSimpleMap, manualContactsSet);
            if (resultAutoMergeList == null) {
                // The first round's list becomes the accumulator, and later rounds append to that
                // same object.
                resultAutoMergeList = autoMergeList;
            } else {
                resultAutoMergeList.addAll(autoMergeList);
            }
            // Runs after the auto groups of this round are known, so that contacts already placed
            // in an auto group are skipped.
            HashMap<String, Set<Integer>> manualMergeMap = findManualContactIds(manualContactsSet, allSimpleMap, autoMergeList);
            List<List<ContactSimpleInfo>> manualMergeList = buildResult(manualMergeMap, allSimpleMap);
            if (resultManualMergeList == null) {
                resultManualMergeList = manualMergeList;
            } else {
                resultManualMergeList.addAll(manualMergeList);
            }
        }
        result.put("auto_merge_list", resultAutoMergeList);
        result.put("manual_merge_list", resultManualMergeList);
        return result;
    }

    /**
     * 找出有相同联系人名字的联系人
     *
     * @param manualContactsSet 需要手工合并中得所有联系人ID
     * @param allSimpleMap       所有联系人
     * @return 找出和相同联系人名字和未合并的联系人进行分组
     */
    private HashMap<String, Set<Integer>> findManualContactIds(Set<Integer> manualContactsSet, Map<Integer, ContactSimpleInfo> allSimpleMap, List<List<ContactSimpleInfo>> autoMergeList) {
        // The keys here are the bare trimmed name and the normalized phone, without the "name_"
        // and "phone_" prefixes. A contact with no name is skipped entirely, phones included.
        HashMap<String, Set<Integer>> namePhoneMap = new HashMap<String, Set<Integer>>();
        for (Integer contactId : manualContactsSet) {
            ContactSimpleInfo contactSimpleInfo = allSimpleMap.get(contactId);
            boolean isContainsAuto = false;
            for (List<ContactSimpleInfo> groupAutoList : autoMergeList) {
                if (groupAutoList.contains(contactSimpleInfo)) {
                    isContainsAuto = true;
                    break;
                }
            }
            if (!isContainsAuto) {
                String name = contactSimpleInfo.getName();
                String allPhoneNum = contactSimpleInfo.getAllPhoneNumber();
                if (!TextUtils.isEmpty(name)) {
                    //进入一次有相同联系人名字分类
                    Set<Integer> nameAllList = namePhoneMap.get(name);
                    if (nameAllList == null) {
                        nameAllList = new HashSet<Integer>();
                    }
                    nameAllList.add(contactSimpleInfo.getRawContactId());
                    namePhoneMap.put(name, nameAllList);
                    //进入一次未合并电话分类
                    if (!TextUtils.isEmpty(allPhoneNum)) {
                        String[] phoneList = allPhoneNum.split(",");
                        // A value made only of commas splits into an empty array, and continue
                        // then moves on to the next contact.
                        if (phoneList == null || phoneList.length == 0) {
                            continue;
                        }
                        for (String phone : phoneList) {
                            String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                            Set<Integer> mergeAllList = namePhoneMap.get(buildPhone);
                            if (mergeAllList == null) {
                                mergeAllList = new HashSet<Integer>();
                            }
                            mergeAllList.add(contactSimpleInfo.getRawContactId());
                            namePhoneMap.put(buildPhone, mergeAllList);
                        }
                    }
                }
            }
        }
        return namePhoneMap;
    }

    /**
     * 找出自动能进行合并的联系人
     *
     * @param list 已经分好类的联系人
     * @return 自动合并分好类的联系人
     */
    private HashMap<String, Set<Integer>> findAutoContactIds(List<ContactSimpleInfo> list) {
        // Keys are name + "_" + normalized phone, or name + "_" for a contact without phones. In
        // the example group {1,2,3}, Ann with p creates "Ann_p" {1}, and phone-less Ann finds it
        // through getSameNameMapKey, giving {1,2}. Bob creates "Bob_p" {3}, a single that
        // buildResult discards. With the order reversed, phone-less Ann makes "Ann_" first and Ann
        // with p joins it, with the same result.
        HashMap<String, Set<Integer>> namePhoneMap = new HashMap<String, Set<Integer>>();
        for (ContactSimpleInfo contactSimpleInfo : list) {
            String name = contactSimpleInfo.getName();
            String allPhoneNum = contactSimpleInfo.getAllPhoneNumber();
            // Only a contact lacking both name and phones is skipped. A name of null with phones
            // gives keys such as "null_" + phone through string concatenation, so nameless
            // contacts sharing a number share a key.
            if (allPhoneNum == null && name == null) {
                continue;
            }
            if (TextUtils.isEmpty(allPhoneNum)) {
                // A contact without phones joins the first existing key that contains its name
                // followed by an underscore. The key must start with that text, and HashMap
                // iteration order decides which key is first. If no such key exists,
                // the key becomes the name plus an underscore.
                String mapKey = getSameNameMapKey(name, namePhoneMap);
                Set<Integer> mergeAllList = namePhoneMap.get(mapKey);
                if (mergeAllList == null) {
                    mapKey = name + "_";
                    mergeAllList = namePhoneMap.get(mapKey);
                    if (mergeAllList == null) {
                        mergeAllList = new HashSet<Integer>();
                    }
                }
                mergeAllList.add(contactSimpleInfo.getRawContactId());
                namePhoneMap.put(mapKey, mergeAllList);
            } else {
                String[] phoneList = allPhoneNum.split(",");
                if (phoneList == null || phoneList.length == 0) {
                    continue;
                }
                for (String phone : phoneList) {
                    String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                    //键为 姓名_
                    String mapKey = name + "_";
                    Set<Integer> mergeAllList = namePhoneMap.get(mapKey);
                    if (mergeAllList == null) {
                        //键为 姓名_电话
                        mapKey = name + "_" + buildPhone;
                        mergeAllList = namePhoneMap.get(mapKey);
                        if (mergeAllList == null) {
                            mergeAllList = new HashSet<Integer>();
                        }
                    }
                    mergeAllList.add(contactSimpleInfo.getRawContactId());
                    namePhoneMap.put(mapKey, mergeAllList);
                }
            }
        }
        return namePhoneMap;
    }

    /**
     * 待处理的联系人中的姓名名字一样的添加
     *
     * @param name 联系人姓名
     * @param namePhoneMap 已分类的键
     * @return 含有该姓名的键，找不到时返回姓名本身
     */
    private String getSameNameMapKey(String name, HashMap<String, Set<Integer>> namePhoneMap) {
        if (namePhoneMap != null) {
            // The first key in HashMap order that starts with name plus an underscore wins. If
            // none matches, the plain name is returned.
            Iterator<String> iterator = namePhoneMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.startsWith(name + "_")) {
                    name = key;
                    break;
                }
            }
        }
        return name;
    }

    /**
     * 根据姓名归类后的信息分组结合
     *
     * @param cacheMap      联系人姓名
     * @param allSimpleMap 所有联系人
     * @return 返回分组后的
     */
    private List<List<ContactSimpleInfo>> buildResult(HashMap<String, Set<Integer>> cacheMap, Map<Integer, ContactSimpleInfo> allSimpleMap) {
        // Passing null discards single-id keys without recording their ids.
        return buildResult(cacheMap, allSimpleMap, null);
    }

    /**
     * 根据姓名归类后的信息分组结合
     *
     * @param cacheMap       联系人姓名
     * @param allSimpleMap  所有联系人
     * @param deleteCacheMap 需要过滤的组
     * @return 返回分组后的
     */
    private List<List<ContactSimpleInfo>> buildResult(HashMap<String, Set<Integer>> cacheMap, Map<Integer, ContactSimpleInfo> allSimpleMap, Set<Integer> deleteCacheMap) {
        //需要过滤
        Iterator<Set<Integer>> cacheValueSet = cacheMap.values().iterator();
        // The first pass removes keys holding zero or one id, since they cannot join two contacts.
        // Both passes change cacheMap in place, and the loop below empties it, so the caller's map
        // and its sets are consumed.
        while (cacheValueSet.hasNext()) {
            Set<Integer> valueSet = cacheValueSet.next();
            if (valueSet.size() <= 1) {
                if (deleteCacheMap != null) {
                    deleteCacheMap.addAll(valueSet);
                }
                cacheValueSet.remove();
            }
        }
        List<List<ContactSimpleInfo>> result = new ArrayList<List<ContactSimpleInfo>>();
        // Builds connected groups: each round removes one remaining set and absorbs every
        // remaining set that shares an id with it, until none does. The order of groups and of
        // members inside a group follows HashMap and HashSet iteration.
        while (true) {
            if (cacheMap.size() == 0) {
                break;
            }
            Iterator<Set<Integer>> sortValueSet = cacheMap.values().iterator();
            //第一个组的交集
            Set<Integer> fisrtSet = sortValueSet.next();
            sortValueSet.remove();
            while (sortValueSet.hasNext()) {
                //判断每一组和当前存在交集就合并
                Set<Integer> whileSet = sortValueSet.next();
                if (!Collections.disjoint(fisrtSet, whileSet)) {
                    fisrtSet.addAll(whileSet);
                    sortValueSet.remove();
                }
            }
            //第2次校对
            boolean merged = true;
            while (merged) {
                merged = false;
                Iterator<Set<Integer>> twoValueSet = cacheMap.values().iterator();
                while (twoValueSet.hasNext()) {
                    Set<Integer> twoWhileSet = twoValueSet.next();
                    if (!Collections.disjoint(fisrtSet, twoWhileSet)) {
                        fisrtSet.addAll(twoWhileSet);
                        twoValueSet.remove();
                        merged = true;
                    }
                }
            }
            List<ContactSimpleInfo> groupSimpleList = new ArrayList<ContactSimpleInfo>();
            for (Integer rawContactId : fisrtSet) {
                // Every id in cacheMap was put into allSimpleMap by the same scan, so each lookup
                // here finds an entry.
                groupSimpleList.add(allSimpleMap.get(rawContactId));
            }
            result.add(groupSimpleList);
        }
        return result;
    }


    /**
     * 设置任务是否需要继续运行还是结束运行
     *
     * @param isCancel 是否需要终结服务
     */
    @Override
    public void setCancel(boolean isCancel) {
        // Checked per visited row during the scan, before each group in mergeAll and at the start
        // of mergeOne.
        this.isCancel = isCancel;
    }

    /**
     * 是否有终结服务
     */
    public boolean isCancel() {
        return this.isCancel;
    }

    /**
     * 创建姓名电话缓存
     */
    private HashMap<String, Set<Integer>> initAllContactCache(Map<Integer, ContactSimpleInfo> allSimpleMap) {
        //缓存下全部联系人
        return getAllContactCache(allSimpleMap);
    }

    /**
     * 生成所有联系人的姓名和电话的缓存
     * 根据姓名_电话去分类
     */
    private HashMap<String, Set<Integer>> getAllContactCache(final Map<Integer, ContactSimpleInfo> allSimpleMap) {
        Long start = System.currentTimeMillis();
        // Also resets isCancel, so a cancel set before the scan begins has no effect on it.
        clear();//清空缓存防止数据混乱
        final HashMap<String, Set<Integer>> cacheMap = new HashMap<String, Set<Integer>>();
        // Three placeholders, filled in order by whereParams, limit the traversal to structured
        // name, phone and photo rows.
        final String where = "( " +
                ContactsContract.Data.MIMETYPE + "=? or " +
                ContactsContract.Data.MIMETYPE + "=? or " +
                ContactsContract.Data.MIMETYPE + "=? )";
        final String[] whereParams = new String[]{
                StructuredName.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE,
                Photo.CONTENT_ITEM_TYPE
        };
        //从原来的DB中查询出姓名、电话和头像的数据
        contactDao.traverseContactData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int cur, int total) {
                // After a cancel, every row gets false without being filed, leaving cacheMap and
                // allSimpleMap only partly built.
                if (isCancel) {
                    return false;
                }
                //按姓名电话去分类
                putNamePhone2Map(cacheMap, data, allSimpleMap);
                return true;
            }
        }, where, whereParams, ContactsContract.Data._ID);
        // The count is the number of raw contacts that had at least one visited row.
        Log.d(TAG, "initAllContactCache find:" + allSimpleMap.size() + " datas");
        Log.d(TAG, "getAllContactCache time:" + (System.currentTimeMillis() - start));
        return cacheMap;
    }

    /**
     * Each row updates both maps for its raw contact. A name "  Ann " goes under "name_Ann" and
     * sets the name to "Ann". Phones "a" then "b" go under "phone_" + normalized text and build
     * allPhoneNumber "a,b" from the raw text, with no trailing comma. A photo row stores data.cid,
     * the row's _id, as photoId.
     */
    private void putNamePhone2Map(HashMap<String, Set<Integer>> cacheMap, Data data, Map<Integer, ContactSimpleInfo> allSimpleMap) {
        String dataMimeType = data.mimetype;
        int contactId = data.rawContactId;
        //分别准备姓名和号码
        ContactSimpleInfo simpleInfo = allSimpleMap.get(contactId);
        if (simpleInfo == null) {
            simpleInfo = new ContactSimpleInfo();
        }

        if (StructuredName.CONTENT_ITEM_TYPE.equals(dataMimeType)) {
            //取得姓名
            String basename = MergeContactUtil.getContactName(data);
            if (!TextUtils.isEmpty(basename)) {//没姓没名无法进行对比
                basename = basename.trim();
                //姓名前面加入标示
                String fullname = NAME_KEY + basename;
                Set<Integer> nameSet = cacheMap.get(fullname);
                if (nameSet == null) {
                    nameSet = new HashSet<Integer>();
                }
                nameSet.add(contactId);
                cacheMap.put(fullname, nameSet);
                //添加姓名
                simpleInfo.setName(basename);
                simpleInfo.setRawContactId(contactId);
            }
        } else if (Phone.CONTENT_ITEM_TYPE.equals(dataMimeType)) {
            String phone = data.data1;
            if (!TextUtils.isEmpty(phone)) {
                //电话
                String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                buildPhone = PHONE_KEY + buildPhone;
                Set<Integer> phoneSet = cacheMap.get(buildPhone);
                if (phoneSet == null) {
                    phoneSet = new HashSet<Integer>();
                }
                phoneSet.add(contactId);
                cacheMap.put(buildPhone, phoneSet);
                //添加电话
                String allPhoneNum = simpleInfo.getAllPhoneNumber();
                if (TextUtils.isEmpty(allPhoneNum)) {
                    simpleInfo.setAllPhoneNumber(phone);
                } else {
                    simpleInfo.setAllPhoneNumber(allPhoneNum + "," + phone);
                }
                simpleInfo.setRawContactId(contactId);
            }
        } else if (Photo.CONTENT_ITEM_TYPE.equals(dataMimeType)) {
            simpleInfo.setPhotoId(data.cid);
            simpleInfo.setRawContactId(contactId);
        }
        // Stored for every visited row, so a contact whose rows were all empty still gets an
        // entry, though this method sets no raw contact id for it.
        allSimpleMap.put(contactId, simpleInfo);
    }

    /**
     * 从游标中拿出联系人的前几个字段信息(到data6为止)
     */
    public Data cursorToContactDataNotFull(Cursor dataCursor) {
        // Reads only the first nine columns, so the query must list them in CONTACT_DATA_FIELDS
        // order. Any exception is logged, and the partly filled Data is returned.
        Data data = new Data();
        try {
            data.cid = dataCursor.getInt(0);
            data.mimetype = dataCursor.getString(1);
            data.rawContactId = dataCursor.getInt(2);
            data.data1 = dataCursor.getString(3);
            data.data2 = dataCursor.getString(4);
            data.data3 = dataCursor.getString(5);
            data.data4 = dataCursor.getString(6);
            data.data5 = dataCursor.getString(7);
            data.data6 = dataCursor.getString(8);
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
        return data;
    }

    /**
     * 从游标中拿出联系人的所有字段信息
     */
    public Data cursorToContactData(Cursor dataCursor) {
        // Any exception from a getter is logged, and the Data filled up to that column is
        // returned, not null.
        Data data = new Data();
        try {
            data.cid = dataCursor.getInt(0);
            data.mimetype = dataCursor.getString(1);
            data.rawContactId = dataCursor.getInt(2);
            data.data1 = dataCursor.getString(3);
            data.data2 = dataCursor.getString(4);
            data.data3 = dataCursor.getString(5);
            data.data4 = dataCursor.getString(6);
            data.data5 = dataCursor.getString(7);
            data.data6 = dataCursor.getString(8);
            data.data7 = dataCursor.getString(9);
            data.data8 = dataCursor.getString(10);
            data.data9 = dataCursor.getString(11);
            data.data10 = dataCursor.getString(12);
            data.data11 = dataCursor.getString(13);
            data.data12 = dataCursor.getString(14);
            data.data13 = dataCursor.getString(15);
            data.data14 = dataCursor.getString(16);
            // data15 is read as a blob because this column holds photo bytes.
            data.data15 = dataCursor.getBlob(17);
            data.stared = dataCursor.getInt(18);
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
        return data;
    }

    /**
     * 取出所选联系人的所有字段
     */
    @Override
    public List<Field> getSelectContactByIds(List<Integer> ids) {
        // Fields come contact by contact, in the order each contact's id list was read. Whatever
        // getFieldByFieldId returns is added, null included.
        List<Field> result = new ArrayList<Field>();
        for (Integer id : ids) {
            ArrayList<Integer> allField = getFullContactDataById(id);
            for (Integer fieldId : allField) {
                Field field = getFieldByFieldId(fieldId);
                result.add(field);
            }
        }
        return result;
    }

    /**
     * 对选中的想要合并的一组进行合并
     *
     * @param fullFiled   去掉的所有字段
     * @param selectFiled 选中合并的所有字段
     */
    @Override
    public void mergeOneGroup(final java.util.List<Field> fullFiled, final java.util.List<Field> selectFiled) {
        // Clears a previous cancel so this explicit merge runs, then applies whatever mergeOne
        // left queued. No count or progress is reported.
        isCancel = false;
        mergeOne(fullFiled, selectFiled);
        commit(ops);
    }

    /**
     * 将selectFiled中的字段合并到目标联系人中，其余字段和多余的联系人删除
     * 合并规则:(1)将必须姓名(有且只唯一)和头像(可选)提取到一个联系人中 (2)将电话、Email等其余字段取无重复合并项项放到对应联系人中 (3)清空上面合并其他多余的联系人
     *
     * @param fullFiled     去掉的所有字段
     * @param selectFiled 选中合并的所有字段
     */
    private void mergeOne(List<Field> fullFiled, List<Field> selectFiled) {
        if (isCancel) {
            return;
        }
        Set<Integer> allContactIds = new HashSet<Integer>();
        // 去掉所有与选择联系人中相同的项
        fullFiled.removeAll(selectFiled);
        List<Field> deleteFiled = fullFiled;// 做删除项
        // 确定目标联系人
        int selectContactId = validateAndFindSelectContactId(selectFiled);
        for (Field field : selectFiled) {
            Data data = field.toData();
            // Every selected field is written for the target raw contact, whichever contact it
            // came from.
            data.rawContactId = selectContactId;
            // A field owned by another contact is copied: an insert for the target is queued, then
            // a delete of the old row.
            if (field.cid != selectContactId) {
                // 若是图片则需要转为原图
                if ("IMAGE".equals(field.mimetype) && field.cid != 0) {
                    // The source raw contact id is set only while buildHDPhoto reads the full-size
                    // photo, then the target id is restored for the insert.
                    data.rawContactId = field.cid;
                    buildHDPhoto(data);
                    data.rawContactId = selectContactId;
                }
                // 如果是电话的话去除所有电话中的干扰符号
                if ("PHONE".equals(field.mimetype)) {
                    String buildPhone = MergeContactUtil.buildPhoneNumber(data.data1);
                    data.data1 = buildPhone;
                }
                insertRawContactData(data);
                deleteRawContactDataById(field.id);
            } else {
                // A field already on the target stays in place, unless it is a phone whose text
                // buildPhoneNumber changes. That phone is rewritten as an insert plus a delete.
                if ("PHONE".equals(field.mimetype)) {
                    String buildPhone = MergeContactUtil.buildPhoneNumber(data.data1);
                    if (!buildPhone.equals(data.data1)) {
                        data.data1 = buildPhone;
                        insertRawContactData(data);
                        deleteRawContactDataById(field.id);
                    }
                }
            }
            // Collects every raw contact touched, so the loop below can delete all but the target.
            allContactIds.add(field.cid);
        }
        // 删除列表中的项
        for (Field field : deleteFiled) {
            deleteRawContactDataById(field.id);
            allContactIds.add(field.cid);
        }
        // 删除多余联系人
        for (int rawContactId : allContactIds) {
            if (rawContactId != selectContactId) {// 要进行删除的联系人，deleteRawContactById
                deleteRawContactById(rawContactId);
            }
            // Every touched id, the target included, leaves the cache, so later reads reload the
            // merged state from the database. This happens when the operations are queued, before
            // they are committed.
            mergeCache.clearById(rawContactId);// 清理拿出的最新的结构
        }
    }

    /**
     * Replaces data15 with the bytes from ContactPhotoProxy for the raw contact's aggregate
     * contact id. If the stream is null or reading throws IOException, data15 keeps its earlier
     * value.
     */
    private void buildHDPhoto(Data data) {
        InputStream is = null;
        try {
            RawContact rawcontact = contactDao.queryRawContact(data.rawContactId);
            is = ContactPhotoProxy.openContactPhotoInputStream(context, rawcontact.contactId);
            if (is != null) {
                byte[] photoByte = StreamUtil.readBytes(is);
                data.data15 = photoByte;
            }
        } catch (IOException e) {
            LogUtil.e(e);
        } finally {
            //注意关闭流
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * 找到合并后的目标联系人：有姓名时取姓名所在的联系人，没有姓名时取第一个电话所在的联系人；
     * 姓名或头像出现多个时抛出异常
     *
     * @param selectFiled 选中需要更新姓名和头像的联系人字段列表
     * @return 返回最新Raw ContactId
     */
    private Integer validateAndFindSelectContactId(List<Field> selectFiled) {
        // Examples: [PHONE of 4, NAME of 9] gives 9. [PHONE of 4, PHONE of 5] gives 4, the first
        // phone. [EMAIL of 4] throws. Null entries are ignored.
        Integer selectContactId = null;
        Field name = null;
        Field photo = null;
        for (Field field : selectFiled) {
            if (field == null) {
                continue;
            }
            if ("NAME".equals(field.mimetype)) {
                if (name != null) {
                    throw new ValidateErrorException(
                            404, "合并联系人,找到多个相同name,old:" + name + ",new:" + field);
                }
                name = field;
                selectContactId = field.cid;
            } else if ("IMAGE".equals(field.mimetype)) {
                if (photo != null) {
                    throw new ValidateErrorException(404, "合并联系人,找到多个相同photo,old:" + photo + ",new:" + field);
                }
                photo = field;
            }
        }
        if (name == null) {
            for (Field field : selectFiled) {
                if (field != null) {
                    if ("PHONE".equals(field.mimetype)) {//只有电话号码
                        selectContactId = field.cid;
                        break;
                    }
                }
            }
        }
        if (selectContactId == null) {
            throw new ValidateErrorException(404, "合并联系人,未找到必填项[name:" + name + ",photo:" + photo);
        }
        return selectContactId;
    }

    /**
     * 插入一个字段
     */
    private void insertRawContactData(Data data) {
        // newCreateDataOperation appends to the shared ops, so the flush check must come first to
        // keep the pending batch bounded.
        if (ops.size() > DB_COMMIT_SIZE) {
            commit(ops);
        }
        contactDao.newCreateDataOperation(ops, data, data.rawContactId);
        Log.d(TAG, "insertRawContactData通过[data:" + data + "]插入成功");
    }

    /**
     * 通过RawContactId删除一个联系人
     *
     * @param id RawContactId
     */
    private void deleteRawContactById(int id) {
        if (ops.size() > DB_COMMIT_SIZE) {
            commit(ops);
        }
        // Removing the raw contact is queued like any other operation and takes effect only at the
        // next commit.
        ops.add(contactDao.newDeleteOpertion(id));
        Log.d(TAG, "deleteRawContactById通过[id:" + id + "]");
    }

    /**
     * 通过字段Id删除一个字段
     *
     * @param id Raw Contact Data
     */
    private void deleteRawContactDataById(int id) {
        if (ops.size() > DB_COMMIT_SIZE) {
            commit(ops);
        }
        ops.add(contactDao.newDeleteFieldDataOpertion(id));
        Log.d(TAG, "deleteRawContactDataById通过[id:" + id + "]");
    }

    /**
     * 合并所有联系人
     * 合并规则:(1)将必须姓名(有且只唯一)和头像(可选)提取到一个联系人中 (2)将电话、Email等其余字段取无重复合并项项放到对应联系人中 (3)清空上面合并其他多余的联系人
     *
     * @param mergeContacts 可以自动合并的联系人
     * @return 返回处理过的组的数量
     */
    @Override
    public int mergeAll(ArrayList<Set<Integer>> mergeContacts) {
        // Reports 1 percent and sleeps 250 ms before any work.
        mockProgress(1);
        isCancel = false;
        int count = 0;
        if (mergeContacts != null) {
            // Iterates over a shallow copy of the list, so changes to the caller's list do not
            // affect the loop.
            ArrayList<Set<Integer>> allMergeContacts = (ArrayList<Set<Integer>>) mergeContacts.clone();
            // Percent per group: 4 groups give 25, so progress reads 25, 50, 75 and 100. With no
            // groups this is float infinity, the loop is skipped, and only commit and finish run.
            float allListCount = 100.0F / allMergeContacts.size();
            if (allListCount == 100.0F){//最多合并数量为1
                mockProgress(50);
            }
            for (Set<Integer> groupSet : allMergeContacts) {
                // A cancel commits the operations of the groups finished so far, returns their
                // number and skips the finish callback below.
                if (isCancel) {
                    commit(ops);
                    return count;
                }
                List<Field> fullList = new ArrayList<Field>();
                List<Field> selectList = new ArrayList<Field>();
                Iterator<Integer> groupSetIter = groupSet.iterator();
                Field name = null;
                Field photo = null;
                // Set iteration order decides which contact's name and photo are kept. Only the
                // first NAME and the first IMAGE are selected, so validateAndFindSelectContactId
                // never sees two of either from this path.
                while (groupSetIter.hasNext()) {
                    Integer groupItemId = groupSetIter.next();
                    ArrayList<Integer> itemFieldIds = getFullContactDataById(groupItemId);
                    for (Integer fieldId : itemFieldIds) {
                        Field field = getFieldByFieldId(fieldId);
                        // 添加在所有列表中，不用考虑重复数据问题
                        fullList.add(field);
                        // 加入到合并列表中
                        // 把联系人的头像提取出来
                        if ("NAME".equals(field.mimetype)) {
                            if (name == null) {
                                name = field;
                                selectList.add(field);
                            }
                        } else if ("IMAGE".equals(field.mimetype)) {
                            if (photo == null) {
                                photo = field;
                                selectList.add(field);
                            }
                        } else if ("PHONE".equals(field.mimetype)) {
                            // Phones are compared after buildPhoneNumber, so numbers that
                            // normalize alike keep only the first field seen.
                            String fieldPhone = field.toData().data1;
                            fieldPhone = MergeContactUtil.buildPhoneNumber(fieldPhone);
                            boolean isExist = false;
                            for (Field selectField : selectList) {
                                //一次去过滤
                                if (!"PHONE".equals(selectField.mimetype)) {
                                    continue;
                                }
                                String selectPhoneList = selectField.toData().data1;
                                selectPhoneList = MergeContactUtil.buildPhoneNumber(selectPhoneList);
                                // 电话去重取其中的电话如有重复的过滤
                                if (fieldPhone.equals(selectPhoneList)) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist) {
                                selectList.add(field);
                            }
                        } else if ("EMAIL".equals(field.mimetype)) {
                            // 邮箱去重
                            filterSameData(field, selectList);
                        } else if ("ADDRESS".equals(field.mimetype)) {
                            filterSameData(field, selectList);
                        } else if ("GROUP".equals(field.mimetype)) {
                            filterSameData(field, selectList);
                        } else if ("NOTES".equals(field.mimetype)) {
                            filterSameData(field, selectList);
                        } else if ("EVENT".equals(field.mimetype)) {
                            filterSameData(field, selectList);
                        } else if ("WEBSITES".equals(field.mimetype)) {
                            filterSameData(field, selectList);
                        } else if ("ORGANIZATION".equals(field.mimetype)) {
                            filterSameData(field, selectList);
                        } else if ("IM".equals(field.mimetype)) {
                            filterSameData(field, selectList);
                        } else {// 以上没有匹配到，就直接取
                            // Any kind not listed above is kept every time, with no duplicate
                            // check.
                            selectList.add(field);
                        }
                    }
                }
                // A failed validation is logged and the next group is processed. Other exceptions,
                // such as the IllegalStateException from a failed commit, leave this method.
                try {
                    mergeOne(fullList, selectList);
                    Log.d(TAG, "成功合并group:" + groupSet);
                } catch (ValidateErrorException e) {
                    LogUtil.e("合并失败group:" + groupSet + ",msg:" + e.getErrorMsg() + ",msg:" + e.getMessage());
                    LogUtil.e(e);
                }
                //UI显示进度
                count++;
                float sum = count * allListCount;
                // With more than 100 groups the step is below 1. For 200 groups the first group
                // gives 0.5 and is not reported, and the second reports 1.
                if (sum >= 1) {//更新进度条
                    setDialogProgress((int) sum);
                }
            }
            // Applies the operations still queued after the last group, then signals the listener.
            // The argument to setDialogFinish is not used.
            commit(ops);
            setDialogFinish(100);
        }
        return count;
    }

    /**
     * Reports the given percent and then blocks the calling thread for 250 ms. An interrupt just
     * ends the sleep early and is swallowed.
     */
    public void mockProgress(int progress) {
        setDialogProgress(progress);
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
    }

    /**
     * 在新的merge组里过滤相同的email等需要合并的属性
     */
    private void filterSameData(Field field, List<Field> selectList) {
        boolean isExist = false;
        Data data = field.toData();
        if ("ORGANIZATION".equals(field.mimetype)) {
            String address = MergeContactUtil.getOrganization(data);
            for (Field selectField : selectList) {
                if (field.mimetype.equals(selectField.mimetype)) {
                    String selectAddress = MergeContactUtil.getOrganization(selectField.toData());
                    if (address.equals(selectAddress)) {
                        isExist = true;
                        break;
                    }
                }
            }
        } else if ("ADDRESS".equals(field.mimetype)) {
            String address = MergeContactUtil.getAddress(data);
            for (Field selectField : selectList) {
                if (field.mimetype.equals(selectField.mimetype)) {
                    String selectAddress = MergeContactUtil.getAddress(selectField.toData());
                    if (address.equals(selectAddress)) {
                        isExist = true;
                        break;
                    }
                }
            }
        } else if ("EVENT".equals(field.mimetype)) {
            for (Field selectField : selectList) {
                //类型一样
                //值也一样
                if (field.mimetype.equals(selectField.mimetype)) {
                    if (field.flag.equals(selectField.flag)) {
                        if (field.toData().data1.equals(selectField.toData().data1)) {
                            isExist = true;
                            break;
                        }
                    }
                }
            }
        } else {
            // A null data1 skips the comparison, so such a field is always added.
            if (data.data1 != null) {
                //去除首尾空格后比较
                String fieldEmail = data.data1.trim();
                for (Field selectField : selectList) {
                    if (field.mimetype.equals(selectField.mimetype)) {
                        Data selectD = selectField.toData();
                        if (selectD != null) {
                            String selectEmailList = selectD.data1;
                            if (selectEmailList != null && fieldEmail.equals(selectEmailList.trim())) {
                                isExist = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!isExist) {
            selectList.add(field);
        }
    }

    private void setDialogProgress(int progress) {
        // Only the upper bound is capped. mockProgress(1) and the per-group values stay at or
        // above 1.
        if (progress > 100) {
            progress = 100;
        }
        progressFactor[0] = progress;
        Bundle params = new Bundle();
        if (taskListener != null) {
            taskListener.onProgress(0, progressFactor, params);
        }
    }

    private void setDialogFinish(int progress) {
        Bundle params = new Bundle();
        if (taskListener != null) {
            taskListener.onFinish(params);
        }
    }

    /**
     * 通过组的Id,取得组的名字
     *
     * @param groupId 组的ID
     * @return 组的名字
     */
    @Override
    public String getGroupName(String groupId) {
        String result = null;
        // Returns null when loadGroup finds no group for the id.
        Group group = groupDao.loadGroup(groupId);
        if (group != null) {
            result = group.title;
        }
        return result;
    }

    /**
     * Flushing goes through digestDBBatchOperation so subclasses can override how a batch is
     * applied.
     */
    private void commit(ArrayList<ContentProviderOperation> ops) {
        digestDBBatchOperation(ops);
    }

    protected ContentProviderResult[] digestDBBatchOperation(ArrayList<ContentProviderOperation> ops) {
        // Returns null when there is nothing to apply. When applyBatch throws, the merge is
        // stopped with an IllegalStateException, so no later delete is queued or applied.
        ContentProviderResult[] results = null;
        if (ops != null && ops.size() > 0) {
            try {
                results = context.getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, ops);
                // Clearing after success lets the shared list start empty for the next batch. The
                // failure path clears it too, so the failed operations are dropped, not retried.
                ops.clear();
            } catch (Exception e) {
                LogUtil.e(e);
                ops.clear();
                // The stored commit size is halved plus one on each failure: the default 150
                // becomes 76, then 39.
                int commitSize = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", DB_COMMIT_SIZE);
                commitSize = commitSize / 2 + 1;
                SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE", commitSize);
                throw new IllegalStateException(e);
            }
        }
        return results;
    }

    /**
     * A cache miss queries the Data row by _id and caches the Field when one is built. The result
     * is null when no row matches or Field.newInstance returns null, and that miss is not cached,
     * so it is queried again next time.
     */
    @Override
    public Field getFieldByFieldId(int fieldId) {
        Field field = mergeCache.getFieldByFieldId(fieldId);
        if (field == null) {
            Log.d(TAG, "find FieldByFieldId for DB");
            Cursor dataCursor = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, ContactsContract.Data._ID + "=?", new String[]{String.valueOf(fieldId)}, null);
            try {
                if (dataCursor != null) {
                    if (dataCursor.moveToNext()) {
                        Data data = cursorToContactData(dataCursor);
                        field = Field.newInstance(data);
                        if (field != null) {
                            mergeCache.setFieldByFieldId(field.id, field);
                        }
                    }
                }
            } finally {
                if (dataCursor != null) {
                    dataCursor.close();
                }
            }
        }
        return field;
    }

    @Override
    public void setTaskListener(ProgressListener mergeListener) {
        // Replaces any earlier listener. Passing null turns off progress and finish reports.
        this.taskListener = mergeListener;
    }
}
