package com.lenovo.leos.cloud.lcp.file.pilot2;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login session of the object store, opened with the user's ticket and the developer
 * credentials of the config. Every request carries the session id as its Authorization header;
 * after a 401 the operator asks for a new session.
 */
public class Connector {
    private static final String TAG = "Connector";

    private final Config config;
    private final String realmId;
    private final String lpsust;
    private final HttpRequestMachine httpMachine = new HttpRequestMachine();
    private String sessionId;

    public Connector(Config config, String realmId, String lpsust) {
        this.config = config;
        this.realmId = realmId;
        this.lpsust = lpsust;
    }

    public synchronized String getSessionId() throws AuthenticationException {
        return getSessionId(false);
    }

    /**
     * With relogin, or while no session is open, logs in first. Every failure to log in, the
     * network's too, is an AuthenticationException: there is no session to work with.
     */
    public synchronized String getSessionId(boolean relogin) throws AuthenticationException {
        if (relogin || sessionId == null) {
            sessionId = login();
        }
        return sessionId;
    }

    private String login() throws AuthenticationException {
        if (config.getAirURIRoller() == null) {
            throw new AuthenticationException("object store not configured");
        }
        try {
            String query = "/v2/session?lpsust=" + encode(lpsust) + "&app_id=" + encode(config.getAppId())
                    + "&key_id=" + encode(config.getDeveloperKid()) + "&key=" + encode(config.getDeveloperKey())
                    + "&realm=" + encode(realmId);
            String response = httpMachine.postForText(new CombineURIRoller(config.getAirURIRoller(), query), (byte[]) null);
            String id = new JSONObject(response).getString("session_id");
            Log.d(TAG, "object store session opened");
            return id;
        } catch (IOException e) {
            throw new AuthenticationException(e);
        } catch (JSONException e) {
            throw new AuthenticationException(e);
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
