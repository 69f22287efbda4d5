package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsProtocol;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * MMS helpers: the UTF-8 readers and writers used for the backup package files, and the number
 * of MMS kept in the cloud.
 */
public final class MmsUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private MmsUtil() {
	}

	public static Writer outputStreamToWriter(OutputStream out) {
		return new OutputStreamWriter(out, UTF8);
	}

	public static Reader inputStreamToReader(InputStream in) {
		return new InputStreamReader(in, UTF8);
	}

	/**
	 * Asks the MMS server (count) how many MMS the user keeps there. Returns -1 when the request
	 * fails or the result is not 0.
	 */
	public static int doQueryMmsCloudCount(Context context) {
		try {
			LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
			BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(context), MmsConstants.URL_COUNT, lenovoId,
					"contact.cloud.example");
			JSONObject json = new JSONObject(new HttpRequestMachine().getForText(roller));
			if (json.optInt(MmsConstants.RESULT, -1) == 0) {
				return json.getInt(MmsProtocol.KEY_COUNT);
			}
			LogUtil.e("MmsUtil count result:" + json.optString(MmsConstants.RESULT));
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return -1;
	}
}
