/*
 * Builds a shared cache that maps formatted phone numbers to contact names and sort keys, and uses
 * it to label, order and merge SMS conversations. loadAllPhoneNo2DisplayNameMap reads contact data
 * rows of the phone and name types and groups them by raw contact id into SmsConversation objects.
 * It then fills each one's pinyin from the raw contacts' sort_key and re-keys the result by phone
 * number. getNameByPhone, getPhoneAndName and sortSmsConversation read that map, so they find no
 * contact until a load has run. buildSamePhoneNumber separately records which conversations share
 * a number, and getSameConversation reads that record.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 联系人缓存  单例
 */
public final class ContactNameCache {

    /**
     * Created lazily by getInstance; clear() drops it, so the next getInstance call builds a new
     * instance with the context it is given.
     */
    private static ContactNameCache self = null;

    private Context context;

    private ContactNameCache(Context context) {
        super();
        this.context = context;
    }

    /**
     * The outer check avoids locking once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances. The context passed on any later call is
     * ignored.
     */
    public static ContactNameCache getInstance(Context context) {
        if (self == null) {
            synchronized (ContactNameCache.class) {
                if (self == null) {
                    self = new ContactNameCache(context);
                }
            }
        }
        return self;

    }

    /**
     * cursorToContactData reads columns 0 to 3 by index, so _id, mimetype, raw_contact_id and
     * data1 must stay first and in this order.
     */
    private static final String[] CONTACT_DATA_FIELDS = new String[] { "_id",
            "mimetype", "raw_contact_id", "data1", "data2", "data3", "data4",
            "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12",
            "data13", "data14", "data15", "starred" };
    //联系人列表
    private Map<String, ContactNamePinyin> contactPhone2Name = new Hashtable<String, ContactNamePinyin>();

    //号码相同的会话
    private Map<String, Set<SmsConversation>> samePhoneNumMap = new HashMap<String, Set<SmsConversation>>();
    /**
     *  重新加载所有数据
     */
    public void loadAllData() {
        loadAllPhoneNo2DisplayNameMap();
    }

    /**
     * 加载所有电话号码和联系人 数据
     */
    public void loadAllPhoneNo2DisplayNameMap() {
        // Each raw contact gets at most one SmsConversation, which collects its name row and phone
        // row as the cursor reaches them.
        Map<Integer, SmsConversation> phone2NameMap = new HashMap<Integer, SmsConversation>();//加载所有联系人 key = Raw_contant_id ，value = 相关SmsConversation 信息
        String where = "mimetype = ? or mimetype = ? ";
        String[] selectArgs = new String[] { "vnd.android.cursor.item/phone_v2",
                "vnd.android.cursor.item/name" };

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    RawContactDaoImpl.CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, where,
                    selectArgs, null);

            // The null check covers a provider that returns no cursor; the map then stays empty
            // and the phone map ends up empty.
            while (c != null && c.moveToNext()) {
                Data data = cursorToContactData(c);

                if (data != null) {
                    findNameAndPhone(phone2NameMap, data);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (c != null) {
                c.close();
                c = null;
            }
        }
//      给联系人匹配 拼音
        findContactPinyin(phone2NameMap);

//      将上面查出来的数据（rawContactId为key，SmsConversation为value）变为（联系人电话为key，ContactNamePinyin为value）
        contactPhone2Name = loadNameAndPhoneForMap(phone2NameMap);
    }

    /**
     * Turns the raw-contact-keyed map into one keyed by phone. When two contacts format to the
     * same number, whichever HashMap iteration reaches last wins. A contact with a name row but no
     * phone row is stored under a null key, which HashMap accepts. Null is returned only for a
     * null argument.
     */
    private Map<String, ContactNamePinyin> loadNameAndPhoneForMap(
            Map<Integer, SmsConversation> phone2NameMap) {
        Map<String, ContactNamePinyin> phoneAndName = null; //key 为联系人电话，value 为联系人名称和拼音
        if (phone2NameMap == null) {
            return null;
        }
        phoneAndName = new HashMap<String, ContactNamePinyin>();
        for (SmsConversation sms : phone2NameMap.values()) {
            String name = sms.getName();//联系人名称
            String phone = sms.getAddress(); //联系人电话
            String pinyin = sms.getPinyin();
            ContactNamePinyin namePinyin = new ContactNamePinyin(name, pinyin);
            phoneAndName.put(phone, namePinyin);
        }
        return phoneAndName;
    }

    private void findContactPinyin(Map<Integer, SmsConversation> phone2NameMap) {
        String rowIdWhere = getWhereByRowContactIds(phone2NameMap.keySet());
        loadAllContactPinyi(rowIdWhere, phone2NameMap);
    }

