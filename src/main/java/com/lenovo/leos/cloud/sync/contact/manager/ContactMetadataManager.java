/*
 * Declares contact metadata operations: whether a backup is needed, a backup check result, locally
 * prepared changes grouped under string keys as integer lists, and prepare metadata derived from a
 * server checksum response.
 */
package com.lenovo.leos.cloud.sync.contact.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface ContactMetadataManager {
    public boolean checkNeedBackup(Context context);
    public BackupResult checkBackup(Context context);
    public Map<String, List<Integer>> checkPrepareLocal(Context context) ;
    /**
     * Failures in authorization, I/O, the service, a missing resource, the HTTP status, JSON
     * parsing or user cancellation each surface as their own exception type.
     */
    public Map<String, List<PrepareOperationContact>> getPrepareMetadata(Context context, SyncChecksumResponse syncChecksumDto) throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException;
}
