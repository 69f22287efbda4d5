/*
 * Stand-in for the account (sign-in) SDK's service: no real account service exists here. A user
 * signs in on PsLoginActivity with any account name and a non-empty password; the account, its
 * region and its tickets are kept by LenovoIDSdkInnerDataCatche until the user signs out on
 * MyAccountActivity.
 *
 * Tickets (STs) have the form "ST-" + hex(UTF-8 account name) + "-" + 16 random hex digits, one
 * per realm, so the cloud stand-in can tell whose request it serves. Sign-in and sign-out are
 * announced with the broadcast ACTION_USER_STATUS_CHANGED to this app.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class PsAuthenServiceL {

    public static final String ACTION_USER_STATUS_CHANGED = "com.lenovo.lsf.intent.USER_STATUS_CHANGED";

    private static final int STATUS_LOGGED_OUT = 1;
    private static final int STATUS_ONLINE = 2;

    private static final String KEY_TICKET = "st/";

    public interface OnAuthenListener {
        void onFinished(boolean success, String st);
    }

    private static String pendingRealm;
    private static OnAuthenListener pendingListener;
    private static String lastError;

    public static int getStatus(Context context) {
        return getUserName(context) == null ? STATUS_LOGGED_OUT : STATUS_ONLINE;
    }

    public static String getUserName(Context context) {
        String[] accounts = LenovoIDSdkInnerDataCatche.getAccounts(context);
        return accounts.length == 0 ? null : accounts[0];
    }

    public static String getUserId(Context context) {
        String account = getUserName(context);
        return account == null ? null : LenovoIDSdkInnerDataCatche.getUserData(context, "uid", account);
    }

    /**
     * The region the account was registered in, as a country code; null when no one is signed in.
     */
    public static String getRegistLogcation(Context context, String st, String rid) {
        String account = getUserName(context);
        return account == null ? null : LenovoIDSdkInnerDataCatche.getUserData(context, "region", account);
    }

    public static String getLastErrorString(Context context) {
        return lastError;
    }

    public static String getStData(Context context, String rid) {
        return getStData(context, rid, false);
    }

    /**
     * The realm's ticket, or null when no one is signed in. With renew true a new ticket replaces
     * the old one.
     */
    public static synchronized String getStData(Context context, String rid, boolean renew) {
        String account = getUserName(context);
        if (account == null) {
            return null;
        }
        String st = LenovoIDSdkInnerDataCatche.getUserData(context, KEY_TICKET + rid, account);
        if (st == null || renew) {
            st = "ST-" + hex(account) + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            LenovoIDSdkInnerDataCatche.setUserData(context, KEY_TICKET + rid, st, account);
        }
        return st;
    }

    /**
     * Hands the realm's ticket to the listener; when no one is signed in, the sign-in screen opens
     * first and the listener hears how it ended (false and "cancel" when the user left it).
     */
    public static void getStData(Context context, String rid, OnAuthenListener listener, boolean renew) {
        getStData(context, rid, listener, renew, null);
    }

    public static void getStData(Context context, String rid, OnAuthenListener listener, boolean renew,
            Bundle option) {
        if (getStatus(context) == STATUS_ONLINE) {
            listener.onFinished(true, getStData(context, rid, renew));
            return;
        }
        synchronized (PsAuthenServiceL.class) {
            pendingRealm = rid;
            pendingListener = listener;
        }
        openLogin(context);
    }

    /**
     * The account page when someone is signed in, else the sign-in screen.
     */
    public static void showAccountPage(Activity activity, String rid) {
        String account = getUserName(activity);
        if (account == null) {
            openLogin(activity);
        } else {
            Intent intent = new Intent(activity, MyAccountActivity.class);
            intent.putExtra("account", account);
            activity.startActivity(intent);
        }
    }

    private static void openLogin(Context context) {
        Intent intent = new Intent(context, PsLoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Called by PsLoginActivity when the user signed in. */
    static void onSignedIn(Context context, String account, String region) {
        LenovoIDSdkInnerDataCatche.addAccount(context, account);
        LenovoIDSdkInnerDataCatche.setUserData(context, "uid",
                String.valueOf(account.toLowerCase(Locale.US).hashCode() & 0x7fffffff), account);
        LenovoIDSdkInnerDataCatche.setUserData(context, "region", region, account);
        LenovoIDSdkInnerDataCatche.setUserData(context, "LoginTime", String.valueOf(System.currentTimeMillis()),
                account);
        lastError = null;
        announce(context);
        finishPending(context, true);
    }

    /** Called by PsLoginActivity when the user left it without signing in. */
    static void onCancelled(Context context) {
        lastError = "Sign-in cancelled";
        finishPending(context, false);
    }

    /** Called by LenovoIDSdkInnerService after sign-out. */
    static void announce(Context context) {
        context.sendBroadcast(new Intent(ACTION_USER_STATUS_CHANGED).setPackage(context.getPackageName()));
    }

    private static void finishPending(final Context context, final boolean success) {
        final OnAuthenListener listener;
        final String realm;
        synchronized (PsAuthenServiceL.class) {
            listener = pendingListener;
            realm = pendingRealm;
            pendingListener = null;
            pendingRealm = null;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(success, success ? getStData(context, realm, false) : "cancel");
                }
            });
        }
    }

    private static String hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : text.getBytes("UTF-8")) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
