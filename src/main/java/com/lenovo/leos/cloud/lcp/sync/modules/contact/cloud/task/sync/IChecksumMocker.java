/*
 * Declares one operation that builds a SyncChecksumResponse from a LocalChange and reports failure
 * as BusinessException; ContactChecksumMocker implements it from the change lists alone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

public interface IChecksumMocker {
    SyncChecksumResponse checksum(LocalChange change) throws BusinessException;


}
