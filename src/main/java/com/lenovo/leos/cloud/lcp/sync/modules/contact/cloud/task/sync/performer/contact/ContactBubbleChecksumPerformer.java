/*
 * Adjusts the generic contact checksum step in two ways. The last server version may come from a
 * problem resolver instead of the stored value. After the checksum call, any contact whose server
 * crc and adler already match the local checksum is dropped from the server-diff list, so
 * identical contacts are not pulled again.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * checksum for contact of bubble.
 */
public class ContactBubbleChecksumPerformer extends ContactChecksumPerformer {

    public ContactBubbleChecksumPerformer(Context context,
            StepProgressListener stepProgressListener) {
        super(context, stepProgressListener);
    }

    public static final String CONTACT_BUBBLE_LAST_SERVER_VERSION = "CONTACT_BUBBLE_LAST_SERVER_VERSION";

    @Override
    protected long getLastServerVersion() {
        // A resolver value wins over the stored version; it is parsed through toString, so a
        // non-numeric value throws NumberFormatException.
        if (problemResolver != null) {
            Object obj = problemResolver.resolve(
                    CONTACT_BUBBLE_LAST_SERVER_VERSION, null);
            if (obj != null) {
                return Long.valueOf(obj.toString());
            }
        }
        return ContactDButil.readLastServerVersion(mContext);
    }

    @Override
    protected void onPostChecksum() throws UserCancelException {
        // Keeps the base handling of duplicate contacts before filtering.
        super.onPostChecksum();
        JSONArray stChecksumArray = checksumResponse.getSDiffChecksumArray();
        if (stChecksumArray != null) {
            List<Long> result = checksumResponse.getContactSDiff();
            //本地 cid -> 校验和
            Map<Integer, CheckSumVO> checksumMap = localChecksumResult.allContactChecksumObjectMap;
            int n = stChecksumArray.length();
            for (int i = 0; i < n; i++) {
                JSONObject o = stChecksumArray.optJSONObject(i);
                String sid = o.optString("sid");
                String adler = o.optString("adler");
                String crc = o.optString("crc");
                Integer cid = PrivateContactData.getContactCid(mContext, sid,
                        getUserName(mContext));
                CheckSumVO checksumObj  = checksumMap.get(cid);
                // Both crc and adler must match; for example a server entry for sid 42 whose crc
                // and adler equal those of the local contact mapped to 42 is removed. Long.valueOf
                // makes remove act on the value, not on an index.
                if(checksumObj != null && checksumObj.crc.equals(crc) &&
                	checksumObj.alger.equals(adler)){
                	//客户端已经有相同的数据了，不用同步了。
                	result.remove(Long.valueOf(sid));
                }
            }
            // The filtered list is stored back so later steps see the shortened server-diff set.
            checksumResponse.setContactSDiff(result);
        }
    }



}
