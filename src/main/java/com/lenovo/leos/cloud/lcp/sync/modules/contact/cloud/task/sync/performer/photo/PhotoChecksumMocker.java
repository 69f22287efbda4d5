/*
 * Builds a SyncChecksumResponse locally from a LocalChange instead of from a server reply. The
 * JSON has result 0 and a "pt" object whose "c_diff" array lists every sid in diffList, followed
 * by every sid in delList. When both lists are empty, "c_diff" is left out and "pt" stays empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoChecksumMocker implements IChecksumMocker {

    @Override
    public SyncChecksumResponse checksum(LocalChange localChange) throws BusinessException {
        try {
            // 生成根节点数据
            JSONObject respRoot = new JSONObject();
            respRoot.put("result", 0);
            // 数据节点
            JSONObject jsonContact = new JSONObject();
            respRoot.put("pt", jsonContact);
            // c_diff：是指有不一致的联系人列表（若有删除，将删除的联系人cid也放到这里了）
            if (localChange.delList.size() > 0 || localChange.diffList.size() > 0) {
                // 有人员变化
                JSONArray jCDiff = new JSONArray();
                jsonContact.put("c_diff", jCDiff);

                for (Long sid : localChange.diffList) {
                    jCDiff.put(sid);
                }
                for (Long sid : localChange.delList) {
                    jCDiff.put(sid);
                }
            }
            // The response is built from the JSON text, as a server reply would be.
            return new SyncChecksumResponse(respRoot.toString());
        } catch (JSONException e) {
            // JSON failures surface to callers as a BusinessException.
            throw new BusinessException(e);
        }
    }

}
