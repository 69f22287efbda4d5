/*
 * Builds the JSON body of a bookmark sync request for one device. The constructor stores the
 * device id, addRevert and addDelete append bare titles to the revert and delete arrays, and
 * addBacked appends a full bookmark object to the backed array. Each array is created on its first
 * add, so a category with no adds is absent from the output. toBytes serialises the body as UTF-8,
 * and JSON errors are rethrown as IllegalArgumentException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncRequest implements BookmarkProtocol {
  JSONObject requestBody = new JSONObject();

  public BookmarkSyncRequest(String deviceId) {
    try {
      requestBody.put(KEY_DEVICE_ID, deviceId);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String toString() {
    return requestBody.toString();
  }

  @Override
  public byte[] toBytes() {
    String s = toString();
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      LogUtil.e(e);
      throw new IllegalArgumentException(e);
    }
  }

  public void addRevert(String title){
    try {
      String key = KEY_REVERT;
      JSONArray revert = getDataArray(key);
      revert.put(title);
      requestBody.put(key,revert);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void addDelete(String title){
    try {
      String key = KEY_DELETE;
      JSONArray delete = getDataArray(key);
      delete.put(title);
      requestBody.put(key,delete);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void addBacked(Bookmark bookmark){
    try {
      String key = KEY_BACKED;
      JSONArray backed = getDataArray(key);
      final JSONObject jsonMsg = toJSONObject(bookmark);
      backed.put(jsonMsg);
      requestBody.put(key,backed);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }


  /**
   * Writes title, url, visits, date, favicon and extend, but not sid; in org.json, putting a null
   * object value removes the key, so null fields are left out.
   */
  public JSONObject toJSONObject(Bookmark bookmark) throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put(KEY_TITLE, bookmark.getTitle());
    jsonObject.put(KEY_URL, bookmark.getUrl());
    jsonObject.put(KEY_VISITS, bookmark.getVisits());
    jsonObject.put(KEY_DATE, bookmark.getDate());
    jsonObject.put(KEY_FAVICON, bookmark.getFavicon());
    jsonObject.put(KEY_EXTEND,bookmark.getExtend());
    return jsonObject;
  }

  /**
   * The array is created and stored on the first add; later adds find that stored array again
   * through optJSONArray.
   */
  private JSONArray getDataArray(String key) throws JSONException {
    JSONArray data = requestBody.optJSONArray(key);
    if(data==null){
      data = new JSONArray();
      requestBody.put(key,data);
    }
    return data;
  }


}
