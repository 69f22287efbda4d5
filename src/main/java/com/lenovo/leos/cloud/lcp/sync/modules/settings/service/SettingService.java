/*
 * Backs up and restores device settings as one JSON object plus a zip of referenced files. For
 * backup, buildAllSettingKey reads each SettingKey through the DAO by its type, copies ringtone
 * audio files and the first existing wallpaper file into the writer's zip, and records their paths
 * in the JSON. For restore, putSettingValue writes back each key present in the JSON, extracts
 * packed files through the reader, maps ringtone paths back to media URIs, and applies the
 * wallpaper. Both directions share the same key names and the slash-to-underscore entry naming.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl.SettingDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.po.SettingKey;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置信息的保存、读取服务
 */
public class SettingService {

    private final static String TAG = "SettingService";
    /**
     * JSON field holding the wallpaper file path; no SettingKey uses this name.
     */
    private String wallpaperKey = "wallpaper";
    private Context context;
    private SettingDao dao;

    /**
     * Candidate wallpaper files, tried in order; only the first one that exists is packed or
     * restored.
     */
    private String[] wallpaper = {  "/data/data/com.android.settings/files/wallpaper",
                                    "/data/system/users/0/wallpaper"};

    public SettingService(Context context) {
        this.context = context;
        dao = new SettingDaoImpl(context);
    }

    /**
     * 将当前设置信息保存到数据库
     *
     * @param allSettingJson
     *            所有的设置信息
     * @param reader
     *            打包文件读取器
     */
    public void putSettingValue(JSONObject allSettingJson, SettingPackageFileReader reader) {
        for (SettingKey settingkey : SettingKey.values()) {
            putSettingByType(allSettingJson, reader, settingkey);
        }
        // optString returns "" when the field is absent, so a backup without a wallpaper skips
        // this step.
        String wallPaperValue = allSettingJson.optString(wallpaperKey);
        if(!TextUtils.isEmpty(wallPaperValue)) {
            putWallpaper(wallPaperValue, reader);
        }
    }

    private void putWallpaper(String wallPaperValue, final SettingPackageFileReader reader) {
        // 获取相应的值
        for(String wp:wallpaper){
            // The device's own wallpaper location only gates the restore. The packed entry is
            // found from the path stored in the JSON, which may be the other candidate.
            final File wallpaperFolder = new File(wp);
            if(wallpaperFolder.exists()){
                String entryName = wallPaperValue.replaceAll("/", "_");
                if (reader != null) {
                    try {
                        reader.readPackageItem(entryName, new SettingPackageFileReader.PackageReaderCallback() {
                            @Override
                            public void onGetInputStream(InputStream inputStream) throws IOException {
                                context.setWallpaper(inputStream);
                            }
                        });
                    } catch (IOException e) {
                        Log.d(TAG, "写入文件" + wallPaperValue + "出错" + e.getMessage(), e);
                    }
                }
                // Stops after the first existing location, whether or not a reader was given.
                break;
            }
        }
    }

    private void putSettingByType(JSONObject allSettingJson, SettingPackageFileReader reader, SettingKey settingkey){
        int type = settingkey.getType();
        String key = settingkey.getKey();
        // opt returns null for a missing field, so keys absent from the backup are left untouched
        // and no change is announced for them.
        Object value = allSettingJson.opt(key);
        if (value != null) {
            try {
                switch (type) {
                    case SettingKey.KEY_TYPE_INT:
                        // Values go through toString, so JSON numbers and numeric strings both
                        // work: 7 and "7" both store 7. Anything unparsable throws and is logged
                        // by the outer catch.
                        int intValue = Integer.valueOf(value.toString());
                        dao.putInt(key, intValue);
                        break;
                    case SettingKey.KEY_TYPE_STRING:
                        String strValue = value.toString();
                        dao.putString(key, strValue);
                        break;
                    case SettingKey.KEY_TYPE_FLOAT:
                        float fValue = Float.valueOf(value.toString());
                        dao.putFloat(key, fValue);
                        break;
                    case SettingKey.KEY_TYPE_LONG:
                        long lValue = Long.valueOf(value.toString());
                        dao.putLong(key, lValue);
                        break;
                    case SettingKey.KEY_TYPE_URI:
                        final String uriValue = value.toString();
                        // 保存相应的文件
                        String entryName = uriValue.replaceAll("/", "_");
                        if (reader != null) {
                            try {
                                reader.readPackageItem(entryName, new SettingPackageFileReader.PackageReaderCallback() {
                                    @Override
                                    public void onGetInputStream(InputStream inputStream) throws IOException {
                                        // The packed file is written back to the exact absolute
                                        // path it was read from during backup. If that path cannot
                                        // be opened, the IOException is logged and the URI lookup
                                        // below still runs.
                                        final OutputStream os = new FileOutputStream(uriValue);
                                        IOUtil.fromTo(inputStream, os, true);
                                    }
                                });
                            } catch (IOException e) {
                                Log.d(TAG, "写入文件" + uriValue + "出错" + e.getMessage(), e);
                            }
                        }
                        // The stored value becomes the media URI for that path. If no media row
                        // matches, getUri returns null and toString throws; the outer catch logs
                        // this, and the setting keeps its current value.
                        String newUri = getUri(uriValue).toString();
                        dao.putString(key, newUri);
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG, "放入设置属性错误，", e);
            }
            // Runs even after a failed write, telling observers of this key's settings URI to
            // re-read it.
            context.getContentResolver().notifyChange(
                    dao.getUriFor(key, null), null);
        }
    }

