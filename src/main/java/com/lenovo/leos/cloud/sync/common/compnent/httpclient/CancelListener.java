/*
 * Declares one boolean query, isCanneled, for implementations to answer when polled.
 */
package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

public interface CancelListener {
    boolean isCanneled();
}
