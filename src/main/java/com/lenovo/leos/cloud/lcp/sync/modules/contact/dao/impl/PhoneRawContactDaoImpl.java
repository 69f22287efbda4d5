/*
 * Restricts the raw-contact queries inherited from RawContactDaoImpl to contacts stored on the
 * phone by ANDing each selection with one shared filter. The filter leaves out rows whose
 * account_type contains any entry of a configurable exclusion list. When both the raw-contact and
 * data tables accept an indicate_phone_or_sim_contact column, it also leaves out rows flagged
 * there as SIM contacts. Each override calls checkAndBuildMTKWhere before reading wherePhone,
 * which builds the filter once per instance and caches it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

public class PhoneRawContactDaoImpl extends RawContactDaoImpl {
    /**
     * Cached filter clause: null until checkAndBuildMTKWhere first runs, then reused unchanged for
     * the life of this object.
     */
    String wherePhone = null;//排除SIM卡联系人
    private Context context;

    public PhoneRawContactDaoImpl(Context context, String currentUser) {
        super(context, currentUser);
        this.context = context;
    }

    public PhoneRawContactDaoImpl(Context context) {
        this(context, LSFUtil.getUserName(context));
    }

    private void checkAndBuildMTKWhere() {
        if (wherePhone != null) {
            return;
        }
        Cursor rawContactCursor = null;
        Cursor contactDataCursor = null;
        // Probe whether the SIM indicator column exists; a failed query leaves the cursor null
        try {
            ContentResolver resolver = context.getContentResolver();
            rawContactCursor = resolver.query(CONTENT_URI_RAWCONTACT, rawContactFields, " indicate_phone_or_sim_contact >= 1 ", null, null);
            contactDataCursor = resolver.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, " indicate_phone_or_sim_contact >= 1 ", null, null);
        } catch (Exception e) {
        } finally {
            DBUtil.close(rawContactCursor, contactDataCursor);
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder basicWhere = buildExcludableAccountWhere();
        // Both probes must return a cursor before the indicator clause is added; rows whose
        // indicator is null or below 1 count as phone contacts.
        if (rawContactCursor != null && contactDataCursor != null) {
            sb.append("(").append(basicWhere.toString()).append(")").append(" and (indicate_phone_or_sim_contact is null or indicate_phone_or_sim_contact < 1)");
        } else {
            sb.append(basicWhere.toString());
        }
        wherePhone = sb.toString();
    }

    private StringBuilder buildExcludableAccountWhere() {
        String xColumn = "account_type";
        String defaultExcludableAccounts = "sim,com.tencent.mm.account";
        // Reads a comma-separated list of account-type fragments, falling back to the default list
        // when the setting is missing.
        String excludableAccouns = SettingTools.readString(context, "CONTACT_SYNC_EXCLUDABLE_ACCOUNTS", defaultExcludableAccounts);
        String where = null;
        if (!TextUtils.isEmpty(excludableAccouns)) {
            String[] exAccounts = excludableAccouns.split(",");
            for (String account : exAccounts) {
                // Blank entries such as the empty piece in "sim,,x" are skipped, and only the
                // first non-blank entry starts the " 1 = 1 " prefix.
                if (TextUtils.isEmpty(account.trim())) {
                    continue;
                }
                if (TextUtils.isEmpty(where)) {
                    where = " 1 = 1 ";
                }
                where = where + " and " + "lower(" + xColumn + ")" + " not like '%" + account.replace("'", "''") + "%'";
            }
        }
        StringBuilder sb = new StringBuilder();
        // With no usable entries the filter matches every row. Otherwise rows with a null
        // account_type are kept alongside those passing every exclusion.
        if (TextUtils.isEmpty(where)) {
            sb.append(" 1 = 1");
        } else {
            sb.append(xColumn).append(" is null ").append(" or ").append(" ( ").append(where).append(" ) ");
        }
        return sb;
    }

    @Override
    protected Cursor getContactCursor(Context context, String where, String[] fields, String order) {
        where = wrapPhoneWhere(where);
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(
                CONTENT_URI_RAWCONTACT,
                rawContactFields, where, fields, order);
    }

    private String wrapPhoneWhere(String where) {
        checkAndBuildMTKWhere();
        // An empty caller clause becomes the phone filter alone. For example, "deleted = 0"
        // becomes "(deleted = 0) and (<filter>)", and the parentheses keep an OR in either part
        // from escaping.
        if (TextUtils.isEmpty(where)) {
            where = wherePhone;
        } else {
            where = "(" + where + ") and (" + wherePhone + ")";
        }
        return where;
    }


    @Override
    public Cursor getAllContactDataCursor(Context context, String where, String[] fields, String order) {
        where = wrapPhoneWhere(where);
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CONTENT_URI_RAWCONTACT_DATA,
                contactDataFields, where, fields, order);
    }

    @Override
    protected String constructGetRawContactCursorByPhoneNoWhere() {
        checkAndBuildMTKWhere();
        // The phone filter is appended to the lookup the base class binds with its mimetype and
        // number arguments.
        return "mimetype = ? and data1 = ?  and (" + wherePhone + ")";
    }

    @Override
    protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
        checkAndBuildMTKWhere();
        // phoneNos is placed verbatim inside the IN list, so it must arrive already formatted as a
        // comma-separated SQL list.
        return "mimetype = ? and data1 in ( " + phoneNos + ")  and (" + wherePhone + ")";
    }

    @Override
    protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
        checkAndBuildMTKWhere();
        return "mimetype = ?  and (" + wherePhone + ")";
    }

    @Override
    protected String constructQueryRawContactNumberWhere() {
        checkAndBuildMTKWhere();
        return " deleted = 0  and (" + wherePhone + ")";
    }

    @Override
    protected String wrapClearWhere(String where) {
        checkAndBuildMTKWhere();
        // The filter is appended after the caller's clause, which is not parenthesised here.
        return where + " and " + "(" + wherePhone + ")";
    }

}
