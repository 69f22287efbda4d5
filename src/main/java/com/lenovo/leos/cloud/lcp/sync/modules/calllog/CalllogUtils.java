/*
 * Queries the call-log server for how many call-log records the current account has stored in the
 * cloud. getCalllogURIRoller combines the configured call-log server, a relative path and the
 * account id into an address, and doQueryCloudCalllogNumber sends a GET to the total endpoint and
 * parses the count from the reply.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.json.JSONObject;

public class CalllogUtils {
    
    public static URIRoller getCalllogURIRoller(Context ctx, String url){
        URIRoller uriRoller = null;
        // Initialises the config hub on every call so that the account id can be read from it.
        LcpConfigHub lcpConfigHub = LcpConfigHub.init(ctx);
        LenovoId lenovoId = lcpConfigHub.getLenovoId();
        uriRoller = new BizURIRoller(LDSUtil.getCalllogServer(ctx), url, lenovoId,
                "sms.cloud.example");
        return uriRoller;
    }
	
	/**
	 * Returns the number in data when result is "1", and -1 otherwise; network failures, malformed
	 * JSON and a non-numeric data field are all caught and logged, so callers cannot tell these
	 * cases apart.
	 */
	public static int doQueryCloudCalllogNumber(Context ctx){
        HttpRequestMachine httpMachine = new HttpRequestMachine();
		try{
		    String responseStr = httpMachine.getForText(getCalllogURIRoller(ctx,"callhistory/api/total"));
            JSONObject json = new JSONObject(responseStr);
            String result = json.getString(CalllogProtocol.KEY_RESULT);
            if(result != null && result.equals("1")){
                return Integer.parseInt(json.getString(CalllogProtocol.KEY_DATA));
            }else{
            	LogUtil.e("CalllogUtil 返回结果错误,result:"+result);
            	return -1;
            }
		}catch(Exception e){
			LogUtil.e(e);
			return -1;
		}
	}

}
