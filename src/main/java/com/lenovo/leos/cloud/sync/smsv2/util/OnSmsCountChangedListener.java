/*
 * Receives the total message count of the selected conversations whenever it changes.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

public interface OnSmsCountChangedListener {

	public void onCountChanged(int smsCount);
}
