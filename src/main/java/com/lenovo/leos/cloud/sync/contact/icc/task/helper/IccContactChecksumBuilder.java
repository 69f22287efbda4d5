/*
 * Declares one operation that turns local contact data into a map from checksum record to contact
 * id, reporting step progress and possibly throwing UserCancelException.
 */
package com.lenovo.leos.cloud.sync.contact.icc.task.helper;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;

import java.util.Map;

public interface IccContactChecksumBuilder {
    Map<CheckSumVO, Integer> buildIccChecksum(StepProgressListener stepProgressListener) throws UserCancelException;
}
