package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

@RunWith(AppProcessRunner.class)
public class PhoneRawContactDaoTest {

    private static Contact contact(String given, String phone) throws Exception {
        Contact c = new Contact();
        c.fields.add(Field.newInstance(new JSONObject().put("t", "NAME")
                .put("v", new JSONObject().put("givenName", given))));
        c.fields.add(Field.newInstance(new JSONObject().put("t", "PHONE").put("f", "MOBILE").put("v", phone)));
        return c;
    }

    @Test
    public void contactsWrittenThroughTheDaoReadBack() throws Exception {
        Context context = Host.start().app;
        RawContactDao dao = BizFactory.newRawContactDao(context);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        dao.buildCreateContactOpertions(ops, contact("Ann", "5551001"));
        dao.buildCreateContactOpertions(ops, contact("Bob", "5551002"));
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        final Map<String, String> phones = new TreeMap<String, String>();
        dao.traverseAllContact((contact, fields, pos, size) -> {
            for (Data d : fields) {
                Field f = Field.newInstance(d);
                if (f != null && "PHONE".equals(f.mimetype)) {
                    phones.put(String.valueOf(contact.cid), String.valueOf(f.value));
                }
            }
            return true;
        });
        assertEquals(2, phones.size());
        assertEquals("[5551001, 5551002]", phones.values().toString());
    }
}
