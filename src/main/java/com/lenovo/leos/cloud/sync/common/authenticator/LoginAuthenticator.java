/*
 * Wraps PsAuthenServiceL to check or obtain a login token for a realm and to report the outcome
 * through Callback on the activity's UI thread. The public entry points replace an empty realm id
 * with a default and then run on a new thread. hasLogin reads the stored token and, when it is
 * missing or too short, falls back to an interactive login posted to the UI thread. A shared
 * cancel flag, set by cancel(), turns a later result into CODE_ERROR_CANCEL. Results are dropped
 * when the activity is null or finishing.
 */
package com.lenovo.leos.cloud.sync.common.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsAuthenServiceL;

public class LoginAuthenticator {
    private static final String TAG = "LoginAuthenticator";

    /**
     * Error codes passed to Callback.onFail; CODE_SUCCESS is not passed by any method here.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_CONNECT = 1;
    public static final int CODE_ERROR_CANCEL = 2;
    public static final int CODE_ERROR_SERVER = 3;

    private Activity activity;

    public LoginAuthenticator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Cleared at the start of hasLogin and validateLogin and read once the service lookup returns;
     * autoRegisterAndLogin does not clear it.
     */
    private boolean cancel = false;

    public static final int CODE_ERROR_NONE = 4;

    /**
     * Runs on the UI thread via onLoginProxy, which is why the offline failure calls the callback
     * directly. When online, the service reports back asynchronously into onLsfLoginFinish.
     */
    private void loginRequired(final String realmId, final Callback callback) {
        Log.d(TAG, "loginRequired");
        boolean isNetworkOk = Utility.isNetworkConnected(activity);
        if (!isNetworkOk) {
            callback.onFail(CODE_ERROR_CONNECT, "");
        } else {
            PsAuthenServiceL.OnAuthenListener listener = new PsAuthenServiceL.OnAuthenListener() {

                @Override
                public void onFinished(boolean getStData, String lpsust) {
                    Log.d(TAG, "getStData onFinished, getStData ok = " + getStData);

                    onLsfLoginFinish(realmId, callback, getStData, lpsust);
                }
            };
            PsAuthenServiceL.getStData(activity, realmId, listener, false);
        }
    }

    private void onLsfLoginFinish(String realmId, Callback callback, boolean getStData, String lpsust) {
        // Cancellation wins first, whether from the flag or a token equal to "cancel". Next, a
        // successful service result passes the token on. Otherwise the service's last error text
        // goes out as CODE_ERROR_SERVER, with null replaced by "".
        if (cancel || "cancel".equals(lpsust)) {
            onFailProxy(CODE_ERROR_CANCEL, "", callback);
        } else {
            if (getStData) {
                onSuccessProxy(lpsust, realmId, callback);
            } else {
                String errMsg = PsAuthenServiceL.getLastErrorString(activity);
                errMsg = (errMsg == null) ? "" : errMsg;
                onFailProxy(CODE_ERROR_SERVER, errMsg, callback);
            }
        }
    }

    public void hasLogin(String reamlId, final Callback callback) {
        cancel = false;
        final String rid = TextUtils.isEmpty(reamlId) ? "YOUR_REALM_ID" : reamlId;
        new Thread() {
            @Override
            public void run() {
                validateOrLogin(callback, rid);
            }
        }.start();

    }

    /**
     * True only when the service status equals 2.
     */
    public boolean isAccountReady() {
        int status = PsAuthenServiceL.getStatus(activity);
        return 2 == status;
    }

    private void validateOrLogin(Callback callback, String rid) {
        // Synchronous token lookup, which is why this runs on the worker thread started by
        // hasLogin.
        String lpsust = PsAuthenServiceL.getStData(activity, rid, false);
        if (cancel) {
            onFailProxy(CODE_ERROR_CANCEL, "", callback);
        } else {
            // Example: a null token or "abc" (3 characters) triggers the interactive login, while
            // a token of 10 or more characters is reported as success.
            if (lpsust == null || lpsust.length() < 10) {
                onLoginProxy(callback, rid);
            } else {
                onSuccessProxy(lpsust, rid, callback);
            }
        }
    }

    public void validateLogin(String reamlId, final Callback callback) {
        cancel = false;
        final String rid = TextUtils.isEmpty(reamlId) ? "YOUR_REALM_ID" : reamlId;
        new Thread() {
            @Override
            public void run() {
                validate(callback, rid);
            }
        }.start();
    }

    /**
     * Status 1 fails with CODE_ERROR_NONE; any other status succeeds with a null token.
     */
    protected void validate(Callback callback, String rid) {
        int status = PsAuthenServiceL.getStatus(activity);
        if (cancel) {
            onFailProxy(CODE_ERROR_CANCEL, "", callback);
        } else {
            // status 1: no user logged in
            if (1 == status) {
                onFailProxy(CODE_ERROR_NONE, "", callback);
            } else {
                onSuccessProxy(null, rid, callback);
            }
        }
    }

    public void autoRegisterAndLogin(String realmId, final Callback callback) {
        final String rid = TextUtils.isEmpty(realmId) ? "YOUR_REALM_ID" : realmId;
        new Thread() {
            @Override
            public void run() {
                // The thread only hops back to the UI thread; if the activity is null or
                // finishing, nothing runs and the callback is never called.
                if (null != activity && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            registerAndLogin(rid, callback);
                        }
                    });
                }
            }
        }.start();
    }

    private void registerAndLogin(final String realmId, final Callback callback) {
        // These options ask the service to attempt automatic one-key login and to handle it
        // itself; the result goes through onLsfLoginFinish like an interactive login.
        Bundle loginOption = new Bundle();
        loginOption.putBoolean("auto_onekey_login", true);
        loginOption.putBoolean("auto_onekey_login_handle_by_self", false);
        PsAuthenServiceL.OnAuthenListener listener = new PsAuthenServiceL.OnAuthenListener() {

            @Override
            public void onFinished(boolean getStData, String lpsust) {

                onLsfLoginFinish(realmId, callback, getStData, lpsust);
            }
        };
        PsAuthenServiceL.getStData(activity, realmId, listener, false, loginOption);
    }

    private void onSuccessProxy(final String lpsust, final String realmId, final Callback callback) {
        // Each proxy posts the callback to the UI thread and skips it entirely when the activity
        // is gone or finishing, so callers must not rely on a callback always arriving.
        if (null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(lpsust, realmId);
                }
            });
        }
    }

    private void onFailProxy(final int error, final String errorMsg, final Callback callback) {
        if (null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(error, errorMsg);
                }
            });
        }
    }

    /**
     * Public, so a caller can force the interactive login path; it still requires a live activity.
     */
    public void onLoginProxy(final Callback callback, final String rid) {
        if (null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginRequired(rid, callback);
                }
            });
        }
    }

    /**
     * Only sets the flag; a service call already running is not interrupted, and its result is
     * converted to a cancel when it returns.
     */
    public void cancel() {
        cancel = true;
    }

    public interface Callback {
        void onSuccess(String lpsust, String realmId);

        void onFail(int errorCode, String errorMsg);

        void onServerUnReachable();
    }

}
