/*
 * Callback contract from a fragment to its host activity: state codes for onStateChanged, plus
 * hooks to refresh the fragment and its item count. No constant takes the values 2 or 6 to 9.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

public interface OnStateChangeListener {
	public static final int STATE_NORMAL = 0x0000;
	public static final int STATE_LOADING = 0x0001;
	public static final int STATE_AUTH_ERROR = 0x0003;
	public static final int STATE_NETWORK_ERROR = 0x0004;
	public static final int STATE_EMPTY = 0x0005; 
	public static final int STATE_INTO_LOADING = 0x00a;
	/**
	 * fragment 未创建
	 */
	public static final int STATE_NOT_INIT = 0x3E8;
	
	public void onFragmentUpdate();
	public void onStateChanged(int state);
	public void onUpdateCount();
	public void onUpdateCount(int count);


	
}
