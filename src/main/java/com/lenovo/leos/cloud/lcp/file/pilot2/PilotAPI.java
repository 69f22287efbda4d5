/*
 * Per-bucket entry point for file transfer. ensureLogin must run first to obtain a CosOperator
 * from the Authenticator; after that, upload, batchUpload and batchDownload delegate to it with
 * the fixed bucket name. Any of them called before login throws AuthenticationException.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class PilotAPI {

    private Authenticator authenticator = new Authenticator(Config.DEFAULT);
    private CosOperator operator;
    private String bucket;

    private PilotAPI(String aBucketName) {
        bucket = aBucketName;
    }

    /**
     * Returns a new instance on every call, so login state is not shared between instances.
     */
    public static PilotAPI getInstance(String bucketName) {
        return new PilotAPI(bucketName);
    }

    /**
     * Resets the authenticator to the default config, then replaces the operator with one tied to
     * these credentials.
     */
    public synchronized void ensureLogin(String realmId, String lpsust) throws AuthenticationException {
        authenticator.setConfig(Config.DEFAULT);
        this.operator = authenticator.getOperatorByLpsust(realmId, lpsust);
    }

    /**
     * Creates an empty object, attaches the callback data used in its write URL, then streams the
     * pipe. A failed segment throws, so a returned object has been fully written.
     */
    public CosObject upload(InputPipe inputPipe, Map<String, String> appServerCallBackData) throws AuthenticationException, ServerRuntimeException, IOException {
        if (operator == null) {
            throw new AuthenticationException("Not login.");
        }
        CosObject cosObject = operator.createObject(bucket);
        cosObject.setAppServerCallbackData(appServerCallBackData);
        operator.writeObject(cosObject, inputPipe);
        return cosObject;
    }

    /**
     * Requests exactly as many objects as pipes, so the size check in batchWriteObject holds.
     * Partial success does not throw, so the written flag on each returned object shows which
     * uploads succeeded.
     */
    public List<CosObject> batchUpload(List<InputPipe> pipeList) throws AuthenticationException, ServerRuntimeException, IOException {
        if (operator == null) {
            throw new AuthenticationException("Not login.");
        }
        List<CosObject> cosList = operator.batchCreateObject(bucket, pipeList.size());
        operator.batchWriteObject(bucket, cosList, pipeList);
        return cosList;
    }

    public void batchDownload(List<String> keyList, ProgressListener listener, BatchResult.BatchDownloadVisitor visitor) throws IOException, BusinessException {
        if (operator == null) {
            throw new AuthenticationException("Not login.");
        }
        operator.batchDownload(keyList, bucket, listener, visitor);
    }
}
