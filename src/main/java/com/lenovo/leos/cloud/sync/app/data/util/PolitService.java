/*
 * Prepares a photo upload: prepareUpload fetches the netdisk config from the photo server, uses it
 * to choose between HTTP and Pilot upload and to set Pilot keys, then for Pilot sets the two OSS
 * base URLs and logs in to obtain a PilotOss. The cancel listener is checked before each step, and
 * a cancel surfaces as UserCancelException. The config is cached per instance; the URI makers,
 * upload mode and PilotOss are read through getters after prepareUpload returns.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.util.PilotUtils;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolitService{
    private CancelListener cannel;
    private Context mContext;
    public static final int UPLOAD_TYPE_HTTP = 1;
    public static final int UPLOAD_TYPE_PILOT = 2;
    /**
     * Null until a fetch parses; prepareServerConfig contacts the server only while it is null.
     */
    private JSONObject serverConfig = null;
    private HttpURIMaker ossURIMaker1 = null;
    private HttpURIMaker ossURIMaker2 = null;
    /**
     * Defaults to true, so Pilot stays selected when no config value overrides it.
     */
    private boolean byPilot = true;
    private PilotOss pilotOss = null;
    
    
    /**
     * Each call builds a new instance, so cached config and login state are not shared between
     * calls; with a non-null context, the application context replaces the given one.
     */
    public static synchronized PolitService getInstance(Context context, CancelListener cancel){
        PolitService politService = new PolitService(context, cancel);
        if (context != null) {
            politService.mContext = context.getApplicationContext();
            politService.cannel = cancel;
        }
        return politService;
    }
    
    private PolitService(Context context, CancelListener cancel){
        mContext = context;
        this.cannel = cancel;
    }
    
    /**
     * Prepare to upload. Get config from photo server, 
     * then get OssUrls and login to pilot if necessary.
     */
    public void prepareUpload() throws UserCancelException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, JSONException {
        // Cancellation is checked around every network step, so a cancel takes effect between
        // requests.
        if (cannel.isCanneled())
            throw new UserCancelException();
        if (cannel.isCanneled())
            throw new UserCancelException();
        prepareServerConfig();
        
        if(cannel.isCanneled()){
            throw new UserCancelException();
        }

        preparePilot();
        if(cannel.isCanneled()){
            throw new UserCancelException();
        }

        //login pilot if necessary
        if (byPilot) {
            // A 401 from the login arrives as STAuthorizationException, so the login is retried
            // once with a force-refreshed ticket; a failure of that retry propagates.
            try {
                //login by normal service ticket
                pilotLogin(Utility.getServiceTicket(mContext,
                    "photo.cloud.sync.example", false));
            } catch (STAuthorizationException e) {
                //login by force refresh service ticket
                pilotLogin(Utility.forceGetServiceTicket(mContext,
                    "photo.cloud.sync.example"));
            }
        }
    }
    
    private void prepareServerConfig() throws UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException, JSONException{
        if (cannel.isCanneled())
            throw new UserCancelException();
        // Every failure branch clears serverConfig and rethrows, so the next call fetches again.
        if (serverConfig == null) {
            try {
                HttpURIMaker tmp = Utility.getPhotoURIMaker(mContext,
                        "v2/netdisk/config");
                String content = BaseNetWorker.doGet(mContext, tmp);
                serverConfig = new JSONObject(content);
            } catch (STAuthorizationException sae) {
                serverConfig = null;
                throw sae;
            } catch (ServiceException sse) {
                serverConfig = null;
                throw sse;
            } catch (ResourceNotFoundException rnfe) {
                serverConfig = null;
                throw rnfe;
            } catch (BadHttpCodeException bhce) {
                serverConfig = null;
                throw bhce;
            } catch (IOException ioe) {
                serverConfig = null;
                throw ioe;
            } catch (JSONException je) {
                serverConfig = null;
                throw je;
            }
        }
    }
    
    private void preparePilot() throws IOException, UserCancelException{
        if (cannel.isCanneled())
            throw new UserCancelException();
        //set upload type and Pilot parameters by config from server
        if (serverConfig != null) {
            // Pilot is chosen only for upload_type 2; a missing key reads as 0 and selects HTTP.
            // Missing keyid, key or appid become empty strings.
            setByPilot(serverConfig.optInt("upload_type") == UPLOAD_TYPE_PILOT);
            PilotUtils.resetParameters(
                    serverConfig.optString("keyid"),
                    serverConfig.optString("key"),
                    serverConfig.optString("appid"));
        }
        
        if(cannel.isCanneled()){
            throw new UserCancelException();
        }

        //get pilot OssUrls from server
        if (isByPilot()) {
            // Both URI makers are built with an empty path, and their URLs become the OssManager
            // base URLs.
            ossURIMaker1 = Utility.getOssNoLpsustURIMaker1(mContext, "");
            ossURIMaker2 = Utility.getOssNoLpsustURIMaker2(mContext, "");
            OssManager.setBaseUrl(ossURIMaker1.make().toString(),
                ossURIMaker2.make().toString());
        }
    }
    
    /**
     * Maps Pilot error codes: 401 becomes STAuthorizationException, which prepareUpload answers
     * with a forced ticket; -1 becomes IOException; any other code, such as 500, becomes
     * ServiceException.
     */
    private void pilotLogin(String lpsust) throws UserCancelException,
            IOException, ServiceException {
        if (cannel.isCanneled())
            throw new UserCancelException();
        try {
            pilotOss = PilotUtils.loginPilotOss("photo.cloud.sync.example", lpsust);
            return;
        } catch (PilotException ex) {
            LogUtil.e(ex);
            if (ex.getErrCode() == 401) {
                throw new STAuthorizationException(ex);
            } else if (ex.getErrCode() == -1) {
                throw new IOException(ex);
            } else {
                throw new ServiceException(ex);
            }
        }
    }
    
    
    
    public HttpURIMaker getOssURIMaker1() {
        return ossURIMaker1;
    }

    public void setOssURIMaker1(HttpURIMaker ossURIMaker1) {
        this.ossURIMaker1 = ossURIMaker1;
    }

    public HttpURIMaker getOssURIMaker2() {
        return ossURIMaker2;
    }

    public void setOssURIMaker2(HttpURIMaker ossURIMaker2) {
        this.ossURIMaker2 = ossURIMaker2;
    }

    /**
     * Null until pilotLogin succeeds.
     */
    public PilotOss getPilotOss() {
        return pilotOss;
    }

    public void setPilotOss(PilotOss pilotOss) {
        this.pilotOss = pilotOss;
    }

    public boolean isByPilot() {
        return byPilot;
    }

    public void setByPilot(boolean byPilot) {
        this.byPilot = byPilot;
    }

}
