/*
 * Wraps the PsAuthenServiceL account service for one Activity so that callers can get a service
 * token for a fixed realm and receive the outcome through a Callback. Both public check methods
 * start a new background thread for the status check. Each result is then posted to the UI thread
 * through onOnline or onOffline. A missing token instead starts an interactive authorization on
 * the UI thread, and its listener feeds onLsfGetSTFinished. If the activity is null or finishing,
 * nothing is posted, so the callback is not invoked at all.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import android.app.Activity;
import android.util.Log;

import com.lenovo.lsf.account.PsAuthenServiceL;

public class LCPAccount {

    /**
     * Result codes given to Callback.onFail: CANCEL when the user cancels login, SERVER when
     * fetching the token fails, and NONE when the status check reports status 1.
     */
    public static final int CODE_SUCCESS = 0;

    public static final int CODE_ERROR_CONNECT = 1;

    public static final int CODE_ERROR_CANCEL = 2;

    public static final int CODE_ERROR_SERVER = 3;

    public static final int CODE_ERROR_NONE = 4;

    static final String TAG = "LCPAccount";

    Activity activity;

    String realmId = "contact.cloud.lps.lenovo.com";

    /**
     * Both methods are called on the UI thread, because every delivery goes through runOnUiThread.
     */
    public interface Callback {
        void onSuccess(final String lpsust);

        void onFail(int code, String desc);
    }

    public LCPAccount(final Activity activity) {
        this.activity = activity;
    }

    public void checkLoginAndAuthThenDo(final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                statusCheckAndConfimThenDo(callback);
            }
        }.start();
    }

    public void checkLoginThenDo(final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                statusCheckThenDo(callback);
            }
        }.start();
    }

    public boolean isOnline() {
        final int status = PsAuthenServiceL.getStatus(activity);
        // Status 2 counts as online here, while statusCheckThenDo treats status 1 as logged out
        // and anything else as logged in.
        return 2 == status;
    }

    /** 帐号方面操作 */
    public void accountGUI() {
        PsAuthenServiceL.showAccountPage(activity, "contact.cloud.lps.lenovo.com");
    }

    public String lpust() {
        return PsAuthenServiceL.getStData(activity, realmId);
    }

    public String lpust(boolean doAuth) {
        return PsAuthenServiceL.getStData(activity, realmId, doAuth);
    }

    public String userId() {
        return PsAuthenServiceL.getUserName(activity);
    }

    void authConfirm(final Callback callback) {
        Log.d(TAG, "loginRequired");
        final PsAuthenServiceL.OnAuthenListener listener = new PsAuthenServiceL.OnAuthenListener() {
            @Override
            public void onFinished(final boolean finished, final String lpst) {
                Log.d(TAG, "getStData onFinished, getStData ok = " + finished);
                onLsfGetSTFinished(callback, finished, lpst);
            }
        };
        // This call is made on the UI thread by way of onAuthConfirm, and its result arrives later
        // through the listener rather than as a return value.
        PsAuthenServiceL.getStData(activity, realmId, listener, false);
    }

    void onLsfGetSTFinished(final Callback callback, final boolean success, final String lpst) {
        // The literal "cancel" token is checked before the success flag, so a cancel reported with
        // finished true still gives CODE_ERROR_CANCEL.
        if ("cancel".equals(lpst)) {
            // 用户主动取消登录
            onOffline(CODE_ERROR_CANCEL, "", callback);
        } else if (success) {
            onOnline(lpst, callback);
        } else {
            // A null error string becomes "", so onFail never gets null from this path.
            String lastErrorStr = PsAuthenServiceL.getLastErrorString(activity);
            if(lastErrorStr == null)
                lastErrorStr = "";
            onOffline(CODE_ERROR_SERVER, lastErrorStr, callback);
        }
    }

    void statusCheckAndConfimThenDo(final Callback callback) {

        final String lpst = PsAuthenServiceL.getStData(activity, realmId, false);

        // A null token or one shorter than 10 characters counts as absent; a 9-character value,
        // for example, leads to the interactive authorization rather than success.
        if (lpst != null && lpst.length() >= 10) {
            onOnline(lpst, callback);
        } else {
            onAuthConfirm(callback);
        }

    }

    void statusCheckThenDo(final Callback callback) {

        final int status = PsAuthenServiceL.getStatus(activity);

        // Any status other than 1 reports success with whatever getStData returned, without the
        // null or length check used in statusCheckAndConfimThenDo.
        if (1 == status) {
            onOffline(CODE_ERROR_NONE, "", callback);
        } else {

            // get ST
            final String lpst = PsAuthenServiceL.getStData(activity, realmId, false);
            onOnline(lpst, callback);
        }

    }

    void onOnline(final String lpst, final Callback callback) {
        // When the activity is gone this returns quietly, so the caller's callback is never
        // invoked; onOffline and onAuthConfirm follow the same rule.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(lpst);
            }
        });
    }

    void onOffline(final int error, final String errorMsg, final Callback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onFail(error, errorMsg);
            }
        });
    }

    void onAuthConfirm(final Callback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                authConfirm(callback);
            }
        });
    }

}
