/*
 * Posts a JSON request body to the MMS server's revert endpoint and splits the reply into two
 * parts: a metadata block, parsed into a RequestMmsEntity, and a zip payload written to the file
 * MmsFileUtil chooses for that entity. The caller builds the downloader with a context, a request
 * body and an HTTP machine, then calls revert. Afterwards getFlow reports the bytes consumed, a
 * total that keeps growing across calls on the same instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore;

import android.content.Context;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMmsDownloader {

    private Context context;
    private JSONObject body;
    protected HttpRequestMachine httpMachine;

    /**
     * Running total of response bytes read after decompression, metadata plus zip data; it is
     * never reset.
     */
    private long flow = 0;

    public SingleMmsDownloader(Context ctx, JSONObject jsonObject, HttpRequestMachine hrmachine)
    {
        this.context = ctx ;
        this.body = jsonObject;
        this.httpMachine = hrmachine;
    }

    public long getFlow()
    {
        return this.flow;
    }

    /**
     * Builds the target URI from the configured MMS server, the revert path and the account id
     * from LcpConfigHub, then posts the body as UTF-8. IOExceptions raised while posting reach the
     * caller, while errors in reading the reply are handled inside wapperResult.
     */
    public RequestMmsEntity revert() throws IOException
    {
        String path = "revert?gzip=false";
        String domain = "mms-sync.example" ;
        LenovoId li = LcpConfigHub.init(context).getLenovoId() ;
        BizURIRoller bizURIRoller = new BizURIRoller(LDSUtil.getMmsServer(context), path, li, domain);
        HttpResponse responseRest = httpMachine.post(bizURIRoller,body.toString(),"UTF-8");
        return wapperResult(responseRest,RequestMmsEntity.class) ;

    }

    /**
     * Returns the new entity even when a later step fails, because every listed exception is
     * printed and swallowed. A caller sees failure only as a missing temp file path, or as null if
     * instantiation itself failed.
     */
    private RequestMmsEntity wapperResult(HttpResponse response,
            Class<? extends RequestMmsEntity> resType)
    {
        RequestMmsEntity entity = null;
        FileOutputStream os = null;
        InputStream in = null;
        try
        {
            entity = resType.newInstance();
            // the response starts with a JSON metadata block of this length, followed by the zip data
            Header[] headers = response.getHeaders("metadata-length");
            int status = response.getStatusLine().getStatusCode();
            // Any 2xx status passes, for example 204 / 100 == 2; a missing metadata-length header
            // is rejected the same way as a non-2xx status.
            if (status / 100 != 2 || headers == null || headers.length == 0)
            {
                throw new IOException("Unexpected response, status: " + status);
            }
            // A non-numeric header value throws NumberFormatException, which is caught below.
            Integer mtLength = Integer.valueOf(headers[0].getValue());
            if (mtLength < 0)
            {
                throw new IOException("Invalid metadata-length: " + mtLength);
            }
            HttpEntity httpEntity = response.getEntity();
            in = AndroidHttpClient.getUngzippedContent(httpEntity);
            // Reads exactly the metadata bytes, so the stream is left at the start of the zip data
            // for the copy loop.
            byte[] meta = readMetadata(in, mtLength);
            String jsonStr = "";
            if (meta.length > 0)
            {
                jsonStr = new String(meta, "UTF8");
            }
            // Counts the bytes actually read, which can be fewer than mtLength if the stream ended
            // early.
            flow += meta.length;
            JSONObject json = new JSONObject(jsonStr);
            entity.parse(json);
            File file = MmsFileUtil.getZipFile(entity);


            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // Copies the rest of the stream in 1 KB chunks until read returns -1 or 0.
            int ch = in.read(buffer, 0, 1024);
            for (; ch > 0; ch = in.read(buffer, 0, 1024))
            {
                os.write(buffer, 0, ch);
                flow += ch ;
            }

            os.flush();

            // Set only after the zip has been fully written, so a present path means the download
            // completed.
            entity.setTmpFilepath(file.getAbsolutePath());

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException iex)
        {
            iex.printStackTrace();
        }
        catch(InstantiationException niex)
        {
            niex.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
        finally
        {
            // Both streams are closed whatever happened above; a failure to close the input is
            // only printed.
            IOUtil.close(os);
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return entity;
    }

    /**
     * Reads up to length bytes and stops early at end of stream; for example, length 2500 takes
     * reads of at most 1024, 1024 and 452 bytes. It returns a shorter array if the stream ends
     * first, and an empty one when length is 0.
     */
    private static byte[] readMetadata(InputStream in, int length) throws IOException
    {
        // Initial capacity is capped at 1024, so a large header value does not allocate a large
        // buffer before any data arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] buffer = new byte[1024];
        int remaining = length;
        while (remaining > 0)
        {
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n == -1)
            {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }



}
