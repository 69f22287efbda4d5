/*
 * Reads SIM contacts from four icc content URIs in a fixed order and merges them into one list
 * without repeats. Each URI goes through the inherited query, so a URI that yields no cursor or
 * throws just adds nothing.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MtkIccContactDaoImpl extends IccContactDaoAdapter implements IccContactDao {

    private static final String ICC_URI_SIM1 = "content://icc/adn1";
    private static final String ICC_URI_USIM1 = "content://icc/adn2";
    private static final String ICC_URI_SIM2 = "content://icc/pbr1";
    private static final String ICC_URI_USIM2 = "content://icc/pbr2";

    private String[] projection = {"name", "number", "emails", "additionalNumber", "index"};

    public MtkIccContactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<IccContact> queryAll() {
        List<IccContact> tmp = new ArrayList<IccContact>();
        // Results are merged in the order adn1, pbr1, adn2, pbr2, so for a repeated contact the
        // copy from the earliest URI is kept.
        add(tmp, query(ICC_URI_SIM1, projection));
        add(tmp, query(ICC_URI_SIM2, projection));
        add(tmp, query(ICC_URI_USIM1, projection));
        add(tmp, query(ICC_URI_USIM2, projection));
        return tmp;
    }

    /**
     * Appends each source item not already in target, as judged by IccContact.equals through
     * contains. Each check scans the whole target.
     */
    private void add(Collection<IccContact> target, Collection<IccContact> source) {
        for (IccContact one : source) {
            if (!target.contains(one))
                target.add(one);
        }
    }
}
