/*
 * Answers paged SMS queries by turning an optional time range and keyword into a where clause and
 * LIKE arguments, then handing both to the SMS DAO. querySms and querySmsSize build the clause and
 * arguments the same way, so a page and its total count use the same filter. querySms collects the
 * visited messages into a list, and queryConversation passes straight through to the DAO.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.util.ArrayList;
import java.util.List;

public class SmsBackupManageImpl implements SmsManage {
    private SmsDaoV2 smsDao;

    public SmsBackupManageImpl(Context context) {
        smsDao = new SmsDaoV2Impl(context);
    }

    /**
     * Builds the LIKE arguments for the keyword, escaping '%' and '_' with '/'.
     */
    private String[] getWhereArgs(String keyword) {
        // A null or empty keyword returns null rather than an empty array.
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(keyword)) {

            // '/' is doubled before '%' and '_' are escaped, so the '/' added as a prefix is not
            // doubled again; for example "5%_a/b" becomes "5/%/_a//b".
            if (keyword.indexOf("/") > -1) {
                keyword = keyword.replaceAll("/", "//");
            }

            if (keyword.indexOf("%") > -1) {
                keyword = keyword.replaceAll("%", "/%");
            }

            if (keyword.indexOf("_") > -1) {
                keyword = keyword.replaceAll("_", "/_");
            }

            // The escaped keyword is wrapped in '%' to match anywhere in the text, and "/" is
            // passed as the second argument beside it.
            whereArgs = new String[] {"%" + (keyword.indexOf("/") > -1 ? keyword.replaceAll("/", "\\/") : keyword) + "%", "/"};
        }
        return whereArgs;
    }

    @Override
    public List<Sms> querySms(Long startTime, Long endTime, String keyword, int limit, int offset) {
        String where = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
        String[] whereArgs = getWhereArgs(keyword);
        final List<Sms> resultList = new ArrayList<Sms>();
        // Keeps every non-null message and always returns true, so the DAO alone decides how many
        // rows are visited through limit and offset.
        SmsVisitor visitor = new SmsVisitor() {

            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                if (sms != null) {
                    resultList.add(sms);
                }
                return true;
            }

        };
        String orderBy = " date DESC,body ";
        // Locked messages come first only when there is no time range and the keyword is exactly
        // the empty string; a null keyword keeps plain date order.
        if ((startTime == null && endTime == null) && keyword != null && "".equals(keyword)) {
            orderBy = " locked desc,date DESC,body ";
        }
        smsDao.traverseSms(visitor, where, whereArgs, orderBy, limit, offset);
        return resultList;
    }

    @Override
    public int querySmsSize(Long startTime, Long endTime, String keyword) {
        String where = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
        String[] whereArgs = getWhereArgs(keyword);
        return smsDao.getSmsSize(where, whereArgs);
    }

    @Override
    public List<SmsConversation> queryConversation(int limit, int offset) {
        return smsDao.queryConversation(limit, offset);
    }
}
