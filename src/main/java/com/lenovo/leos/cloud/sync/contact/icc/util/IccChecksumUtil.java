/*
 * Computes a contact's checksum record from its buffered data fields. The fields are sorted, and
 * the name, phone and email entries with usable values are joined into one text block. The block's
 * UTF-8 bytes are hashed with Adler-32 and CRC-32. The two hash strings are combined with the
 * contact id and source id from the first field; if no field contributes text, null is returned
 * instead of a record.
 */
package com.lenovo.leos.cloud.sync.contact.icc.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.common.exception.BadEncodingException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class IccChecksumUtil {

    private IccChecksumUtil() {
    }

    public static CheckSumVO buildIccChecksumVo(List<Field> fields) {
        // The list must be non-empty, since identity comes from its first element; the builder
        // flushes a group only after at least one row is buffered.
        Field first = fields.get(0);
        RawContact rawContact = buildBasicRawContact(first);
        String[] cksum = computeCoreFieldChecksum(fields);
        if (cksum != null) {
            return buildCheckSumVO(rawContact, cksum);
        } else {
            return null;
        }
    }

    /**
     * 第一步：构建RawContact简化数据
     */
    private static RawContact buildBasicRawContact(Field field) {
        RawContact rawContact = new RawContact();
        rawContact.cid = field.cid;
        rawContact.starred = field.stared;
        rawContact.sourceid = field.sid;
        return rawContact;
    }

    private static CheckSumVO buildCheckSumVO(RawContact rawcontact, String[] cksum) {
        CheckSumVO checksum = new CheckSumVO();
        checksum.alger = cksum[0];
        checksum.crc = cksum[1];
        checksum.sid = rawcontact.sourceid;
        checksum.cid = rawcontact.cid;
        return checksum;
    }

    /**
     * 第二步：基于核心字段，构建校验值。
     *
     * @return 校验数组.第一个值：adler校验值；第二个值：crc校验值
     */
    private static String[] computeCoreFieldChecksum(List<Field> fields) {
        String checksumString = buildCoreFieldChecksumString(fields);
        if (TextUtils.isEmpty(checksumString)) {
            return null;
        } else {
            byte[] bytes = null;
            try {
                bytes = checksumString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(e);
                // The encoding failure is logged and rethrown as BadEncodingException, which this
                // method does not declare, so callers handle no checked exception.
                throw new BadEncodingException(e);
            }
            String[] ret = new String[2];
            ret[0] = ChecksumUtil.adler32(bytes);
            ret[1] = ChecksumUtil.crc32(bytes);
            return ret;
        }
    }

    private static String buildCoreFieldChecksumString(List<Field> fields) {
        // Sorting reorders the caller's list in place, so the text follows Field's ordering rather
        // than the order in which rows were collected.
        Collections.sort(fields);
        StringBuilder basicInfoBuffer = new StringBuilder();
        for (Field f : fields) {
            if ("NAME".equals(f.mimetype)
                    || "PHONE".equals(f.mimetype)
                    || "EMAIL".equals(f.mimetype)) {
                String val = f.toString();
                // A field is kept only when its text form is non-blank and its value is neither
                // null nor an empty JSONObject; for example, a name row plus a phone row yield
                // "NAME:<text>", a newline, "PHONE:<text>" and a newline.
                if (!isBlank(val)) {
                    if (!isEmptyJson(f.value)) {
                        basicInfoBuffer.append(f.mimetype).append(":");
                        if (f.value != null) {
                            basicInfoBuffer.append(f.toString());
                        }
                        basicInfoBuffer.append('\n');
                    }
                }
            }
        }
        // Null rather than an empty string signals that no core field contributed, which
        // computeCoreFieldChecksum turns into a null checksum.
        return basicInfoBuffer.length() > 0 ? basicInfoBuffer.toString() : null;
    }

    private static boolean isBlank(String str) {
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    private static boolean isEmptyJson(Object value) {
        if (value == null) {
            return true;
        } else {
            // Only JSONObject values are inspected; any other non-null value, such as a String,
            // counts as non-empty here and is left to the blank-text check.
            if (value instanceof JSONObject) {
                JSONObject map = (JSONObject) value;
                return !map.keys().hasNext();
            } else {
                return false;
            }
        }
    }

}
