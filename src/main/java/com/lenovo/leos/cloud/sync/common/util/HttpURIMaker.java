/*
 * Builds request URIs for one service by joining a server address, a relative business path and,
 * unless disabled, an lpsust query parameter, and it also stages headers to copy onto a request.
 * The address list is looked up once per instance through ServerAddressManager, using the region
 * from PsAuthenServiceL when one is found, then sorted and walked from the end on each retry. When
 * the lookup yields nothing, a built-in root path keyed by sid is used. make(retryAddress,
 * retryAuth) resolves the address, then the lpsust, then concatenates them, so a caller retries by
 * passing true for whichever part failed. The instance keeps mutable state and has no
 * synchronization.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.lsf.account.PsAuthenServiceL;
import com.lenovo.lsf.lds.ServerAddressManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * @description : make URI for HttpClient request
 */
public class HttpURIMaker {

    private static final String TAG = "HttpURIMaker";

    /**
     * Fallback root paths keyed by sid, consulted only when no server address list can be
     * obtained.
     */
    private static final Map<String, String> MODULE_SERVER_URL_MAP = new HashMap<String, String>();

    static {
        MODULE_SERVER_URL_MAP.put("rpim001", "http://sync-service.example/pimapi/");
        MODULE_SERVER_URL_MAP.put("rpms001", "http://sync-service.example/smsapi/");
        MODULE_SERVER_URL_MAP.put("rmms001", "http://sync-service.example/mmsapi/");
        MODULE_SERVER_URL_MAP.put("rpms001", "http://sync-service.example/smsapi/");
        MODULE_SERVER_URL_MAP.put("rpca001", "http://sync-service.example/appapi/");
        MODULE_SERVER_URL_MAP.put("rpcp001", "http://sync-service.example/photoapi/");
        MODULE_SERVER_URL_MAP.put("rpdo001", "http://sync-service.example/docapi/");
        MODULE_SERVER_URL_MAP.put("rpat001", "http://sync-service.example/active/");
        MODULE_SERVER_URL_MAP.put("rpcx001", "http://sync-service.example/shareapi/");
        MODULE_SERVER_URL_MAP.put("rpng001", "http://sync-service.example/netdisk/");
    }

    private String rid;

    private Context mContext;

    // Service ID
    private String sid;

    // 业务相对路径
    private String bizUrl;

    private String lpsust;

    /**
     * Sorted address list, cached once a lookup returns non-null; while it is null, every call
     * looks it up again.
     */
    private String[] serverAddress;

    /**
     * Prefix of the URI being built; it stays null, and make then throws, if neither the lookup
     * nor the fallback map yields an address.
     */
    private String curAddress;

    /**
     * Headers waiting to be copied onto the next request; each addRequestHeaders call empties it.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    /**
     * Count of picks so far; its remainder by the list length chooses the next address, counted
     * from the end of the list.
     */
    private int addressIndex = 0;

    /**
     * When set, "http:" in the chosen address is rewritten to "https:".
     */
    private boolean ssl = false;

    // whether add a lpsust request param
    // always true normal
    private boolean addLpsust = true;

    public HttpURIMaker(Context context, String sid, String rid) {
        this(context, null, sid, rid);
    }

    /**
     * @param context
     * @param bizUrl 业务相对路径，不能以http://或https://开头，需使用sid关联的serverAddress
     * @param sid
     * @param rid
     */
    public HttpURIMaker(Context context, String bizUrl, String sid, String rid) {
        this(context, bizUrl, sid, rid, true);
    }

