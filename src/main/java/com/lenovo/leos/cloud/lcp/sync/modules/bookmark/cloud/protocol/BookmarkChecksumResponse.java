/*
 * Wraps a checksum reply parsed from JSON text, failing with IllegalStateException if the text is
 * not a JSON object. Callers read the result code and error. The has* methods tell which of the
 * s_add, s_del, s_diff, c_add, c_del and c_diff arrays hold entries, and traverse walks one of
 * them, giving its visitor each title with a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkChecksumResponse implements BookmarkProtocol {
  JSONObject root = null;

  public BookmarkChecksumResponse(String jsonStr) {
    try {
      root = new JSONObject(jsonStr);
    } catch (JSONException e) {
      throw new IllegalStateException("Unexcepted JSONException occured", e);
    }
  }

  public int getResult() {
    // -1 marks a missing result; a present but non-numeric value reads as 0 through optInt.
    return root != null && root.has(KEY_RESULT) ? root.optInt(KEY_RESULT) : -1;
  }
  public String getError() {
    // A missing error field gives an empty string rather than null.
    return root == null ? null : root.optString(KEY_ERROR);
  }

  public String toString() {
    return root.toString();
  }

  public byte[] toBytes() {
    String s = toString();
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      LogUtil.e(e);
      throw new IllegalArgumentException(e);
    }
  }

  public boolean hasSAdd(){
    JSONArray sadd = root.optJSONArray(KEY_S_ADD);
    return sadd!=null && sadd.length()>0;
  }

  public boolean hasCAdd(){
    JSONArray cadd = root.optJSONArray(KEY_C_ADD);
    return cadd!=null &&cadd.length()>0;
  }

  public boolean hasSDel() {
    JSONArray sdel = root.optJSONArray(KEY_S_DEL);
    return sdel!=null && sdel.length()>0;
  }

  public boolean hasCDel(){
    JSONArray cdel = root.optJSONArray(KEY_C_DEL);
    return cdel!=null && cdel.length()>0;
  }

  public boolean hasSDiff() {
    JSONArray sdiff = root.optJSONArray(KEY_S_DIFF);
    return sdiff!=null && sdiff.length()>0;
  }

  public boolean hasCDiff() {
    JSONArray cdiff = root.optJSONArray(KEY_C_DIFF);
    return cdiff!=null && cdiff.length()>0;
  }



  public void traverse(String key, BookmarkChecksumVisitor visitor) {
    traverse(root.optJSONArray(key), visitor);
  }

  public JSONArray getOperater(String key){
    return root.optJSONArray(key);
  }

  /**
   * Empty entries are skipped but still count in len, so the fraction is the position over the
   * full length: with 4 entries the second gives 0.5 and the last 1.0.
   */
  private void traverse(JSONArray jsonArray, BookmarkChecksumVisitor visitor) {
    if (jsonArray != null) {
      int len = jsonArray.length();
      for (int i = 0; i < len; i++) {
        String title = jsonArray.optString(i);
        if (!TextUtils.isEmpty(title)) {
          visitor.onVisit(1.0f * (i + 1) / len, title);
        }
      }
    }
  }


  public static interface BookmarkChecksumVisitor {
    void onVisit(float comColate, String title);

  }

}
