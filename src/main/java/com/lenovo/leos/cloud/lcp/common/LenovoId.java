package com.lenovo.leos.cloud.lcp.common;

import android.content.Context;

import com.lenovo.lsf.account.PsAuthenServiceL;

/**
 * The signed-in account as the LCP requests see it: hands out the service ticket (ST) of a realm.
 */
public class LenovoId {

    private final Context context;

    public LenovoId(Context context) {
        this.context = context;
    }

    /**
     * The ticket the account service holds for the realm, or null when no one is signed in.
     */
    public String getSt(String realmId) {
        return getSt(realmId, false);
    }

    /**
     * With refresh true a new ticket is fetched, for example after the server answered 401.
     */
    public String getSt(String realmId, boolean refresh) {
        return PsAuthenServiceL.getStData(context, realmId, refresh);
    }
}
