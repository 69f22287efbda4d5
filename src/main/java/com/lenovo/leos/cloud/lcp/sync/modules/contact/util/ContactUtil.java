/*
 * Contact helpers: building a RawContact from a field's ids, and querying the contact server's
 * count. getURIRoller builds the request target that doQueryCloudContactNumber fetches as text and
 * parses as JSON.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import org.json.JSONObject;

public final class ContactUtil {

	/**
	 * 禁止newInstance
	 */
	private ContactUtil() {
	}

	/**
	 * Copies only cid, starred and sourceid; other RawContact fields keep their defaults.
	 */
	public static RawContact buildRawContact(Field f) {
		RawContact rawContact = new RawContact();
		rawContact.cid = f.cid;
		rawContact.starred = f.stared;
		rawContact.sourceid = f.sid;
		return rawContact;
	}

	public synchronized static BizURIRoller getURIRoller(Context mCtx, String buzzURL) {
		// Every request URL gets the gzip=true query appended.
		String requestUrl = buzzURL + "?gzip=true";
		LenovoId lId = LcpConfigHub.init(mCtx).getLenovoId();

		return new BizURIRoller(LDSUtil.getContactServer(mCtx),
				requestUrl, lId, "contact.sync.example");
	}

	public static int doQueryCloudContactNumber(Context mContext) {
		HttpRequestMachine httpMachine = new HttpRequestMachine();
		try {
			String responseStr = httpMachine
					.getForText(ContactUtil.getURIRoller(mContext, "v4/count.action"));
			JSONObject json = new JSONObject(responseStr);

			int result = json.optInt("result");
			// For example, {"result":0,"count":"12"} yields 12; a count that does not parse as an
			// int throws and ends at -1.
			if (result == 0) return Integer.parseInt(json.optString("count"));
			LogUtil.e("ContactUtil 返回结果错误,result:" + result);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// -1 means the count could not be read, whether from a nonzero result or any exception.
		return -1;
	}

}
