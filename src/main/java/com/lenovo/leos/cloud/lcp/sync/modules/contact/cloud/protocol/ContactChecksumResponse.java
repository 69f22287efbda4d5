/*
 * Parses a checksum response body and exposes its per-section difference lists. The body has ct,
 * cg and pt objects whose arrays (c_add, dup, diff, s_delete, s_add) are walked one element at a
 * time: each element is copied into a fresh Bundle under cid and/or sid and handed to a Visitor,
 * which stops the walk by returning false. Size methods count the same arrays without visiting,
 * and a missing section or array gives no visits and a size of 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumResponse extends ContactProtocol {

	/**
	 * Hides the inherited root; every reader in this class uses this parsed object.
	 */
	JSONObject root = null;
	
	/**
	 * A malformed body throws JSONException out of the constructor, so a built instance always has
	 * a non-null root.
	 */
	public ContactChecksumResponse(String bodyString) throws JSONException{
		root = new JSONObject(bodyString);
	}
	
	/**
	 * Returns -1 when result is absent, so a reply without the key is not taken for VAL_RESULT_0K.
	 */
	public int getResult(){
		if(root != null && root.has(KEY_RESULT)){
			return root.optInt(KEY_RESULT);
		}
		return -1;
	}
	
	
	/**
	 * optString gives an empty string, not null, when error is absent.
	 */
	public String getError(){
		return root == null ? null : root.optString(ContactProtocol.KEY_ERROR);
	}
	
	/**
	 * An absent or non-numeric mcc reads as 0.
	 */
	public int getCloudMergeCount() {
		int mergecount = 0;
		try {
			mergecount = root.optInt(KEY_MERGER_COUNT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mergecount;
	}
	
	/**
	 * c_add holds plain ints; e.g. {"ct":{"c_add":[7,9]}} visits a Bundle with cid 7 then one with
	 * cid 9, and a non-numeric entry arrives as cid 0.
	 */
	public void traverseContactCAdd(Visitor visitor){
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray cAddIds = contactDiff.optJSONArray(KEY_C_ADD);
			if(cAddIds != null){
				int len = cAddIds.length();
				for(int i = 0; i < len; i++){
					int cid = cAddIds.optInt(i);
					// A new Bundle per element lets the visitor keep it after returning.
					Bundle b = new Bundle();
					b.putInt(KEY_CID, cid);
					// Returning false ends the walk here, so the remaining ids are never visited.
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Counts the same array traverseContactCAdd walks; for c_add [7,9] this gives 2.
	 */
	public int contactCAddSize(){
		int cAddSize = 0;
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray cAddIds = contactDiff.optJSONArray(KEY_C_ADD);
			if(cAddIds != null){
				cAddSize = cAddIds.length();
			}
		}
		return cAddSize;
	}
	
	/**
	 * Each dup element is an object; its cid goes in as an int and its sid as a string, so a
	 * numeric sid 120 arrives as "120" and a missing sid as an empty string.
	 */
	public void traverseContactDup(Visitor visitor){
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray dupInfo = contactDiff.optJSONArray(KEY_DUP);
			if(dupInfo != null){
				int len = dupInfo.length();
				for(int i = 0; i < len; i++){
					JSONObject info = dupInfo.optJSONObject(i);
					Bundle b = new Bundle();
					b.putInt(KEY_CID, info.optInt(KEY_CID));
					b.putString(KEY_SID, info.optString(KEY_SID));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traverseContactDiff(Visitor visitor){
		// Sids go to the visitor as strings.
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			// Unlike dup, diff entries are bare values rather than objects, so each Bundle carries
			// only a sid.
			JSONArray diffInfo = contactDiff.optJSONArray(KEY_DIFF);
			if(diffInfo != null){
				int len = diffInfo.length();
				for(int i = 0; i < len; i++){
					Bundle b = new Bundle();
					b.putString(KEY_SID, diffInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public int contactDiffSize(){
		int diffSize = 0;
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray diffInfo = contactDiff.optJSONArray(KEY_DIFF);
			if(diffInfo != null){
				diffSize = diffInfo.length();
			}
		}
		
		return diffSize;
	}
	
	/**
	 * Same walk as traverseContactDiff, over the s_delete array.
	 */
	public void traverseContactSDelete(Visitor visitor){
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray sDeleteInfo = contactDiff.optJSONArray(KEY_S_DELETE);
			if(sDeleteInfo != null){
				int len = sDeleteInfo.length();
				for(int i = 0; i < len; i++){
					Bundle b = new Bundle();
					b.putString(KEY_SID, sDeleteInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public int contactSDeleteSize(){
		int sDelSize = 0;
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray sDeleteInfo = contactDiff.optJSONArray(KEY_S_DELETE);
			if(sDeleteInfo != null){
				sDelSize = sDeleteInfo.length();
			}
		}
		
		return sDelSize;
	}
	
	public void traverseContactSAdd(Visitor visitor){
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray sAddInfo = contactDiff.optJSONArray(KEY_S_ADD);
			if(sAddInfo != null){
				int len = sAddInfo.length();
				for(int i = 0; i < len; i++){
					Bundle b = new Bundle();
					b.putString(KEY_SID, sAddInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public int contactSAddSize(){
		int sAddSize = 0;
		JSONObject contactDiff = root.optJSONObject(KEY_CONTACT);
		if(contactDiff != null){
			JSONArray sAddInfo = contactDiff.optJSONArray(KEY_S_ADD);
			if(sAddInfo != null){
				sAddSize = sAddInfo.length();
			}
		}
		
		return sAddSize;
	}
	
	/**
	 * The group walks mirror the contact ones under cg; c_add entries become int cids exactly as
	 * in traverseContactCAdd.
	 */
	public void traverseGroupCAdd(Visitor visitor){
		JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
		if(groupDiff != null){
			JSONArray cAddIds = groupDiff.optJSONArray(KEY_C_ADD);
			if(cAddIds != null){
				int len = cAddIds.length();
				for(int i = 0; i < len; i++){
					int cid = cAddIds.optInt(i);
					Bundle b = new Bundle();
					b.putInt(KEY_CID, cid);
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Group dup elements convert like contact dup ones: int cid, string sid.
	 */
	public void traverseGroupDup(Visitor visitor){
		JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
		if(groupDiff != null){
			JSONArray dupInfo = groupDiff.optJSONArray(KEY_DUP);
			if(dupInfo != null){
				int len = dupInfo.length();
				for(int i = 0; i < len; i++){
					JSONObject info = dupInfo.optJSONObject(i);
					Bundle b = new Bundle();
					b.putInt(KEY_CID, info.optInt(KEY_CID));
					b.putString(KEY_SID, info.optString(KEY_SID));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traverseGroupDiff(Visitor visitor){
		JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
		if(groupDiff != null){
			JSONArray diffInfo = groupDiff.optJSONArray(KEY_DIFF);
			if(diffInfo != null){
				int len = diffInfo.length();
				for(int i = 0; i < len; i++){
					Bundle b = new Bundle();
					b.putString(KEY_SID, diffInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traverseGroupSDelete(Visitor visitor){
		JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
		if(groupDiff != null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray(KEY_S_DELETE);
			if(sDeleteInfo != null){
				int len = sDeleteInfo.length();
				for(int i = 0; i < len; i++){
					Bundle b = new Bundle();
					b.putString(KEY_SID, sDeleteInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traverseGroupSAdd(Visitor visitor){
		JSONObject groupDiff = root.optJSONObject(KEY_GROUP);
		if(groupDiff != null){
			JSONArray sAddInfo = groupDiff.optJSONArray(KEY_S_ADD);
			if(sAddInfo != null){
				int len = sAddInfo.length();
				for(int i = 0; i < len; i++){
					Bundle b = new Bundle();
					b.putString(KEY_SID, sAddInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The portrait section pt is read for three lists only, diff, s_delete and s_add, each of bare
	 * sids.
	 */
	public void traversePortraitDiff(Visitor visitor){
		JSONObject portraitDiff = root.optJSONObject(KEY_PORTRAIT);
		if(portraitDiff != null){
			JSONArray diffInfo = portraitDiff.optJSONArray(KEY_DIFF);
			if(diffInfo != null){
				int len = diffInfo.length();
				for(int i = 0; i < len; i++){
					String sid = diffInfo.optString(i);
					Bundle b = new Bundle();
					b.putString(KEY_SID, sid);
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traversePortraitSDelete(Visitor visitor){
		JSONObject portraitDiff = root.optJSONObject(KEY_PORTRAIT);
		if(portraitDiff != null){
			JSONArray sDeleteInfo = portraitDiff.optJSONArray(KEY_S_DELETE);
			if(sDeleteInfo != null){
				int len = sDeleteInfo.length();
				for(int i = 0; i < len; i++){
					String sid = sDeleteInfo.optString(i);
					Bundle b = new Bundle();
					b.putString(KEY_SID, sid);
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traversePortraitSAdd(Visitor visitor){
		JSONObject portraitDiff = root.optJSONObject(KEY_PORTRAIT);
		if(portraitDiff != null){
			JSONArray sAddInfo = portraitDiff.optJSONArray(KEY_S_ADD);
			if(sAddInfo != null){
				int len = sAddInfo.length();
				for(int i = 0; i < len; i++){
					String sid = sAddInfo.optString(i);
					Bundle b = new Bundle();
					b.putString(KEY_SID, sid);
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Sums the lengths of the three portrait lists; e.g. diff [1,2], s_delete [3] and no s_add
	 * give 3, and a missing pt gives 0.
	 */
	public int getPortraitNumber(){
		int total = 0;
		JSONObject portraitDiff = root.optJSONObject(KEY_PORTRAIT);
		if(portraitDiff == null){
			return total;
		}
		JSONArray diffInfo = portraitDiff.optJSONArray(KEY_DIFF);
		JSONArray sDeleteInfo = portraitDiff.optJSONArray(KEY_S_DELETE);
		JSONArray sAddInfo = portraitDiff.optJSONArray(KEY_S_ADD);
		
		if(diffInfo != null){
			total += diffInfo.length();
		}
		if(sDeleteInfo != null){
			total += sDeleteInfo.length();
		}
		if(sAddInfo != null){
			total += sAddInfo.length();
		}
		
		return total;
	}
	
}