    /**
     * Builds an SQL IN clause from the ids, e.g. {5, 9} gives "_id in ( 5,9 ) ". An empty set
     * gives an empty list; loadAllContactPinyi catches and logs any exception its query raises.
     */
    private String getWhereByRowContactIds(Set<Integer> keySet) {
        StringBuilder sb = new StringBuilder();
        sb.append("_id");
        sb.append(" in ( ");
        int i = 0;
        for (Integer rawContactId : keySet) {
            // Puts a comma before every id except the first.
            if (i > 0) {
                sb.append(",");
            }
            sb.append(rawContactId);
            i ++ ;
        }
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * 通过联系人ID（rawContactID） 查询 sort_key，写入对应会话的拼音
     *
     * @param allRowIdWhere rawContactID 查询条件
     * @param phone2NameMap key = raw_contact_id ，value = 相关SmsConversation 信息
     */
    public  void loadAllContactPinyi(String allRowIdWhere, Map<Integer, SmsConversation> phone2NameMap) {

        String[] sortKeyCols = new String[] { "_id", "sort_key" };
        // Raw contacts marked deleted are excluded, so their conversations keep a null pinyin.
        String where = allRowIdWhere  + " and " + "deleted = 0 ";

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    RawContactDaoImpl.CONTENT_URI_RAWCONTACT, sortKeyCols, where, null,
                    null);

            String sortKey = null;
            // If the provider returns a null cursor, this call throws and the catch below logs it,
            // leaving every pinyin unset.
            while (c.moveToNext()) {
                int rawContactId = c.getInt(0);
                // The int is autoboxed to Integer to match the map's keys; rows whose id is not in
                // the map are skipped.
                SmsConversation conversation = phone2NameMap.get(rawContactId);
                if (conversation != null) {
                    sortKey = c.getString(1);
                    conversation.setPinyin(sortKey);
                }

            }

        } catch (Exception e) {
            // On any error the load stops here: conversations filled so far keep their sort key
            // and the rest stay null.
            Log.w("ContactNameCache", "查询联系人的拼音时错误！ ", e);
        }finally {
            if(c != null){
                c.close();
            }
        }
    }

    /**
     * Each data row updates the SmsConversation of its raw contact, creating it on first sight, so
     * name and phone rows can arrive in any order. A contact with several phone rows keeps only
     * the formatted number of the last one read as its address.
     */
    private void findNameAndPhone(Map<Integer, SmsConversation> phone2NameMap, Data data) {
        SmsConversation tempSms = null;
        int rawContactId = data.rawContactId;
        String phone = null;
        String name = null;
        if (data.mimetype.equals("vnd.android.cursor.item/phone_v2")) { //联系人电话
            phone = data.data1;
            phone = SmsUtil.formatPhone(phone);

            tempSms = phone2NameMap.get(rawContactId);
            if (tempSms == null) {
                tempSms = new SmsConversation();
            }
            tempSms.setAddress(phone);
            phone2NameMap.put(rawContactId, tempSms);
        }
        if (data.mimetype.equals("vnd.android.cursor.item/name")) { //联系人名称

            name = data.data1;
            tempSms = phone2NameMap.get(rawContactId);
            if (tempSms == null) {
                tempSms = new SmsConversation();
            }
            tempSms.setName(name);
            phone2NameMap.put(rawContactId, tempSms);
        }

    }

    /**
     * Always returns a Data object; if reading a column throws, the stack trace is printed and the
     * fields not yet read keep their defaults.
     */
    public Data cursorToContactData(Cursor dataCursor) {
        Data data = new Data();
        try {
            data.cid = dataCursor.getInt(0);
            data.mimetype = dataCursor.getString(1);
            data.rawContactId = dataCursor.getInt(2);
            data.data1 = dataCursor.getString(3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }


    //获取联系人名称
    public ContactNamePinyin getNameByPhone(String phone) {
        // The number is formatted the same way the stored keys were, so differently written
        // numbers can match; null means no contact.
        phone = SmsUtil.formatPhone(phone);
        return contactPhone2Name.get(phone);
    }
    //有联系人名称时返回名称，否则返回号码
    public String getPhoneAndName(String phone){
        // Falls back to the formatted number when there is no entry or the name is null or "",
        // e.g. a contact with an empty name yields its number.
        phone = SmsUtil.formatPhone(phone);
        ContactNamePinyin namePinyi = contactPhone2Name.get(phone);
        String name = phone;
        if(namePinyi != null ) {
            name = namePinyi.getName();
            if(name == null || name.equals("")){
                name = phone ;
            }
        }
        return name;
    }

    //清空单例
    public static void clear() {
        // Only the static reference is cleared; callers still holding the old instance keep its
        // data.
        self = null;
    }

    /**
     * Value stored per phone number; pinyin holds the raw contact's sort_key, which may still
     * contain Chinese characters until sortSmsConversation strips them.
     */
    public static class ContactNamePinyin {

        private String name;//联系人名称
        private String pinyin;// 通过联系人姓名转拼音

        public ContactNamePinyin() {

        }

        public ContactNamePinyin(String name, String pinyin) {
            this.name = name;
            this.pinyin = pinyin;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPinyin() {
            return pinyin;
        }

        public void setPinyin(String pinyin) {
            this.pinyin = pinyin;
        }
    }

    /**
     * 给短信 *** 分类
     * @param allSms 所有短信
     * @return 经过分类后的短信数组
     */
    public ArrayList<SmsConversation> sortSmsConversation(List<SmsConversation> allSms){
        // Conversations with a known contact come first and unknown numbers after; each group is
        // ordered by SmsConversation's own compareTo. Each passed-in conversation has its name and
        // pinyin overwritten.
        ArrayList<SmsConversation> hasNameList = new ArrayList<SmsConversation>();
        ArrayList<SmsConversation> unNameList = new ArrayList<SmsConversation>();

        for (SmsConversation smsConver : allSms) { //所有短信
            String formatPhone = SmsUtil.formatPhone(smsConver.getAddress());
            ContactNamePinyin  cnp = this.getNameByPhone(formatPhone);
            if (cnp != null){//有联系人的短信
                String name = cnp.getName();
                String pinyin = cnp.getPinyin();
                if (!TextUtils.isEmpty(pinyin)){//去掉拼音中的汉字
                    // Removes characters in the range U+4E00 to U+9FA5, e.g. "zhang张san三" becomes
                    // "zhangsan".
                    pinyin = pinyin.replaceAll("[\u4e00-\u9fa5]", "");
                }
                smsConver.setPinyin(pinyin);
                smsConver.setName(name);
                hasNameList.add(smsConver);
            }else{//无联系人的短信
                // An unknown number serves as both name and sort key, so these entries still sort,
                // by number.
                smsConver.setName(formatPhone);
                smsConver.setPinyin(formatPhone);
                unNameList.add(smsConver);
            }
        }
        // Sorting the two lists separately keeps every contact ahead of every unknown number.
        Collections.sort(hasNameList);
        Collections.sort(unNameList);
        hasNameList.addAll(unNameList);
        return hasNameList;
    }

    /**
     * Returns null for a null or empty number, or for a number not seen by the last
     * buildSamePhoneNumber call.
     */
    public Set<SmsConversation> getSameConversation(String phoneNumber) {

        Set<SmsConversation> set = null;
        if(TextUtils.isEmpty(phoneNumber)){
            return set;
        }
        phoneNumber = SmsUtil.formatPhone(phoneNumber);
        set = this.samePhoneNumMap.get(phoneNumber);
        return set;
    }

    /**
     * Merges conversations whose addresses format to the same number. The first one for each
     * number goes into the result, and later ones add their count to it, so A (count 3) then B
     * (count 5) on one number leaves A in the result with count 8. A is changed in place, and the
     * set for that number holds both A and B.
     */
    public List<SmsConversation> buildSamePhoneNumber(List<SmsConversation> allSms) {
        Map<String, Set<SmsConversation>> tempSamePhoneNumMap = new HashMap<String, Set<SmsConversation>>();
        List<SmsConversation> resultSmsList = new ArrayList<SmsConversation>();
        for (SmsConversation smsConver : allSms) {
            String formatPhone = SmsUtil.formatPhone(smsConver.getAddress());
            Set<SmsConversation> samePhoneSet = tempSamePhoneNumMap.get(formatPhone);
            if (samePhoneSet == null) {
                samePhoneSet = new HashSet<SmsConversation>();
            }
            samePhoneSet.add(smsConver);
            tempSamePhoneNumMap.put(formatPhone, samePhoneSet);
            // A size above 1 means an earlier conversation with this number is already in the
            // result; a linear scan finds it.
            if (samePhoneSet.size() > 1) {//已有号码相同的会话，合并短信条数
                for (SmsConversation resultSms : resultSmsList) {
                    String resultFormatPhone = SmsUtil.formatPhone(resultSms.getAddress());
                    if (resultFormatPhone.equals(formatPhone)) {
                        int addCount = resultSms.getCount() + smsConver.getCount();
                        resultSms.setCount(addCount);
                        break;
                    }
                }
            } else {
                resultSmsList.add(smsConver);
            }
        }
        // The shared map is replaced only once the loop finishes, so getSameConversation sees
        // either the old grouping or the full new one.
        samePhoneNumMap = tempSamePhoneNumMap;
        return resultSmsList;
    }
}
