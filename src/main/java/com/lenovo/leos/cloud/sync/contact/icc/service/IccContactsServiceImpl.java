/*
 * Gathers SIM contacts by trying StandardIccContactDaoImpl, QualcommIccContactDaoImpl and
 * MtkIccContactDaoImpl in turn, merging their results without repeats. Only when all three give
 * nothing does it fall back to SIM raw contacts from the contacts database, converting each one to
 * an IccContact. Any exception stops the gathering, and what was merged so far is returned.
 */
package com.lenovo.leos.cloud.sync.contact.icc.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.contact.dao.impl.SimRawContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.contact.icc.dao.impl.MtkIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.dao.impl.QualcommIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.dao.impl.StandardIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IccContactsServiceImpl implements IccContactsService {

    private Context context;

    public IccContactsServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public List<IccContact> queryAllIccContacts() {
        List<IccContact> iccContacts = new ArrayList<IccContact>();
        // Each reader is built fresh on every call. Order matters because pureAddIccContacts keeps
        // the first copy of a repeated contact, so rows from the standard URI win over later ones.
        try {
            // 从icc卡中查询sim卡联系人
            pureAddIccContacts(iccContacts, queryAllStandContact());
            // 从高通卡中查询sim卡联系人
            pureAddIccContacts(iccContacts, queryAllQualCommContact());
            // 从mtk卡中查询sim卡联系人
            pureAddIccContacts(iccContacts, queryMtkIccContact());

            // icc卡中收集不到就到contactdb数据库中去找
            if (iccContacts.size() == 0)
                pureAddIccContacts(iccContacts, querySimContactFromDB());

        } catch (Exception e) {
            LogUtil.e(e);
        }
        return iccContacts;
    }

    public List<IccContact> queryAllStandContact() {
        IccContactDao standardContactDao = new StandardIccContactDaoImpl(context);
        return standardContactDao.queryAll();
    }

    public List<IccContact> queryAllQualCommContact() {
        IccContactDao qualcommContactDao = new QualcommIccContactDaoImpl(context);
        return qualcommContactDao.queryAll();
    }

    public List<IccContact> queryMtkIccContact() {
        IccContactDao mtkContactDao = new MtkIccContactDaoImpl(context);
        return mtkContactDao.queryAll();
    }

    /**
     * Appends each item of queryAll not already in iccContacts, as judged by IccContact.equals,
     * keeping first-seen order.
     */
    public void pureAddIccContacts(List<IccContact> iccContacts, List<IccContact> queryAll) {
        for (IccContact one : queryAll) {
            if (!iccContacts.contains(one))
                iccContacts.add(one);
        }
    }

    /**
     * Visits every visible contact from SimRawContactDaoImpl and converts each one. The visitor
     * returns true for every contact, whether or not it converted. A contact that fails conversion
     * is left out after its stack trace is printed.
     */
    public List<IccContact> querySimContactFromDB() {
        final List<IccContact> simIccContacts = new ArrayList<IccContact>();
        RawContactDao simContactDao = new SimRawContactDaoImpl(context);
        simContactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

            @Override
            public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
                try {
                    simIccContacts.add(convertRawContact2IccContact(contact, datas));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        });

        return simIccContacts;
    }

    /**
     * Builds one IccContact from a raw contact's data rows, skipping rows Field.newInstance cannot
     * map. Each NAME row sets the name, so the last one counts. The first two PHONE rows fill
     * number and number2, and any further phones are dropped. Every EMAIL row is appended with a
     * trailing comma: emails a and b give "a,b,", and a null value adds just ",".
     */
    protected IccContact convertRawContact2IccContact(RawContact contact, List<Data> datas) {
        IccContact iccContact = new IccContact();
        int phoneCount = 0;
        for (Data data : datas) {
            Field field = Field.newInstance(data);
            if (field == null)
                continue;
            if ("NAME".equals(field.mimetype)) {
                JSONObject dataJson = (JSONObject) field.value;
                iccContact.setName(ContactUtil.parseContactDisplayName(dataJson));
            } else if ("PHONE".equals(field.mimetype) && phoneCount < 2) {
                if (phoneCount == 0)
                    iccContact.setNumber((String) field.value);
                else
                    iccContact.setNumber2((String) field.value);
                phoneCount++;
            } else if ("EMAIL".equals(field.mimetype)) {
                String baseEmail = iccContact.getEmails() == null ? "" : iccContact.getEmails();
                iccContact.setEmails(baseEmail + (field.value == null ? "" : (String) field.value)
                        + ",");
            }
        }
        return iccContact;
    }
}
