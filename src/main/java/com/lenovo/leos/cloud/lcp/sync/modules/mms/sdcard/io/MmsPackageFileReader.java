/*
 * Reads an MMS backup package that is laid out as a directory. readMeta info comes from info.mt,
 * and message records come from a text file named after the directory. readMmsList hands a
 * callback to the inherited read. When readFile runs for the package path, it joins that text file
 * into one string and passes it to the callback. The callback turns each element of the JSON
 * "data" array into a RequestMmsEntity. Attachment files sit in the mmsFileData subdirectory,
 * which getMmsDir returns.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsPackageFileReader extends PackageFileReader {
    private static final String TAG = "MmsPackageFileReader";
    /**
     * The package directory itself; its last path segment becomes fileName, so a directory named X
     * has its records read from X.txt.
     */
    private File sourceDir;
    private String fileName;

    public MmsPackageFileReader(String filePath) {
        super(filePath);
        sourceDir = new File(filePath);
        fileName = sourceDir.getName();
    }

    /**
     * Returns the attachment directory inside the package and creates it when missing; a failed
     * mkdirs is only logged, so the returned File may not exist.
     */
    public File getMmsDir() throws FileNotFoundException {
        File f = new File(sourceDir, "mmsFileData");
        if (!f.exists()) {
            boolean success = f.mkdirs();
            if (!success) {
                Log.w(TAG, "getMmsDir mkdirs failed, this maybe cause some error after the functions.");
            }
        }
        return f;
    }

    /**
     * Entities are appended in data-array order across every callback invocation; a JSONException
     * in any entry aborts the whole read as an IllegalStateException.
     */
    public List<RequestMmsEntity> readMmsList(Context context) throws UserCancelException, IOException {
        final List<RequestMmsEntity> infos = new ArrayList<RequestMmsEntity>();
        super.read(new ReaderCallback() {
            @Override
            public void onReadEntry(String json) {
                try {
                    JSONArray jsonArray = new JSONObject(json).getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        infos.add(buildREquestMmsForJson(jsonObject));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException("Unexcepted JSONException occured", e);
                }
            }

            // The opt getters never throw on absent keys: missing strings become "" and missing
            // numbers become 0. file_path holds only the attachment file name written by the
            // backup task, so it must be resolved against getMmsDir.
            private RequestMmsEntity buildREquestMmsForJson(JSONObject result) {
                RequestMmsEntity mmsEntity = new RequestMmsEntity();
                mmsEntity.address = result.optString("address");
                mmsEntity.date = result.optLong("date");
                mmsEntity.read = result.optInt("read");
                mmsEntity.type = result.optInt("type");
                mmsEntity.subject = result.optString("subject");
                mmsEntity.serviceCenter = result.optString("service_center");
                mmsEntity.locked = result.optInt("locked");
                mmsEntity.related = result.optString("related");
                mmsEntity.abst = result.optString("abst");
                mmsEntity.messageClass = result.optString("message_class");
                mmsEntity.messageType = result.optInt("message_type");
                mmsEntity.tmpFilepath = result.optString("file_path");
                return mmsEntity;
            }
        });
        return infos;
    }

    @Override
    protected String readMetaInfo(String packageFile) throws IOException {
        StringBuffer metaInfoString = new StringBuffer("");
        File importFile = new File(packageFile);
        File infoFile = new File(importFile, "info.mt");
        if (!infoFile.exists()) {
            return metaInfoString.toString();
        } else {
            Reader reader = null;
            BufferedReader bufferReader = null;
            try {
                reader = MmsUtil.inputStreamToReader(new FileInputStream(infoFile));
                bufferReader = new BufferedReader(reader);
                String bufferString;
                while (null != (bufferString = bufferReader.readLine())) {
                    metaInfoString.append(bufferString);
                }
            } finally {
                IOUtil.close(reader, bufferReader);
            }
            return metaInfoString.toString();
        }
    }

    @Override
    protected void readFile(ReaderCallback callback, String packageFile) throws IOException, UserCancelException {
        StringBuffer jsonContent = new StringBuffer("");
        File importFile = new File(packageFile);
        File infoFile = new File(importFile, fileName + ".txt");
        if (infoFile.exists()) {
            Reader reader = null;
            BufferedReader bufferReader = null;
            try {
                reader = MmsUtil.inputStreamToReader(new FileInputStream(infoFile));
                bufferReader = new BufferedReader(reader);
                String bufferString;
                while (null != (bufferString = bufferReader.readLine())) {
                    jsonContent.append(bufferString);
                }
                // The callback runs inside the try, so its IllegalStateException still lets the
                // finally close both readers.
                callback.onReadEntry(jsonContent.toString());
            } finally {
                IOUtil.close(bufferReader, reader);
            }
        }
    }
}
