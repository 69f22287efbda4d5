/*
 * Declares one callback that receives a current count and a total length.
 */
package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

public interface HttpProgressListener {
	
	public void onTransferProgress(int current,int length);

}
