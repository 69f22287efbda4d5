/*
 * Builds a group checksum response on the device instead of asking the server: every deleted or
 * changed contact id in the LocalChange is placed into c_diff. The JSON has result 0 and a ct_cg
 * object, and SyncChecksumResponse's string constructor parses it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: GroupChecksumMocker
 * 根据本地删除和修改的联系人构造群组的checksum结果,全部放入c_diff
 */
public class GroupChecksumMocker implements IChecksumMocker {

    @Override
    public SyncChecksumResponse checksum(LocalChange localChange) throws BusinessException {
        try {
            JSONObject respRoot = new JSONObject();
            respRoot.put("result", 0);
            JSONObject jsonContact = new JSONObject();
            respRoot.put("ct_cg", jsonContact);

            JSONArray jCDiff;
            // When both lists are empty, ct_cg stays an empty object with no c_diff key; both
            // lists must be non-null because size() is read.
            if (localChange.delList.size() > 0 || localChange.diffList.size() > 0) {
                jCDiff = new JSONArray();
                jsonContact.put("c_diff", jCDiff);
                // Deleted ids come first, then changed ones, and duplicates are kept; for example
                // delList [5] and diffList [7, 5] give c_diff [5, 7, 5].
                for (Long sid : localChange.delList) {
                    jCDiff.put(sid);
                }
                for (Long sid : localChange.diffList) {
                    jCDiff.put(sid);
                }
            }

            return new SyncChecksumResponse(respRoot.toString());
        } catch (JSONException e) {
            // JSON failures surface as BusinessException, so callers handle one checked type.
            throw new BusinessException(e);
        }
    }
}
