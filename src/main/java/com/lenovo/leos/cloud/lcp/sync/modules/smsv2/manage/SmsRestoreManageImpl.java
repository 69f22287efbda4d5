package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsProtocol;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same queries as SmsBackupManageImpl, answered by the cloud instead of the phone: messages
 * and their count come from pcs/v3/nearsmslist (time range, keyword or importance order, paged),
 * conversations from pcs/v3/phonelist. Requests and replies are gzipped; a reply whose result is
 * not 0 is reported as an IOException, like a failed request.
 */
public class SmsRestoreManageImpl implements SmsManage {
    private Context context;
    private HttpRequestMachine httpMachine;

    public SmsRestoreManageImpl(Context context, HttpRequestMachine httpMachine) {
        this.context = context;
        this.httpMachine = httpMachine;
    }

    @Override
    public List<Sms> querySms(Long startTime, Long endTime, String keyword, int limit, int offset) throws IOException {
        return queryNearSms(startTime, endTime, keyword, limit, offset).getAllSms();
    }

    @Override
    public int querySmsSize(Long startTime, Long endTime, String keyword) throws IOException {
        // No message is asked for; the reply's count is the number of matching messages.
        return queryNearSms(startTime, endTime, keyword, 0, 0).getAllCount();
    }

    private SmsRestoreResponse queryNearSms(Long startTime, Long endTime, String keyword, int limit, int offset)
            throws IOException {
        String body = SmsUtil.buildNearSmsListReq(startTime, endTime, keyword, limit, offset);
        String respStr = post("pcs/v3/nearsmslist?gzip=true", new SmsRestoreNearRequest(body).toBytes());
        SmsRestoreResponse response = new SmsRestoreResponse(respStr);
        if (response.getResult() != 0) {
            throw new IOException("nearsmslist failed: " + response.getError());
        }
        return response;
    }

    /**
     * One conversation per phone number kept in the cloud, with its message count and latest body.
     */
    @Override
    public List<SmsConversation> queryConversation(int limit, int offset) throws IOException {
        List<SmsConversation> conversations = new ArrayList<SmsConversation>();
        try {
            JSONObject request = new JSONObject();
            request.put(SmsProtocol.KEY_LIMIT, limit);
            request.put(SmsProtocol.KEY_OFFSET, offset);
            JSONObject response = new JSONObject(post("pcs/v3/phonelist?gzip=true", SmsUtil.getBytes(request)));
            if (response.optInt(SmsProtocol.KEY_RESULT, -1) != 0) {
                throw new IOException("phonelist failed: " + response.optString(SmsProtocol.KEY_ERROR));
            }
            JSONArray data = response.optJSONArray(SmsProtocol.KEY_DATA);
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                SmsConversation conversation = new SmsConversation();
                conversation.setAddress(item.optString(SmsProtocol.KEY_PHONE));
                conversation.setCount(item.optInt(SmsProtocol.KEY_COUNT));
                conversation.setContent(item.optString(SmsProtocol.KEY_BODY));
                conversations.add(conversation);
            }
        } catch (JSONException e) {
            throw new IOException("malformed phonelist reply", e);
        }
        return conversations;
    }

    private String post(String path, byte[] body) throws IOException {
        URIRoller roller = SmsUtil.getSmsURIRoller(context, path);
        byte[] reply = httpMachine.postForBytes(roller, GzipUtil.gzip(body));
        return new String(GzipUtil.ungzip(reply), "UTF-8");
    }
}
