/*
 * Wraps a sync reply parsed from JSON text, failing with IllegalStateException on invalid input.
 * Besides result, version and error, it exposes the backed and revert arrays. The has* methods
 * tell whether an array holds entries, and the get* methods return it directly or null.
 * traverseBacked and traverseRevert turn each object entry into a Bookmark through convertBookmark
 * and pass it to the visitor with a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncResponse implements BookmarkProtocol {
  JSONObject root = null;

  public BookmarkSyncResponse(String jsonStr) {
    try {
      root = new JSONObject(jsonStr);
    } catch (JSONException e) {
      throw new IllegalStateException("Unexcepted JSONException occured", e);
    }
  }

  public int getResult() {
    return root != null && root.has(KEY_RESULT) ? root.optInt(KEY_RESULT) : -1;
  }

  public int getVersion() {
    // -1 means the reply carried no version; a non-numeric value reads as 0.
    return root != null && root.has(KEY_VERSION) ? root.optInt(KEY_VERSION) : -1;
  }


  public String getError() {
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

  public boolean hasBacked(){
    JSONArray backedArray = root.optJSONArray(KEY_BACKED);
    return backedArray!=null && backedArray.length()>0;
  }

  public boolean hasRevert(){
    JSONArray revertArray = root.optJSONArray(KEY_REVERT);
    return revertArray!=null && revertArray.length()>0;
  }



  public void traverseBacked(BookmarkSyncVisitor visitor) {
    traverse(root.optJSONArray(KEY_BACKED), visitor);
  }

  public void traverseRevert(BookmarkSyncVisitor visitor) {
    traverse(root.optJSONArray(KEY_REVERT), visitor);
  }

  /**
   * Returns the array held inside root, so changes to it also change this response.
   */
  public JSONArray getBacked(){
    return root.optJSONArray(KEY_BACKED);
  }
  public JSONArray getRevert() {
    return root.optJSONArray(KEY_REVERT);
  }

  /**
   * Non-object entries are skipped yet counted in len; with 5 entries the third reports 0.6.
   */
  private void traverse(JSONArray jsonArray, BookmarkSyncVisitor visitor) {
    if (jsonArray != null) {
      int len = jsonArray.length();
      for (int i = 0; i < len; i++) {

        JSONObject jsonObject = jsonArray.optJSONObject(i);
        if(jsonObject!=null){
          Bookmark bookmark = convertBookmark(jsonObject);
          visitor.onVisit(1.0f * (i + 1) / len, bookmark);
        }

      }
    }
  }

  /**
   * Missing string fields become empty strings and a missing visits becomes 0, since every read
   * uses opt*; sid is read here although the sync request never writes it.
   */
  public Bookmark convertBookmark(JSONObject jsonObject){
    Bookmark bookmark = new Bookmark();
    bookmark.setTitle(jsonObject.optString(KEY_TITLE));
    bookmark.setUrl(jsonObject.optString(KEY_URL));
    bookmark.setVisits(jsonObject.optInt(KEY_VISITS));
    bookmark.setDate(jsonObject.optString(KEY_DATE));
    bookmark.setFavicon(jsonObject.optString(KEY_FAVICON));
    bookmark.setExtend(jsonObject.optString(KEY_EXTEND));
    bookmark.setSid(jsonObject.optString(KEY_SID));
    return bookmark;
  }
  public static interface BookmarkSyncVisitor {
    void onVisit(float comColate, Bookmark bookmark);

  }

}
