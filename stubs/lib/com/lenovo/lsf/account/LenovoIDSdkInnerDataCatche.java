/*
 * Stand-in for the account (sign-in) SDK's data cache: the signed-in account and its data, kept
 * in the SharedPreferences file "account_standin" on the phone. No real account service exists
 * here; see PsAuthenServiceL.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.SharedPreferences;

public final class LenovoIDSdkInnerDataCatche {

    private static final String FILE = "account_standin";
    private static final String KEY_ACCOUNT = "account";

    private LenovoIDSdkInnerDataCatche() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The signed-in accounts: none, or the one account.
     */
    public static String[] getAccounts(Context context) {
        String account = prefs(context).getString(KEY_ACCOUNT, null);
        return account == null ? new String[0] : new String[] {account};
    }

    public static String getUserData(Context context, String key, String account) {
        return prefs(context).getString(account + "/" + key, null);
    }

    public static void setUserData(Context context, String key, String value, String account) {
        prefs(context).edit().putString(account + "/" + key, value).commit();
    }

    static void addAccount(Context context, String account) {
        prefs(context).edit().putString(KEY_ACCOUNT, account).commit();
    }

    /**
     * Forgets the account and all its data.
     */
    static void removeAccount(Context context, String account) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(account + "/")) {
                editor.remove(key);
            }
        }
        editor.remove(KEY_ACCOUNT).commit();
    }
}
