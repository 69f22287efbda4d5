package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;

import java.io.UnsupportedEncodingException;

/**
 * Body of the near-SMS list query (pcs/v3/nearsmslist): the JSON text that
 * SmsUtil.buildNearSmsListReq builds (time range, keyword or importance order, limit, offset),
 * sent as it is.
 */
public class SmsRestoreNearRequest implements SmsProtocol {
    private final String requestBody;

    public SmsRestoreNearRequest(String requestBody) {
        this.requestBody = requestBody;
    }

    public String toString() {
        return requestBody;
    }

    @Override
    public byte[] toBytes() {
        try {
            return requestBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }
}
