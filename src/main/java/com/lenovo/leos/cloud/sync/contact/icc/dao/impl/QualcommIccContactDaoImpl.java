/*
 * Reads SIM contacts from two iccmsim content URIs, adn then adn_sub2, through the inherited
 * query. A contact already taken from the first URI is dropped.
 */
package com.lenovo.leos.cloud.sync.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QualcommIccContactDaoImpl extends IccContactDaoAdapter implements IccContactDao {
    private static final String ICC_URI_SIM1 = "content://iccmsim/adn";
    private static final String ICC_URI_SIM2 = "content://iccmsim/adn_sub2";

    private String[] projection = {"name", "number", "emails", "arns"};

    public QualcommIccContactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<IccContact> queryAll() {
        List<IccContact> tmp = new ArrayList<IccContact>();
        add(tmp, query(ICC_URI_SIM1, projection));
        add(tmp, query(ICC_URI_SIM2, projection));
        return tmp;
    }

    /**
     * Keeps the first copy of each contact, as judged by IccContact.equals. A repeat within one
     * source is also dropped, because target grows as items are added.
     */
    private void add(Collection<IccContact> target, Collection<IccContact> source) {
        for (IccContact one : source) {
            if (!target.contains(one))
                target.add(one);
        }
    }
}
