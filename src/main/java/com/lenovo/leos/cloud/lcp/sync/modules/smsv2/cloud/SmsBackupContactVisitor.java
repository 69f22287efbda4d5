/*
 * Turns each month-and-phones entry from a checksum response into one local SMS traversal. For
 * every visit it builds a SQL-style where clause from two parts: a thread_id filter derived from
 * the given phones, and a date range spanning that month. The filter is built from the
 * conversation list passed at construction. A phone with no matching conversation falls back to a
 * thread id looked up through the DAO. Each matching message then goes to the SmsVisitor supplied
 * at construction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 遍历短信vistor
 */
public class SmsBackupContactVisitor implements ChecksumResponse.Visitor {
    private static final String TAG = "SmsBackupContactVisitor";
    /**
     * Parses month keys in yyyyMM form. The instance is shared by every call to
     * buildMonthDateWhere.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

    private List<SmsConversation> smsConversation;
    private SmsDaoV2 dao;
    private SmsVisitor visitor;

    public SmsBackupContactVisitor(SmsDaoV2 dao, List<SmsConversation> smsConversation, SmsVisitor visitor) {
        this.dao = dao;
        this.smsConversation = smsConversation;
        this.visitor = visitor;
    }

    @Override
    public void onVisit(float progress, String month, String... phoneList) {
        // Sorts the caller's array in place, so thread ids appear in the clause in sorted phone
        // order.
        Arrays.sort(phoneList);
        String monthDateWhere = buildMonthDateWhere(month);

        String cWhere = buildSmsPhoneWhereByConvers(smsConversation, phoneList);
        // The month part starts with " and", so the first part must always be a complete condition
        // on its own.
        String where = cWhere + monthDateWhere;
        dao.traverseSms(visitor, where, null, null, -1, 0);
    }

    /**
     * 根据会话列表构建thread_id查询条件，未找到的号码查询数据库获取thread_id
     * @param phoneList 许哟啊查询短信节点中的电话号码
     */
    private String buildSmsPhoneWhereByConvers(List<SmsConversation> smsConversation, String[] phoneList) {
        String where;
        // With no conversation list, " 1=1 " matches every row, leaving only the month range to
        // filter.
        if (smsConversation == null) {
            // 所有手机号码都要遍历
            where = " 1=1 ";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(" thread_id in ( ");
            for (String phone : phoneList) {
                findThreadId(smsConversation, sb, phone);
            }
            // 去掉末尾多余的逗号
            if (sb.charAt(sb.length() - 1) == ',') {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(" ) ");
            where = sb.toString();
        }
        return where;
    }

    /**
     * Does not stop at the first hit: every conversation whose formatted address equals the phone
     * adds its thread id.
     */
    private void findThreadId(List<SmsConversation> smsConversation, StringBuilder sb, String phone) {
        boolean isFindThreadId = false;
        for (int i = 0; i < smsConversation.size(); i++) {
            SmsConversation convers = smsConversation.get(i);
            String conversPhone = SmsUtil.formatPhone(convers.getAddress());
            if (phone.equals(conversPhone)) {
                sb.append("'");
                sb.append(convers.getThreadId());
                sb.append("',");
                isFindThreadId = true;
            }
        }
        // The DAO's result is appended as-is, so the phone still contributes one entry to the
        // clause.
        if (!isFindThreadId) {
            int threadId = dao.queryThreadIdByPhoneNumber(phone);
            sb.append("'");
            sb.append(threadId);
            sb.append("',");
        }
    }

    /**
     * Yields a half-open range in epoch milliseconds from the start of the parsed month up to, but
     * excluding, the start of the next month.
     */
    private String buildMonthDateWhere(String month) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(df.parse(month));
        } catch (ParseException e) {
            // On a parse failure the calendar keeps the current time, so the range runs from now
            // to one month later.
            Log.w(TAG, e);
        }
        String beginTime = String.valueOf(cal.getTimeInMillis());
        cal.add(Calendar.MONTH, 1);
        String endTime = String.valueOf(cal.getTimeInMillis());

        return " and date>=" + beginTime + " and date<" + endTime;
    }

}
