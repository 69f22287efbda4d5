/*
 * Caches contact display names keyed by normalized phone number, so MMS code can show a name for a
 * message address. A single shared instance holds the cache. setContactByPhoneNumSet clears the
 * cache and builds quoted, comma-joined number lists. getRawContactListByPhoneNos finds phone data
 * rows matching such lists and, for each one, looks up the raw contact's structured-name row. That
 * stores the name under the row's formatted number. getContactNameByAddress then reads the cache.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 显示联系人名称工厂
 * 
 */
public final class ContactNameFactory {

    public static final Uri CONTENT_URI_RAWCONTACT = RawContacts.CONTENT_URI;

    public static final Uri CONTENT_URI_RAWCONTACT_DATA = Data.CONTENT_URI;

    /**
     * Column indexes are fixed by this order: the lookups read index 2 as the raw contact id and
     * index 3 as DATA1.
     */
    private static final String[] CONTACT_DATA_FIELDS = new String[] { Data._ID,// 0
            Data.MIMETYPE,// 1
            Data.RAW_CONTACT_ID,// 2
            Data.DATA1,// 3
            Data.DATA2,// 4
            Data.DATA3,// 5
            Data.DATA4,// 6
            Data.DATA5,// 7
            Data.DATA6,// 8
            Data.DATA7,// 9
            Data.DATA8,// 10
            Data.DATA9,// 11
            Data.DATA10,// 12
            Data.DATA11,// 13
            Data.DATA12,// 14
            Data.DATA13,// 15
            Data.DATA14,// 16
            Data.DATA15,// 17
            Data.STARRED // 18
    };

    private Context context;

    /**
     * Keys are SmsUtil.formatPhone output, so writers and readers normalize numbers the same way.
     */
    private Map<String, String> allContactname;

    /**
     * Created by the first getInstance call; the context passed then is kept, and contexts from
     * later calls are ignored.
     */
    private static ContactNameFactory factory = null;

    private ContactNameFactory(Context ctx) {
        this.context = ctx;
        this.allContactname = new HashMap<String, String>();
    }

    /***
     * 查询联系人数据
     *
     */
    public void setContactByPhoneNumSet(Set<String> phoneSet) {
        // Clears the cache first, so names from an earlier number set never survive into a new
        // one.
        allContactname.clear();
        StringBuilder phoneNoSb = new StringBuilder();
        StringBuilder otherPhoneNoSb = new StringBuilder();
        // For the set {"123"} this builds "'123'," and "'+86123',"; each number is quoted and
        // followed by a comma.
        for (String phoneNo : phoneSet) {
            phoneNoSb.append("'").append(phoneNo).append("'").append(",");
            otherPhoneNoSb.append("'").append("+86").append(phoneNo).append("'").append(",");
        }

        // Removes the trailing comma from both lists; with an empty set both builders stay empty
        // and nothing is trimmed.
        if (phoneNoSb.length() != 0) {
            int phoneLength = phoneNoSb.length();
            phoneNoSb.delete(phoneLength - 1, phoneLength);
            int otherPhoneLength = otherPhoneNoSb.length();
            otherPhoneNoSb.delete(otherPhoneLength - 1, otherPhoneLength);
        }
    }

    public String getContactNameByAddress(String address) {
        // Returns null when no name was cached for the normalized address.
        return this.allContactname.get(SmsUtil.formatPhone(address));
    }

    public static ContactNameFactory getInstance(Context ctx) {
        if (factory == null) {
            factory = new ContactNameFactory(ctx);
        }
        return factory;
    }

    /***
     * 查询联系人数据
     * 
     * @param phoneNoSb
     * @param otherPhoneNoSb
     * @return
     */
    public List<RawContact> getRawContactListByPhoneNos(StringBuffer phoneNoSb, StringBuffer otherPhoneNoSb) {
        ContentResolver cr = context.getContentResolver();

        // Only the mimetype is a bound argument. The number lists are pasted into the SQL as they
        // are, so they must already be quoted comma lists like those setContactByPhoneNumSet
        // builds. DATA1 is matched against the first list and DATA4 against the others.
        String wherePhoneStr = Data.MIMETYPE + " = ? and (" + Data.DATA1 + " in ( " + phoneNoSb + ") " + " or "
                + Data.DATA4 + " in ( " + otherPhoneNoSb + ") " + " or " + Data.DATA4 + " in ( "
                + phoneNoSb.reverse() + ") " + ")";

        String[] whereStrArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
        Cursor c = cr.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, wherePhoneStr, whereStrArgs, null);

        List<RawContact> list = new ArrayList<RawContact>();

        if (c != null) {
            while (c.moveToNext()) {
                int rawContactId = c.getInt(2);
                String phone = c.getString(3);
                // Called for its side effect of filling allContactname; its return value is not
                // used here.
                getExtendRawContactInfo(rawContactId, phone);
            }
            c.close();
        }
        return list;
    }

    /***
     * 获取联系人姓名并按号码缓存
     * 
     * @param rawContactId
     * @param phone
     * @return
     */
    private RawContact getExtendRawContactInfo(int rawContactId, String phone) {
        ContentResolver cr = context.getContentResolver();
        RawContact rawContact = null;
        Cursor c;
        String wherePhoneStr;
        String[] whereStrArgs;
        // 查询contact
        wherePhoneStr = Data.RAW_CONTACT_ID + " = ? " + " and " + Data.MIMETYPE + " = ? ";
        // Selects the structured-name row of the same raw contact; DATA1 at index 3 of that row
        // holds the display name.
        whereStrArgs = new String[] { String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE };
        c = cr.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, wherePhoneStr, whereStrArgs, null);

        if (c != null) {
            if (c.moveToFirst()) {
                String displayName = c.getString(3);
                // Only the first name row is used; the key is the number from the phone row,
                // normalized so later lookups by address find it.
                allContactname.put(SmsUtil.formatPhone(phone), displayName);
            }
            c.close();
        }
        return rawContact;
    }
}
