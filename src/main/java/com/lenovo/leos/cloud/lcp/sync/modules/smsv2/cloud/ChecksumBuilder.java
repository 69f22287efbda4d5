/*
 * Declares the single operation that assembles a checksum request, reporting progress to a step
 * listener while doing so.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;

public interface ChecksumBuilder {
    ChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener);
}
