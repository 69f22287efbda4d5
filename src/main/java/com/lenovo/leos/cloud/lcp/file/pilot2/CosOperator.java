/*
 * Uploads and downloads objects against a remote object storage service over HTTP, using one
 * shared request machine whose interceptor is installed before each request and reset to null
 * after it. Objects are first created, singly or in a batch, to obtain bucket, key and location.
 * They are then written either as ranged PUTs to each object's own location or as one multipart
 * POST for a batch. Each interceptor sends the session as the Authorization header and asks the
 * connector for a fresh session when a retry follows a 401. Batch downloads read a length-prefixed
 * metadata block and then each file's bytes in sequence from one response stream.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus403Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus405Exception;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus50XException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipeContentBody;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipeEntity;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.OutputPipe;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CosOperator {
    private static final String TAG = "CosOperator";

    private static final String KEY_BUCKET_NAME = "bucket_name";
    private static final String KEY_KEY = "key";
    private static final String KEY_LOCATION = "location";

    /**
     * Part size is 5242880 bytes (5 × 1024 × 1024). Each numbered part is sent as segments of
     * PART_SEGMENT_LENGTH, 2621440 bytes, which is half a part, so a full part takes two requests.
     */
    private static final long PART_LENGTH = 5242880L;
    private static final long PART_SEGMENT_LENGTH = 2621440L;

    /**
     * One machine serves every operation on this instance. Each method replaces its interceptor
     * before a request, so calls on one instance rely on running one at a time.
     */
    private HttpRequestMachine httpMatchine = new HttpRequestMachine();

    private Connector connector;
    private Config config;

    public CosOperator(Config config, Connector connector) {
        super();
        assert config != null;
        assert connector != null;
        this.config = config;
        this.connector = connector;
    }


    /**
     * Creates an empty object in the bucket by POSTing with no body. The JSON reply's bucket_name,
     * key and location become the CosObject. A non-JSON reply or a missing field surfaces as
     * ServerRuntimeException.
     */
    public CosObject createObject(String bucketName) throws AuthenticationException, IOException, ServerRuntimeException {
        try {
            String sessionId = connector.getSessionId();
            HttpRequestMachine.RequestIntercepter intercepter =
                    new BaseRequestIntercepter(connector, sessionId);
            URIRoller createURIRoller = makeCreateObjectURIRoller(bucketName);
            httpMatchine.setRequestIntercepter(intercepter);

            String responseBody = httpMatchine.postForText(createURIRoller, (byte[])null);
            httpMatchine.setRequestIntercepter(null);
            return makeCosObject(responseBody);
        } catch (JSONException e) {
            throw new ServerRuntimeException("Server return non-JSON format content", e);
        }
    }

    /**
     * Works like createObject but asks for count objects in one call via the object_count query.
     * The reply is a JSON array with one entry per object, kept in the server's order.
     */
    public List<CosObject> batchCreateObject(String bucketName, int count) throws AuthenticationException, IOException, ServerRuntimeException {
        try {
            String sessionId = connector.getSessionId();
            HttpRequestMachine.RequestIntercepter intercepter =
                    new BaseRequestIntercepter(connector, sessionId);
            URIRoller createURIRoller = makeBatchCreateObjectURIRoller(bucketName, count);
            httpMatchine.setRequestIntercepter(intercepter);

            String responseBody = httpMatchine.postForText(createURIRoller, (byte[])null);
            httpMatchine.setRequestIntercepter(null);
            return makeCosList(responseBody);
        } catch (JSONException e) {
            throw new ServerRuntimeException("Server return non-JSON format content", e);
        }
    }

    /**
     * getString throws JSONException for a missing key, so all three fields are required.
     */
    private CosObject makeCosObject(String responseBody) throws JSONException {
        JSONObject responseJson = new JSONObject(responseBody);
        CosObject cosObject = new CosObject();
        cosObject.setBucketName(responseJson.getString(KEY_BUCKET_NAME));
        cosObject.setKey(responseJson.getString(KEY_KEY));
        cosObject.setLocation(responseJson.getString(KEY_LOCATION));
        return cosObject;
    }

    /**
     * Parsing stops at the first malformed entry with JSONException; an empty array yields an
     * empty list.
     */
    private List<CosObject> makeCosList(String responseBody) throws JSONException {
        JSONArray responseJson = new JSONArray(responseBody);
        List<CosObject> cosList = new ArrayList<CosObject>();

        for (int i = 0 ; i < responseJson.length(); i++) {
            JSONObject cosJson = responseJson.getJSONObject(i);
            CosObject cosObject = new CosObject();
            cosObject.setBucketName(cosJson.getString(KEY_BUCKET_NAME));
            cosObject.setKey(cosJson.getString(KEY_KEY));
            cosObject.setLocation(cosJson.getString(KEY_LOCATION));
            cosList.add(cosObject);
        }
        return cosList;
    }

    /**
     * Sends the pipe's content as parts in order. The object is marked written only after the last
     * segment, the one carrying commit=true, succeeds. HTTP 401 and 403 become
     * AuthenticationException; 405, 5xx and malformed JSON become ServerRuntimeException; other
     * errors propagate unchanged. A zero or negative length is rejected before any request.
     */
    public void writeObject(CosObject cosObject, InputPipe inputPipe) throws AuthenticationException, IOException, ServerRuntimeException {
        long totalLength = inputPipe.contentLength();
        if (totalLength <= 0) {
            throw new IllegalArgumentException("Pipeline length() must >0 ");
        }
        long totalLeft = totalLength;
        int partNumber = 0;
        try {
            // Example: 12582912 bytes gives parts 1 and 2 of 5242880 bytes and part 3 of the
            // remaining 2097152. totalLeft goes 12582912, 7340032, 2097152, then below zero, and
            // the loop ends.
            while (totalLeft > 0) {
                partNumber++;
                sendOnePart(cosObject, inputPipe, partNumber, totalLeft);
                totalLeft = totalLeft - PART_LENGTH;
            }
            cosObject.setWritten(true);
        } catch (HttpStatus401Exception he401) {
            throw new AuthenticationException(he401);
        } catch (HttpStatus403Exception he403) {
            throw new AuthenticationException(he403);
        } catch (HttpStatus405Exception he405) {
            throw new ServerRuntimeException(he405, 5);
        } catch (HttpStatus50XException he50x) {
            throw new ServerRuntimeException(he50x);
        } catch (JSONException je) {
            throw new ServerRuntimeException(je);
        }
    }

    private void sendOnePart(CosObject cosObject, InputPipe inputPipe,
                             int partNumber, long totalLeft) throws AuthenticationException, IOException, ServerRuntimeException, JSONException {
        // Only the part covering the remaining bytes can be short; every earlier part is exactly
        // PART_LENGTH.
        boolean isLastPart = (totalLeft <= PART_LENGTH);
        long partLeft = isLastPart ? totalLeft : PART_LENGTH;
        // Offsets are absolute within the pipe, not relative to the part. Part 2 starts at
        // 5242880, so its segments cover 5242880-7864319 and 7864320-10485759.
        long segmentOffset = (partNumber - 1) * PART_LENGTH;
        while (partLeft > 0) {
            boolean lastSegementInPart = partLeft <= PART_SEGMENT_LENGTH;
            long segmentLength = lastSegementInPart ? partLeft : PART_SEGMENT_LENGTH;
            // Commit is true only for the final segment of the final part, so just one request in
            // the whole upload sends commit=true.
            sendOneSegement(cosObject, inputPipe, partNumber, segmentOffset, segmentLength, isLastPart && lastSegementInPart);

            partLeft = partLeft - segmentLength;
            segmentOffset += segmentLength;
        }
    }

    /**
     * Sends one byte range of the pipe as a PUT to the object's location URL. The entity streams
     * segmentLength bytes starting at offset, and the interceptor adds the part number, the
     * inclusive range and the commit flag. A reply not wrapped in braces becomes IOException.
     */
    private void sendOneSegement(CosObject cosObject, InputPipe inputPipe,
                                 int partNumber, long offset, long segmentLength, boolean isLastSegment) throws AuthenticationException, IOException, JSONException {

        URIRoller writeObjectURIRoller = makePutObjectURIRoller(cosObject);
        String sessionId = connector.getSessionId();
        // A new interceptor is built for every segment because the range, part number and commit
        // flag differ each time.
        WriteObjectRequestIntercepter intercepter =
                new WriteObjectRequestIntercepter(connector, sessionId, partNumber, offset, segmentLength);
        intercepter.setCommit(isLastSegment);
        intercepter.setContentType(inputPipe.contentType());
        httpMatchine.setRequestIntercepter(intercepter);

        String response = httpMatchine.putForText(writeObjectURIRoller, new InputPipeEntity(inputPipe, offset, segmentLength));
        httpMatchine.setRequestIntercepter(null);

        verifyUploadSegemetResponse(response);
    }

    // A response that is not a JSON object usually comes from a captive portal rather than the server
    private void verifyUploadSegemetResponse(String response) throws IOException {
        String res = response == null ? "" : response.trim();
        // Only the first and last characters are checked. For example, a reply of {"ok":1} with
        // surrounding spaces passes after trimming, while an empty or null reply fails because
        // indexOf returns -1.
        if ((res.indexOf('{') != 0) || (res.lastIndexOf('}') != (res.length() - 1))) {
            throw new IOException("Network error, check if wifi is authenticated");
        }
    }

    /**
     * Uploads all pipes in one multipart POST to the batch-upload endpoint. cosList and pipeList
     * are paired by index, so each pipe must sit at the same position as the object it fills.
     * Objects missing from the reply's success_keys stay unwritten rather than raising an error.
     */
    public void batchWriteObject(String bucket, List<CosObject> cosList, List<InputPipe> pipeList) throws AuthenticationException, IOException, ServerRuntimeException {
        if (cosList.size() != pipeList.size()) {
            throw new IllegalArgumentException("cosList Size must equal to pipeList Size");
        }

        try {
            URIRoller writeObjectURIRoller = makeBatchPutObjectURIRoller(bucket);
            String sessionId = connector.getSessionId();
            BatchWriteObjectRequestIntercepter intercepter = new BatchWriteObjectRequestIntercepter(connector, sessionId);
            httpMatchine.setRequestIntercepter(intercepter);
            MultipartEntity entity = makeBatchMultipartEntity(cosList, pipeList);

            String response = httpMatchine.postForText(writeObjectURIRoller, entity);

            httpMatchine.setRequestIntercepter(null);
            updateCosObjectState(response, cosList);
        }
        catch (HttpStatus401Exception he401) {
            throw new AuthenticationException(he401);
        } catch (HttpStatus403Exception he403) {
            throw new AuthenticationException(he403);
        } catch (HttpStatus50XException he50x) {
            throw new ServerRuntimeException(he50x);
        } catch (JSONException jsone){
            throw new ServerRuntimeException(jsone);
        }
    }

    /**
     * Used only for batch upload. It turns the callback header off, whereas single-object writes
     * turn it on for the committing segment.
     */
    private static class BatchWriteObjectRequestIntercepter  extends BaseRequestIntercepter {

        public BatchWriteObjectRequestIntercepter(Connector connector, String sessionId) {
            super(connector, sessionId);
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
            // Extra headers are added only when the base class lets the attempt proceed.
            boolean breakRetry = super.beforeRequest(request, retryReasonException);
            if (!breakRetry) {
                request.setHeader("X-Lenovows-OSS-Callback-Enabled", "false");
            }
            return breakRetry;
        }
    }

    /**
     * success_keys is read as a plain string. Each key is matched with String.contains on that raw
     * text rather than being parsed as an array.
     */
    private void updateCosObjectState(String response, List<CosObject> cosList) throws IOException, JSONException {
        verifyUploadSegemetResponse(response);
        JSONObject responseJson = new JSONObject(response);
        String successKeys = responseJson.getString("success_keys");

        for (CosObject cosObject : cosList) {
            if (successKeys.contains(cosObject.getKey())) {
                cosObject.setWritten(true);
            }
        }

    }

    /**
     * POSTs the key list as JSON to the batch-download endpoint and hands the files in the
     * response to the visitor one by one. 401 and 403 become AuthenticationException, and 5xx
     * becomes ServerRuntimeException.
     */
    public void batchDownload(List<String> keyList, String bucketName, ProgressListener listener, BatchResult.BatchDownloadVisitor visitor) throws IOException, BusinessException {
        try {
            URIRoller getObjectURIRoller = makeBatchGetObjectURIRoller(bucketName);
            String sessionId = connector.getSessionId();
            BaseRequestIntercepter intercepter = new BaseRequestIntercepter(connector, sessionId);
            httpMatchine.setRequestIntercepter(intercepter);
            HttpResponse response = httpMatchine.post(getObjectURIRoller, new StringEntity(generateKeyList(keyList)));
            httpMatchine.setRequestIntercepter(null);
            readResponse(response, listener, visitor);

        } catch (HttpStatus401Exception he401) {
            throw new AuthenticationException(he401);
        } catch (HttpStatus403Exception he403) {
            throw new AuthenticationException(he403);
        } catch (HttpStatus50XException he50x) {
            throw new ServerRuntimeException(he50x);
        }
    }

    /**
     * Produces {"keys":[...]} with the keys in list order. A JSONException is only printed, which
     * leaves an object without keys.
     */
    private String generateKeyList(List<String> keyList) {
        JSONObject json = new JSONObject();
        try {
            json.put("keys", new JSONArray(keyList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The response body holds first a metadata JSON array, whose byte length comes from the
     * meta-length header, then each file's bytes back to back in the array's order. A missing or
     * non-numeric header makes the method return without visiting anything. Progress reports the
     * zero-based index after each file, so the last call passes photoSize - 1.
     */
    private void readResponse(HttpResponse response, ProgressListener listener, BatchResult.BatchDownloadVisitor visitor) throws BusinessException {
        InputStream is = null;
        try {
            is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            Header[] headers = response.getHeaders("X-Lenovows-OSS-Meta-Length");
            if (headers == null || headers.length <= 0) {
                return;
            }
            String header = headers[0].getValue();

            if (!TextUtils.isDigitsOnly(header)) {
                return;
            }
            // Reading exactly this many bytes leaves the stream positioned at the first file's
            // data.
            byte[] responseByte = IOUtil.readBytes(is, Integer.parseInt(header), false);

            String responseString = new String(responseByte, "UTF-8");
            JSONArray jmetas = new JSONArray(responseString);
            int photoSize = jmetas.length();
            for (int i = 0; i < photoSize; i++) {
                JSONObject meta = jmetas.optJSONObject(i);
                processSingleFile(meta, is, visitor);
                listener.onProgress(i, photoSize, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerRuntimeException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServerRuntimeException(e);
        } finally {
            // The stream is closed on every exit, including the early returns.
            IOUtil.close(is);
        }
    }

    /**
     * Consumes exactly length bytes from the shared stream. A missing length makes optInt return
     * 0, so nothing is read and the visitor receives an empty array for that key.
     */
    private void processSingleFile(JSONObject meta, InputStream is, BatchResult.BatchDownloadVisitor visitor) throws FileNotFoundException, IOException, BusinessException {
        String objectKey = meta.optString(KEY_KEY);
        int length = meta.optInt("length");
        byte[] singleBytes = IOUtil.readBytes(is, length, false);
        visitor.onVisit(objectKey, singleBytes);
    }

    private URIRoller makeBatchGetObjectURIRoller(String bucketName) {
        String subffix = "/v2/object/ops/batch-download/" + bucketName;
        return new CombineURIRoller(config.getIocosURIRoller(), subffix);
    }

    /**
     * Each part's field name is the object key, which pairs pipe i with object i.
     */
    private MultipartEntity makeBatchMultipartEntity(List<CosObject> cosList, List<InputPipe> pipeList) {
        MultipartEntity entity = new MultipartEntity();
        for (int i = 0; i < cosList.size(); i++) {
            CosObject cosObject = cosList.get(i);
            InputPipe inputPipe = pipeList.get(i);
            InputPipeContentBody contentBody = new InputPipeContentBody(inputPipe, cosObject.getKey());
            entity.addPart(cosObject.getKey(), contentBody);
        }
        return entity;
    }

    public void readObject(CosObject cosObject, OutputPipe outputPipe) {
    }

    /**
     * Single and batch create use the getCosURIRoller base, while batch upload and download use
     * getIocosURIRoller.
     */
    private URIRoller makeCreateObjectURIRoller(String bucketName) {
        String subffix = "/v2/bucket/" + bucketName;
        return new CombineURIRoller(config.getCosURIRoller(), subffix);
    }

    /**
     * Example: bucket photos with count 3 gives /v2/bucket/ops/batch-create/photos?object_count=3.
     */
    private URIRoller makeBatchCreateObjectURIRoller(String bucketName, int count) {
        String subffix = "/v2/bucket/ops/batch-create/" + bucketName + "?object_count=" + count;
        return new CombineURIRoller(config.getCosURIRoller(), subffix);
    }

    /**
     * Writes go straight to the location returned at creation, not to a configured host. Callback
     * data, when non-empty, is appended as the whole query string.
     */
    private URIRoller makePutObjectURIRoller(CosObject cosObject) {
        String subffix = "";
        String queryString = cosObject.getAppServerCallbackData();
        if (!TextUtils.isEmpty(queryString)) {
            subffix += "?" + queryString;
        }
        return new CombineURIRoller(new URIRoller.DefaultURIRoller(cosObject.getLocation()), subffix);
    }

    private URIRoller makeBatchPutObjectURIRoller(String bucketName) {
        String subffix = "/v2/object/ops/batch-upload/" + bucketName;
        return new CombineURIRoller(config.getIocosURIRoller(), subffix);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * An equal config is ignored. Otherwise a clone is stored instead of the caller's instance,
     * and the instance itself is kept if cloning is unsupported.
     */
    public void setConfig(Config config) {
        assert config != null;
        if (!config.equals(this.config)) {
            try {
                this.config = config.clone();
            } catch (CloneNotSupportedException e) {
                Log.d(TAG, "Config CloneNotSupportedException, set itself", e);
                this.config = config;
            }
        }
    }

    /**
     * Decides before each attempt whether to send it. A first try, or a retry after a non-HTTP
     * exception, uses the session captured at construction. A retry after 401 fetches a fresh
     * session with getSessionId(true). Any other HTTP status, or failure to get a session, returns
     * true to stop retrying.
     */
    private static class BaseRequestIntercepter implements HttpRequestMachine.RequestIntercepter {
        protected Connector connector;
        protected String sessionId;

        public BaseRequestIntercepter(Connector connector, String sessionId) {
            super();
            this.connector = connector;
            this.sessionId = sessionId;
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
            boolean breakRetry = false;
            try {
                int statusCode = 200;
                if (retryReasonException instanceof HttpStatusXXXException) {
                    statusCode = ((HttpStatusXXXException) retryReasonException).getStatusCode();
                }
                if (statusCode == 401) {
                    String ticket = connector.getSessionId(true);
                    request.setHeader("Authorization", ticket);
                } else if (statusCode == 200) {
                    request.setHeader("Authorization", sessionId);
                } else {
                    breakRetry = true;
                }
            } catch (AuthenticationException e) {
                breakRetry = true;
                Log.d(TAG, "BaseRequestIntercepter AuthenticationException ", e);
            }
            return breakRetry;
        }

        @Override
        public void afterRequest(HttpRequestBase request, HttpResponse httpResponse) {
        }
    }

    /**
     * Carries the per-segment headers. rangeEnd is inclusive: offset 5242880 with length 2621440
     * yields the range 5242880-7864319.
     */
    private static class WriteObjectRequestIntercepter extends BaseRequestIntercepter {
        private String contentType;
        private boolean commit = false;
        private long partNumber;
        private long rangeStart;
        private long rangeEnd;

        public WriteObjectRequestIntercepter(Connector connector, String sessionId,
                                             long partNumber, long offset, long length) {
            super(connector, sessionId);
            this.partNumber = partNumber;
            rangeStart = offset;
            rangeEnd = offset + length - 1;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setCommit(boolean commit) {
            this.commit = commit;
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception retryReasonException) {
            boolean breakRetry = super.beforeRequest(request, retryReasonException);
            if (!breakRetry) {
                if (!TextUtils.isEmpty(contentType)) {
                    request.setHeader("Content-Type", contentType);
                }
                request.setHeader("X-Lenovows-Range", rangeStart + "-" + rangeEnd);
                request.setHeader("X-Lenovows-Part-Number", String.valueOf(partNumber));
                request.setHeader("X-Lenovows-Commit", String.valueOf(commit));
                Log.d("header", request.getFirstHeader("X-Lenovows-Range") + ";" +
                        request.getFirstHeader("X-Lenovows-Part-Number") +";" +
                        request.getFirstHeader("X-Lenovows-Commit"));
                // The callback is enabled only on the committing request.
                if (commit) {
                    request.setHeader("X-Lenovows-OSS-Callback-Enabled", "true");
                }
            }
            return breakRetry;
        }
    }

}