    /**
     * Resolves a file path to an audio content URI through the DATA column, trying internal media
     * first and then external. For example, an internal row with _ID 42 yields
     * INTERNAL_CONTENT_URI + "/42". Returns null when neither store has the path.
     */
    private Uri getUri(String path) {
        Cursor c = getInternalRingtones(path);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    // Several rows can share a path; results are ordered by TITLE_KEY and the
                    // first one is taken.
                    c.moveToFirst();
                    String uriString = Media.INTERNAL_CONTENT_URI + "/" + c.getString(c.getColumnIndex(BaseColumns._ID));
                    return Uri.parse(uriString);
                }
            } finally {
                c.close();
            }
        }

        c = getMediaRingtones(path);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    String uriString = Media.EXTERNAL_CONTENT_URI + "/" + c.getString(c.getColumnIndex(BaseColumns._ID));
                    return Uri.parse(uriString);
                }
            } finally {
                if (c != null)
                    c.close();
            }

        }
        return null;
    }

    /**
     * 内部存储查询路径为path的工具方法
     * 
     * @param path
     */
    private Cursor getInternalRingtones(String path) {
        return context.getContentResolver().query(Media.INTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",
                        MediaStore.Audio.Media.TITLE_KEY },
                MediaStore.Audio.Media.DATA + "=?", new String[] { path },
                MediaStore.Audio.Media.TITLE_KEY);
    }

    /**
     * 查询外部存储路径为path的工具方法
     * 
     * @param path
     */
    private Cursor getMediaRingtones(String path) {
        String status = Environment.getExternalStorageState();
        Cursor cursor = null;
        // External media is queried only when storage is mounted, read-only included. Otherwise
        // null is returned and getUri falls through to null.
        if (status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE_KEY }, MediaStore.Audio.Media.DATA + "=?",
                    new String[] { path }, MediaStore.Audio.Media.TITLE_KEY);
        }
        return cursor;
    }

    /**
     * The returned JSON holds one field per readable SettingKey plus the wallpaper path. The
     * caller must still close the writer to finish the zip.
     */
    public JSONObject buildAllSettingKey(SettingPackageFileWriter writer) {
        JSONObject json = new JSONObject();
        for (SettingKey settingkey : SettingKey.values()) {
            buildSettingByType(writer, json, settingkey);
        }
        buildWallpaper(json, writer);
        return json;
    }

    private void buildSettingByType(SettingPackageFileWriter writer, JSONObject json, SettingKey settingkey)  {
        int type = settingkey.getType();
        String key = settingkey.getKey();
        Cursor actualimagecursor = null;
        try {
            switch (type) {
                case SettingKey.KEY_TYPE_INT:
                    // An unset int key is recorded as 0, so restore writes 0 back rather than
                    // skipping it.
                    int value = dao.getInt(key, 0);
                    json.put(key, value);
                    break;
                case SettingKey.KEY_TYPE_STRING:
                    // A missing string comes back null, and JSONObject.put with null stores no
                    // field, so restore skips that key.
                    String strValue = dao.getString(key, "");
                    json.put(key, strValue);
                    break;
                case SettingKey.KEY_TYPE_FLOAT:
                    float fValue = dao.getFloat(key, 0);
                    json.put(key, fValue);
                    break;
                case SettingKey.KEY_TYPE_LONG:
                    long lValue = dao.getLong(key, 0);
                    json.put(key, lValue);
                    break;
                case SettingKey.KEY_TYPE_URI:
                    String uriValue = dao.getString(key, "");
                    if(!TextUtils.isEmpty(uriValue)) {
                        Uri uri = Uri.parse(uriValue);
                        String[] proj = {MediaStore.Images.Media.DATA};
                        // The query resolves the URI to the backing file's path through the DATA
                        // column. A null cursor or a missing row throws and is caught below, so
                        // this key is skipped.
                        actualimagecursor = context.getContentResolver().query(uri, proj, null, null, null);
                        int actualImageColumnIndex = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        actualimagecursor.moveToFirst();
                        String imgPath = actualimagecursor.getString(actualImageColumnIndex);
                        // The file is packed before its path goes into the JSON, so a copy failure
                        // leaves the key out of the backup.
                        writer.writePackageItem(imgPath);
                        json.put(key, imgPath);
                    }
                    break;
            }
        } catch(Exception e){
            // Errors stay confined to one key, so the remaining keys are still backed up.
            Log.d(TAG, "取不到相应的setting数据", e);
        } finally {
            if (actualimagecursor != null) {
                actualimagecursor.close();
            }
        }
    }

    private void buildWallpaper(JSONObject json, SettingPackageFileWriter writer) {
        for(String wp:wallpaper){
            final File wallpaperFile = new File(wp);
            if(wallpaperFile.exists()){
                try {
                    // The JSON value is the candidate path itself, which restore maps to the same
                    // underscore entry name.
                    writer.writePackageItem(wp);
                    json.put(wallpaperKey, wp);
                } catch (IOException e) {
                    Log.d(TAG, "取不到相应的setting数据", e);
                } catch (JSONException e) {
                    Log.d(TAG, "取不到相应的setting数据", e);
                }
                break;
            }
        }
    }

}
