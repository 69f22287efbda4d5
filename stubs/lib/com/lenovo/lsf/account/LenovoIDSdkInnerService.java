/*
 * Stand-in for the account (sign-in) SDK's inner service: sign-out and the verification status,
 * without a real account service (see PsAuthenServiceL).
 */
package com.lenovo.lsf.account;

import android.content.Context;

public final class LenovoIDSdkInnerService {

    /** True while a sign-out runs. */
    public static volatile boolean isLogoutting = false;

    private LenovoIDSdkInnerService() {
    }

    public static void logout(Context context, String account) {
        isLogoutting = true;
        try {
            LenovoIDSdkInnerDataCatche.removeAccount(context, account);
            PsAuthenServiceL.announce(context);
        } finally {
            isLogoutting = false;
        }
    }

    /**
     * "1": the account is verified. Every account of the stand-in is.
     */
    public static String getverificationstatus(Context context, String account) {
        return "1";
    }
}
