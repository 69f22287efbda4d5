/*
 * Reads SIM contacts from the single icc/adn content URI through the inherited query and returns
 * that list as is, with no duplicate removal.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

public class StandardIccContactDaoImpl extends IccContactDaoAdapter implements IccContactDao {
    private static final String ICC_URI_SIM = "content://icc/adn";

    private String[] projection = {"name", "number", "emails", "anrs"};

    public StandardIccContactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<IccContact> queryAll() {
        // Returns an empty list, not null, when the URI yields no cursor.
        return query(ICC_URI_SIM, projection);
    }

}
