/*
 * Base for the SIM contact readers. query reads every row of a content URI into a list of
 * IccContact, and cursorToIccContact maps each row by looking up named columns. Subclasses pass
 * their URIs to query and merge the lists it returns. Failures are logged, and the rows read
 * before the failure are returned.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.List;

public abstract class IccContactDaoAdapter {

    /**
     * Context whose content resolver serves every query; set once by the constructor.
     */
    protected Context mContext = null;

    public IccContactDaoAdapter(Context context) {
        mContext = context;
    }

    /**
     * Returns an empty list, never null, when the resolver gives no cursor or throws before the
     * first row. Rows read before a later failure are kept. The cursor is closed in finally on
     * every path.
     */
    protected List<IccContact> query(String uriStr, String[] projection) {
        Uri uri = Uri.parse(uriStr);
        List<IccContact> contacts = new ArrayList<IccContact>();
        Cursor iccContactCursor = null;
        try {
            iccContactCursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (iccContactCursor == null) {
                return contacts;
            }
            while (iccContactCursor.moveToNext()) {
                IccContact iccContact = cursorToIccContact(iccContactCursor);
                contacts.add(iccContact);
                LogUtil.d("31", ">>>>>>phone number, " + iccContact.toString());
            }

        } catch (Exception ex) {
            LogUtil.i(ex.toString());
        } finally {
            if (iccContactCursor != null) {
                iccContactCursor.close();
            }
        }
        return contacts;
    }

    /**
     * A field is set only when its column exists, since getColumnIndex returns -1 for a missing
     * column. A failure partway returns the contact with the fields read so far.
     */
    protected IccContact cursorToIccContact(Cursor iccContactCursor) {
        IccContact contact = new IccContact();
        try {
            int colIndex = iccContactCursor.getColumnIndex("name");
            if (colIndex >= 0) {
                contact.setName(iccContactCursor.getString(colIndex));
            }
            colIndex = iccContactCursor.getColumnIndex("number");
            if (colIndex >= 0) {
                contact.setNumber(iccContactCursor.getString(colIndex));
            }
            colIndex = iccContactCursor.getColumnIndex("emails");
            if (colIndex >= 0) {
                contact.setEmails(iccContactCursor.getString(colIndex));
            }
            colIndex = iccContactCursor.getColumnIndex("additionalNumber");
            if (colIndex >= 0) {
                contact.setNumber2(iccContactCursor.getString(colIndex));
            }
            // Overrides any additionalNumber value in number2; anr is read only when there is no
            // anrs column.
            colIndex = iccContactCursor.getColumnIndex("anrs");
            if (colIndex >= 0) {
                contact.setNumber2(iccContactCursor.getString(colIndex));
            } else {
                int colIndex1 = iccContactCursor.getColumnIndex("anr");
                if (colIndex1 >= 0) {
                    contact.setNumber2(iccContactCursor.getString(colIndex1));
                }
            }
            colIndex = iccContactCursor.getColumnIndex("index");
            if (colIndex >= 0) {
                contact.setIndex(iccContactCursor.getInt(colIndex));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return contact;
    }
}
