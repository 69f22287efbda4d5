/*
 * Computes a contact's checksum from a normalized text of its fields. Fields are sorted, and group
 * fields, image fields and empty values are skipped. Each kept field becomes one line, the starred
 * state is appended last, and ChecksumUtil turns that text into the returned array.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.util.Collections;
import java.util.List;

/**
 * This class is used to computing all checksum
 * for client.
 */
public class ContactChangeVerifyChecksumBuilder extends ContactChecksumBuilder {

    public ContactChangeVerifyChecksumBuilder(Context context,
            Task parentTask) {
        super(context, parentTask);
    }

    @Override
    public String[] computeChecksum(RawContact rawContact,
            List<Field> fieldList) {
        return computeBaseChecksum(rawContact, fieldList);
    }


    private String[] computeBaseChecksum(RawContact rawContact,
            List<Field> fieldList) {
        String checksumStr = buildBaseChecksumString(fieldList,
                rawContact.starred == 1);
        return ChecksumUtil.computeChecksum(checksumStr);
    }

    private String buildBaseChecksumString(List<Field> fields, boolean starred) {
        // Sorting in place changes the caller's list, and it makes the text, and so the checksum,
        // independent of field order.
        Collections.sort(fields);
        StringBuilder checksumStrBuf = new StringBuilder();
        for (Field f : fields) {
            String fv = f.toString();
            // group and image fields are not part of the checksum
            if ("GROUP".equals(f.mimetype)
                    || "IMAGE".equals(f.mimetype)
                    || isBlank(fv) || JSONUtil.isEmpty(f.value))
                continue;
            // Each kept field adds one line mimetype:flag:value; a field with mimetype X, flag 2
            // and text v gives "X:2:v".
            checksumStrBuf.append(f.mimetype).append(":").append(f.flag);
            checksumStrBuf.append(":");
            if (f.value != null)
                checksumStrBuf.append(f.toString());
            checksumStrBuf.append('\n');
        }
        // The starred flag is always the last line, so starring alone changes the checksum even
        // when no field changed.
        checksumStrBuf.append("star:").append(starred ? "true" : "false")
                .append('\n');
        return checksumStrBuf.toString();
    }
}
