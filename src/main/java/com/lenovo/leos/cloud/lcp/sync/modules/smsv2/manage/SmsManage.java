/*
 * Contract for paged SMS queries filtered by optional time bounds and keyword, a matching count,
 * and paged conversation listing; every method may throw IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.IOException;
import java.util.List;

public interface SmsManage {
    List<Sms> querySms(Long startTime, Long endTime, String keyword, int limit, int offset) throws IOException;

    int querySmsSize(Long startTime, Long endTime, String keyword) throws IOException;

    List<SmsConversation> queryConversation(int limit, int offset) throws IOException;

}
