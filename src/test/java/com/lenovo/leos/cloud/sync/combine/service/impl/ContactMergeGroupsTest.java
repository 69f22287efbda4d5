package com.lenovo.leos.cloud.sync.combine.service.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.AppProcessRunner;
import host.Host;
import host.phone.PhoneContacts;

import org.junit.Test;
import org.junit.runner.RunWith;

/** How duplicate contacts are grouped for merging. */
@RunWith(AppProcessRunner.class)
public class ContactMergeGroupsTest {

    @Test
    public void sameNameAndNumberMergeAtOnceSameNameOrSameNumberOnlyAfterAsking() throws Exception {
        Context c = Host.start().app;
        PhoneContacts.add(c, "Ann Lee", "5551001");
        PhoneContacts.add(c, "Ann Lee", "555 1001");
        PhoneContacts.add(c, "Bob Ray", "5551002");
        PhoneContacts.add(c, "Bob Ray", "5551099");
        PhoneContacts.add(c, "Cid Moe", "5551003");
        PhoneContacts.add(c, "Cy Moe", "5551003");
        PhoneContacts.add(c, "Dan Poe", "5551004");
        PhoneContacts.add(c, "Eve Fox");
        PhoneContacts.add(c, "Eve Fox");

        MergeContactDao dao = MergerContactDaoFactory.getMergeContactDao(c);
        Map<String, List<List<ContactSimpleInfo>>> groups = dao.getAllMergeContactsBySimple();
        assertEquals("[Ann Lee+Ann Lee, Eve Fox+Eve Fox]", names(groups.get(MergeContactDao.AUTO_MERGE_LIST)));
        assertEquals("[Bob Ray+Bob Ray, Cid Moe+Cy Moe]", names(groups.get(MergeContactDao.MANUAL_MERGE_LIST)));
    }

    @Test
    public void aContactWithNoPhoneIsNotAutoMergedIntoALongerNameEndingInItsName() throws Exception {
        Context c = Host.start().app;
        // Ann shares Lee Ann's home line, and has a second entry with no phone.
        PhoneContacts.add(c, "Lee Ann", "5551005");
        PhoneContacts.add(c, "Ann");
        PhoneContacts.add(c, "Ann", "5551005");

        MergeContactDao dao = MergerContactDaoFactory.getMergeContactDao(c);
        Map<String, List<List<ContactSimpleInfo>>> groups = dao.getAllMergeContactsBySimple();
        assertEquals("[Ann+Ann]", names(groups.get(MergeContactDao.AUTO_MERGE_LIST)));
    }

    /** Each group as its sorted names joined by "+", the groups sorted. */
    private static String names(List<List<ContactSimpleInfo>> groups) {
        List<String> out = new ArrayList<String>();
        for (List<ContactSimpleInfo> group : groups) {
            List<String> names = new ArrayList<String>();
            for (ContactSimpleInfo info : group) {
                names.add(info.getName());
            }
            Collections.sort(names);
            out.add(String.join("+", names));
        }
        Collections.sort(out);
        return out.toString();
    }
}
