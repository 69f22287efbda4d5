/*
 * Callback contract for reporting a fragment's state code, a content update and a count refresh,
 * using the state constants declared here.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

public interface OnStateListener {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_AUTH_ERROR = 3;
    public static final int STATE_NETWORK_ERROR = 4;
    public static final int STATE_INTO_LOADING = 10;


    void onStateChanged(int state);

    void onFragmentUpdate();

    void onUpdateCount();
}
