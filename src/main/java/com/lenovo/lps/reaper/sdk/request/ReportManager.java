package com.lenovo.lps.reaper.sdk.request;

import com.lenovo.lps.reaper.sdk.api.Event;
import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;
import com.lenovo.lps.reaper.sdk.util.TLog;
import com.lenovo.lsf.common.Device;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the report server. ADDRESS is the report address of the server configuration (address
 * service, sid "rrpt001"), ending with "/". Bodies are UTF-8 JSON, and fields that are null are
 * left out.
 *
 * <pre>
 * POST ADDRESS + "rpt/1.0/events"   Content-Type: application/json; charset=UTF-8
 *   {"deviceId":"..","packageName":"..","channel":"..","versionName":"..","versionCode":1,
 *    "events":[{"token":"..","category":"..","action":"..","label":"..","value":1.0,
 *               "userId":"..","userIdClass":"..","time":MILLIS_SINCE_1970,
 *               "params":[{"index":1,"key":"..","value":".."}]}]}
 * POST ADDRESS + "rpt/1.0/msgs"     same device fields, then "msgs":[{"head":"..","body":"..","time":MILLIS}]
 *   Both answer 200 when the server has kept what was sent; the phone then deletes it. Any other
 *   answer, or no answer, leaves it on the phone to be sent again later.
 * GET  ADDRESS + "rpt/1.0/deviceid?did=URL_ENCODED_DEVICE_ID"
 *   Answers 200 with the device id the server assigned to the phone as plain text, or an empty
 *   body when it assigned none.
 * </pre>
 */
public class ReportManager {

    private static final String TAG = "ReportManager";

    private final LocalConfigManager localConfig;

    public ReportManager(LocalConfigManager localConfig) {
        this.localConfig = localConfig;
    }

    public boolean reportEvents(String address, List<Event> events) {
        try {
            JSONArray array = new JSONArray();
            for (Event event : events) {
                array.put(event.toJson());
            }
            return post(address + "rpt/1.0/events", deviceFields().put("events", array));
        } catch (JSONException e) {
            TLog.e(TAG, "cannot write the report.", e);
            return false;
        }
    }

    public boolean reportMessages(String address, JSONArray msgs) {
        try {
            return post(address + "rpt/1.0/msgs", deviceFields().put("msgs", msgs));
        } catch (JSONException e) {
            TLog.e(TAG, "cannot write the messages.", e);
            return false;
        }
    }

    /**
     * The id the server assigned to this phone, or null when it assigned none or cannot be asked.
     */
    public String queryAssignedDeviceId(String address) {
        String did = Device.getDeviceId(localConfig.getApplicationContext());
        String body = execute(new HttpGet(address + "rpt/1.0/deviceid?did="
                + AnalyticsTrackerUtils.encode(did)));
        return body == null || body.trim().length() == 0 ? null : body.trim();
    }

    private JSONObject deviceFields() throws JSONException {
        return new JSONObject().put("deviceId", localConfig.getDeviceId())
                .put("packageName", localConfig.getApplicationContext().getPackageName())
                .put("channel", localConfig.getAppChannel())
                .put("versionName", localConfig.getAppVersionName())
                .put("versionCode", localConfig.getAppVersionCode());
    }

    private boolean post(String url, JSONObject body) {
        HttpPost post = new HttpPost(url);
        try {
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/json; charset=UTF-8");
            post.setEntity(entity);
        } catch (Exception e) {
            TLog.e(TAG, "cannot write the request.", e);
            return false;
        }
        return execute(post) != null;
    }

    /**
     * The response body when the server answers 200, else null.
     */
    private String execute(HttpUriRequest request) {
        HttpParams params = new BasicHttpParams();
        int timeout = ServerConfigManager.getInstance().getHttpTimeoutMillis();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        DefaultHttpClient httpclient = new DefaultHttpClient(params);
        try {
            HttpResponse response = httpclient.execute(request);
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                TLog.i(TAG, request.getURI() + " answered " + status);
                return null;
            }
            return body;
        } catch (Exception e) {
            TLog.e(TAG, "request to " + request.getURI() + " failed.", e);
            return null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
