/*
 * Builds a checksum response locally from a LocalChange instead of from a server reply. The JSON
 * carries result 0 and a ct object holding the change's added cids, deleted sids and changed sids,
 * which SyncChecksumResponse then parses as it would a real reply.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * just mock a checksum response.
 */
public class ContactChecksumMocker implements IChecksumMocker {

    @Override
    public SyncChecksumResponse checksum(LocalChange localChange) throws BusinessException {
        // mock a SyncChecksumResponse
        try {
            JSONObject jo = new JSONObject();
            jo.put("result", 0);
            // 1.contact
            JSONObject co = new JSONObject();
            jo.put("ct", co);
            // Empty lists are left out of ct; for adds [5] and deletes [42] with no diffs the
            // content is result 0 plus ct with c_add [5] and c_del [42]. All three lists must be
            // non-null.
            if(localChange.caddList.size() > 0){
                JSONArray ca = new JSONArray();
                co.put("c_add", ca);
                for(Integer cid : localChange.caddList){
                    ca.put(cid);
                }
            }
            if(localChange.delList.size() > 0){
                JSONArray cd = new JSONArray();
                co.put("c_del", cd);
                for(Long sid : localChange.delList){
                    cd.put(sid);
                }
            }
            if(localChange.diffList.size() > 0){
                JSONArray ci = new JSONArray();
                co.put("c_diff", ci);
                for(Long sid : localChange.diffList){
                    ci.put(sid);
                }
            }
            
            return new SyncChecksumResponse(jo.toString());
        } catch (JSONException e) {
            // JSON building or parsing errors surface as BusinessException.
            throw new BusinessException(e);
        }
    }

}
