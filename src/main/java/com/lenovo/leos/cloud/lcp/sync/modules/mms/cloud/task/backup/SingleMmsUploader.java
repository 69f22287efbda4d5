/*
 * Uploads one zipped MMS message as a multipart POST to the MMS server. The message metadata goes
 * in a "json" part and its zip file in a "file" part. backup first checks that the entity has an
 * address, a non-zero date and a temp file path. It returns true only when the server replies with
 * result 0. A running byte count is kept in flow across calls.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.exception.ValidateErrorException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.ResultCode;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMmsUploader implements ResultCode {
    private static final String TAG = "MMSUpload";
    private Context mContext = null;
    private String uploadUrl = "";
    /**
     * flow grows on every backup call on this instance by the JSON length plus the zip file
     * length. It is added before the post, so failed uploads are counted as well.
     */
    private long flow = 0;
    protected HttpRequestMachine httpMachine;

    public SingleMmsUploader(Context context, HttpRequestMachine httpMachine) {
        this.mContext = context;
        this.httpMachine = httpMachine;
    }

    private void prepareBackup() {
        // The path is reset on each call, so every upload posts to the same path with gzip off.
        uploadUrl = "backup?gzip=false";
    }

    /**
     * 上传单条彩信
     * 
     * @param rme
     * @return 服务端返回成功时为true
     * @throws IOException 
     */
    public boolean backup(RequestMmsEntity rme) throws IOException {
        try {
            prepareBackup();
            // Validation throws ValidateErrorException, which is unchecked because backup does not
            // declare it. It escapes to the caller instead of producing false.
            validateMmsInfo(rme);
            Charset UTF8_CHARSET = Charset.forName("UTF-8");
            // 封装multipart请求
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8_CHARSET);

            // 设置Json
            byte[] rmeByte = rme.toJson().toString()
                    .getBytes(Charset.defaultCharset().name());
            ByteArrayBody bab = new ByteArrayBody(rmeByte, "json");
            multipartEntity.addPart("json", bab);
            flow += rmeByte.length;

            // 设置文件
            File zipFile = new File(rme.getTmpFilepath());
            FileBody fileBody = new FileBody(zipFile, zipFile.getName(), "application/octet-stream", "UTF-8");
            multipartEntity.addPart("file", fileBody);
            // The file length is read before sending; a missing file gives 0 here.
            flow += zipFile.length();
            // The server address and account id are looked up again on every call.
            final LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
            BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(mContext),uploadUrl, lenovoId, "contact.cloud.example");
            String respString = httpMachine.postForText(roller, multipartEntity);
            JSONObject output = new JSONObject(respString);
            // optInt gives 0 when "result" is missing, so such a reply counts as success. Any
            // other value falls through to false.
            int result = output.optInt("result");
            if (result == 0) {
                return true;
            }
        } catch (JSONException e) {
            LogUtil.e(e);//解析响应出错不抛异常，只打印日志
        }
        return false;
    }
    
    public long getFlow() {
        return flow;
    }

    private void validateMmsInfo(RequestMmsEntity rme) {
        // All three checks use error code 9. Only a date of exactly 0 is rejected.
        if (StringUtil.isBlank(rme.getAddress())) {
            throw new ValidateErrorException(9, "address is empty");
        }
        if (rme.getDate() == 0) {
            throw new ValidateErrorException(9, "date is 0");
        }
        if (StringUtil.isBlank(rme.getTmpFilepath())) {
            throw new ValidateErrorException(9, "tmpFIlepath is empty");
        }
    }
}