    /**
     * @param context
     * @param bizUrl 业务相对路径，不能以http://或https://开头，需使用sid关联的serverAddress
     * @param sid
     * @param rid
     * @param addLpsust
     */
    public HttpURIMaker(Context context, String bizUrl, String sid, String rid, boolean addLpsust) {
        // Only context and sid are checked; rid and bizUrl may be null here, but a null bizUrl
        // must be replaced through resetBizUrl before a URI is made.
        if(context == null || sid == null) {
            throw new IllegalArgumentException("HttpUrIMaker params is null");
        }
        if(bizUrl != null && (bizUrl.startsWith("http://") || bizUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("BizUrl should not start with https:// or http://");
        }
        this.mContext = context;
        this.bizUrl = bizUrl;
        this.sid = sid;
        this.rid = rid;
        this.addLpsust = addLpsust;
    }

    /**
     * Timeouts in milliseconds, 30 seconds by default; nothing in this class applies them, they
     * are held for the code that opens the connection.
     */
    private int connectionTimeout = 30 * 1000;

    private int soTimeout = 30 * 1000;

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * Replace the business relative path used by {@link #make()}.
     *
     * @param bizUrl 业务相对路径，不能以http://或https://开头，需使用sid关联的serverAddress
     * @return
     */
    public HttpURIMaker resetBizUrl(String bizUrl) {
        // Unlike the constructor, this does not accept null, because startsWith would throw
        // NullPointerException.
        if(bizUrl.startsWith("http://") || bizUrl.startsWith("https://")) {
            throw new IllegalArgumentException("BizUrl should not start with https:// or http://");
        }
        this.bizUrl = bizUrl;
        return this;
    }

    public HttpURIMaker resetAddress() {
        // Passing true moves to the next cached address; if no list is cached yet, the lookup also
        // asks getStData for a fresh token.
        makeServerAddress(true);
        return this;
    }

    public HttpURIMaker resetLpsust() {
        makeLpsust(true);
        return this;
    }

    /**
     * @param retryAddress true to bypass the cached server address and switch to the next one
     * @param retryAuth true to bypass the cached lpsust
     * @return
     * @throws java.io.IOException
     */
    public URI make(boolean retryAddress, boolean retryAuth) throws IOException {
        // Address first, then lpsust; makeURI builds only from the values these two calls leave in
        // the fields.
        makeServerAddress(retryAddress);
        makeLpsust(retryAuth);
        URI uri = makeURI();
        // Neither the lookup nor the fallback map gave an address.
        if(uri == null) {
            throw new IOException("Url is null");
        }
        return uri;
    }

    /**
     * would't fetch a new serverAddress or new lpsust
     * 
     * @return
     * @throws java.io.IOException
     */
    public URI make() throws IOException {
        return make(false, false);
    }

    /**
     * 拼接服务地址和业务路径
     * 
     * @return
     * @throws java.io.IOException
     */
    private URI makeURI() throws IOException {
        URI result = null;
        if(curAddress == null) {
            return null;
        }
        // No separator is inserted, so the address must end with "/" or bizUrl must start with
        // one; for example "A/" plus "v1/list" gives "A/v1/list".
        String url = curAddress;
        if(addLpsust) {
            url += appendBizUrlAndLpsust();
        } else {
            url += appendBizUrl();
        }
        result = URI.create(url);
        // Logged only while Devices.debug is set, and passed through Devices.replaceUST first.
        if(Devices.debug) {
            Log.i(TAG, "maked URI is " + Devices.replaceUST(result.toString()));
        }
        return result;
    }

    /**
     * append bizUrl path and lpsust param
     */
    private String appendBizUrlAndLpsust() {
        // With no token the path is returned as is. Otherwise "v1/list" becomes
        // "v1/list?lpsust=T", and "v1/list?x=1" becomes "v1/list?x=1&lpsust=T".
        if(lpsust == null) {
            return bizUrl;
        } else {
            return bizUrl.indexOf('?') >= 0 ? bizUrl + "&lpsust=" + lpsust : bizUrl + "?lpsust=" + lpsust;
        }
    }

    /**
     * append bizUrl path and do not append lpsust param
     */
    private String appendBizUrl() {
        return bizUrl;
    }

    /**
     * Get lpsust
     */
    private void makeLpsust(boolean fetchLpsus) {
        // The token is cached per instance and fetched again only when absent or when the caller
        // asks; the flag is forwarded to getStData.
        if(lpsust == null || fetchLpsus) {
            lpsust = PsAuthenServiceL.getStData(mContext, rid, fetchLpsus);
        }
    }

    /**
     * Get server address of sid
     */
    private void makeServerAddress(boolean fetchAddr) {
        // The lookup runs only while no list is cached, so a later call with fetchAddr true just
        // rotates through the existing list.
        if(serverAddress == null) {
            String registLocation = null;
            // Any failure while getting the token or the region is logged and handled as no
            // region, so the lookup falls back to sid alone.
            try {
                String st = PsAuthenServiceL.getStData(mContext, rid, fetchAddr);
                registLocation = PsAuthenServiceL.getRegistLogcation(mContext, st, rid);
            } catch(Exception e) {
                Log.w(TAG, "GetRegistLogcation fail.");
            }
            if(registLocation != null) {
                // The upper-cased region becomes the country of a Locale with an empty language,
                // which selects region-specific addresses.
                serverAddress = ServerAddressManager.getServerAddresses(mContext, sid, new Locale("",
                        registLocation.toUpperCase()));
            } else {
                serverAddress = ServerAddressManager.getServerAddresses(mContext, sid);
            }

            // Sorting fixes the order, so the rotation below walks the same sequence after every
            // lookup.
            if(serverAddress != null) {
                // 排序
                Arrays.sort(serverAddress);
            }
        }

        // A missing or empty list switches to the fallback root for sid, with the ssl rewrite
        // applied; if sid has no fallback either, curAddress keeps its previous value.
        if(serverAddress == null || serverAddress.length == 0) {
            // fall back to the built-in module root path
            String moduleRootPath = MODULE_SERVER_URL_MAP.get(sid);
            if(!TextUtils.isEmpty(moduleRootPath)) {
                curAddress = ssl ? moduleRootPath.replace("http:", "https:") : moduleRootPath;
            }
            return;
        }

        // Picks from the end of the sorted list: with [a, b, c], addressIndex 0, 1, 2, 3 gives c,
        // b, a, c. The first call picks even without fetchAddr because curAddress is still null.
        if(curAddress == null || fetchAddr) {
            curAddress = serverAddress[serverAddress.length - 1 - (addressIndex++ % serverAddress.length)];
        }
        // Runs on every call while ssl is set; an address already starting with "https:" is
        // unchanged because it contains no "http:".
        if(ssl) {
            curAddress = curAddress.replace("http:", "https:");
        }
    }

    /**
     * Takes effect at the next make call, when the address is resolved again.
     */
    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * add headers to HttpRequestBase
     */
    public void addRequestHeaders(HttpRequestBase hr) {
        // HttpRequestBase.addHeader appends, so a name already on the request gains a second
        // value; the staged headers are then cleared and must be added again for any retry.
        if(!isHeaderEmpty()) {
            Set<Map.Entry<String, String>> headerEntires = headers.entrySet();
            for(Map.Entry<String, String> en : headerEntires) {
                hr.addHeader(en.getKey(), en.getValue());
            }
            headers.clear();
        }
    }

    /**
     * add headers to URLConnection
     * 
     * @param connection
     */
    public void addRequestHeaders(HttpURLConnection connection) {
        // setRequestProperty replaces any value already set for the same name; the staged headers
        // are cleared afterwards, as in the other overload.
        if(!isHeaderEmpty()) {
            Set<Map.Entry<String, String>> headerEntires = headers.entrySet();
            for(Map.Entry<String, String> en : headerEntires) {
                connection.setRequestProperty(en.getKey(), en.getValue());
            }
            headers.clear();
        }
    }

    /**
     * Adding the same key twice keeps only the later value.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void clearHeader() {
        headers.clear();
    }
    
    public boolean isHeaderEmpty() {
        return headers.isEmpty();
    }

}
