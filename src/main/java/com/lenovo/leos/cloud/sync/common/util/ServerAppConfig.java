/*
 * Fetches the application configuration from the server in the background through WeakRunUtil. It
 * first checks for account authentication data and requests the config only when that data is
 * present. On an HTTP 200 response it stores the unzipped body string under "APP_CONFIG" in
 * settings. The optional callback is told when the attempt ends, whether the fetch succeeded,
 * failed or was skipped.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.lsf.account.PsAuthenServiceL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public final class ServerAppConfig {
	
	private ServerAppConfig() {
		
	}
	
	public static void readConfigFromNetwork(final Context context, final Callback callback) {
		
        WeakRunUtil.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Without authentication data for this realm, no request is made and the
                    // stored config stays as it was.
                    String authens = PsAuthenServiceL.getStData(context, "sync-realm.example");
                    if (authens != null) {
                        final HttpURIMaker uriMaker = Utility.getContactURIMaker(context, "getconfig.action");
                        HttpResponse response = BaseNetWorker.doGetResponse(context, uriMaker);//返回的响应
                        StatusLine sl = response.getStatusLine();
                        // Any other status leaves the previously stored config in place.
                        if (sl.getStatusCode() == HttpStatus.SC_OK) {
                            final String json = StreamUtil.read(AndroidHttpClient.getUngzippedContent(response.getEntity()));
                            SettingTools.saveString(context, "APP_CONFIG", json);
                        }
                    }
                } catch (Exception e) {
                    Log.d("AutoSyncService", "readConfigFromNetwork exception", e);
                }
                // Runs after every outcome, on the thread that ran this Runnable, because
                // exceptions above are caught and only logged.
                if(callback != null) {
                	callback.onFinish();
                }
            }
            
        });
    }
	
	/**
	 * Notified once each time readConfigFromNetwork finishes its attempt.
	 */
	public interface Callback {
		void onFinish();
	}

}
