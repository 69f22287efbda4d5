/*
 * Builds the JSON body of a bookmark checksum request. The constructor stores the pull version,
 * and each addData call appends a title and checksum object to the data array. toString serialises
 * the body, and toBytes encodes that text as UTF-8. For example, version 3 and one bookmark give
 * {"version":3,"data":[{"title":...,"checksum":...}]}. JSON errors are rethrown as
 * IllegalArgumentException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkChecksumRequest implements BookmarkProtocol {
  JSONObject requestBody = new JSONObject();

  public BookmarkChecksumRequest(int pullVersion) {
    try {
      requestBody.put(KEY_VERSION, pullVersion);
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

  public void addData(String title,String checksum){
    try {
      String key = KEY_DATA;
      JSONArray data = getDataArray(key);
      final JSONObject jsonMsg = toJSONObject(title,checksum);
      data.put(jsonMsg);
      requestBody.put(key,data);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private JSONObject toJSONObject(String title,String checksum) throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put(KEY_TITLE, title);
    jsonObject.put(KEY_CHECKSUM, checksum);
    return jsonObject;
  }

  /**
   * Creates and stores the named array on first use, so every addData call appends to the same
   * array.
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
