/*
 * Works out, for the current user, which phone contacts were added, changed, deleted or left alone
 * since the versions and checksums saved at the last sync, and caches that answer in one shared
 * instance. getLastestLocalChange returns the cache and rebuilds it with queryLocalChangeByVersion
 * when the cache is empty or isChangeDirty is set. resetLastestLocalChange only raises that flag.
 * A rebuild walks every raw contact once, checksums only the contacts whose version changed, then
 * turns saved ids it did not see into deletions.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContactMetadataManagerImpl implements
        ContactMetadataManager {
	private ContactMetadataManagerImpl() {
    	
    }
	
	private static ContactMetadataManagerImpl manager;
	
	/**
	 * Creates the instance under the class lock, so concurrent first calls share one object and
	 * one cache.
	 */
	public static ContactMetadataManagerImpl getInstance() {
		synchronized (ContactMetadataManagerImpl.class) {
			if (manager == null) {
				manager = new ContactMetadataManagerImpl();
			}
			return manager;
		}
	}
	
    /**
     * Written only by queryLocalChangeByVersion, which nulls it first and sets it last.
     */
    private LocalChange lastestLocalChange;

    /**
     * Starts true so the first read computes a result. It is set without the instance lock, so a
     * reset can land while a query runs.
     */
    volatile boolean isChangeDirty = true;

    public void resetLastestLocalChange() {
        isChangeDirty = true;
    }

    public synchronized LocalChange getLastestLocalChange(Context mContext) {
        return getLastestLocalChange(mContext, null);
    }

    public synchronized LocalChange getLastestLocalChange(Context mContext,
            Task parentTask) {

        if (lastestLocalChange == null || isChangeDirty) {
        	
            queryLocalChangeByVersion(mContext, parentTask);
            
            // The query clears the flag at its start. If the flag is set again here, a reset
            // arrived during the pass, so querying repeats until a pass finishes with no reset.
            while(lastestLocalChange == null || isChangeDirty) {
            	queryLocalChangeByVersion(mContext, parentTask);
            }
            
            return lastestLocalChange;
        }
        return lastestLocalChange;
    }

    /**
     * 获取本地变化，通过版本号来计算的
     * 
     * @param context
     * @return LocalChange
     */
    public synchronized LocalChange queryLocalChangeByVersion(Context context, Task parentTask) {
        long start = System.currentTimeMillis();
        lastestLocalChange = null;
        isChangeDirty = false;
        final LocalChange info = new LocalChange();
        try {
            String currentUser = LSFUtil.getUserName(context);
            final RawContactDao dao = BizFactory.newRawContactDao(context);

            final Map<Integer, String> clonedSaveCid2SidMap = PrivateContactData
                    .getClonedContactData(context, currentUser).keyMap();
            final List<Integer> tmpDiffList = new ArrayList<Integer>();

            // No sourceid means the contact was never uploaded, so a live row is a local add.
            // Otherwise the saved version decides: saved 3 and current 4 on a live row goes to
            // tmpDiffList for a checksum check, while the same version, or none saved, counts as
            // unchanged.
            dao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
                @Override
                public boolean onVisit(RawContact contact, int cur, int total) {
                    if (TextUtils.isEmpty(contact.sourceid)) {
                        if (contact.deleted == 0) {
                            info.caddList.add(Integer.valueOf(contact.cid));
                        }
                    } else { // 云端生成的
                        Integer savedVersion = PrivateContactData
                                .getRawContactVersion(context, contact.cid,
                                        currentUser);
                        // Removing each seen cid leaves only saved contacts that have no row;
                        // those become deletions below.
                        clonedSaveCid2SidMap.remove(Integer.valueOf(contact.cid));
                        if ((savedVersion != null && contact.version != savedVersion
                                .intValue())) {
                            if (contact.deleted == 0) {
                                tmpDiffList.add(Integer.valueOf(contact.cid));
                            } else {
                                info.delList.add(Long.valueOf(contact.sourceid));
                            }
                        } else {
                            info.sidList.add(Long.valueOf(contact.sourceid));
                        }
                    }
                    return true;
                }

            }, "deleted = 0", null);

            // This guard means the trailing comma is never removed from an empty builder; cids 5
            // and 9 give "5,9," and then "5,9".
            if (tmpDiffList.size() > 0) {
                StringBuilder idBuilder = new StringBuilder();
                for (Integer cid : tmpDiffList) {
                    idBuilder.append(cid).append(",");
                }
                idBuilder.deleteCharAt(idBuilder.length() - 1);
                ContactChangeVerifyChecksumBuilder checksumBuilder = new ContactChangeVerifyChecksumBuilder(
                        context, parentTask);

                ContactChecksumBuilder.ChecksumResult result = checksumBuilder.buidChecksum(idBuilder
                        .toString());

                Map<Integer, CheckSumVO> nowChecksumMap = result.allContactChecksumObjectMap;
                Set<Map.Entry<Integer, CheckSumVO>> nowChecksumEntrySet = nowChecksumMap
                        .entrySet();

                Map<Integer, CheckSumVO> savedChecksumMap = PrivateContactData
                        .getContactChecksumMap(context, currentUser);

                // A version bump alone is not a change: only a checksum that differs from the
                // saved one, or is missing from the saved map, sends the sid to diffList.
                for (Map.Entry<Integer, CheckSumVO> entry : nowChecksumEntrySet) {
                    Integer cid = entry.getKey();
                    CheckSumVO checksum = entry.getValue();
                    String sid = checksum.sid;
                    if (checksum.equals(savedChecksumMap.get(cid))) {
                        info.sidList.add(Long.valueOf(sid));
                    } else {
                        info.diffList.add(Long.valueOf(sid));
                    }
                }

            }
            // 说明有删除，即遍历clonedSaveCid2SidMap
            Collection<String> sidCollections = clonedSaveCid2SidMap.values();
            for (String sid : sidCollections) {
                info.delList.add(Long.valueOf(sid));
            }

        } catch (Exception e) {
        	// A failure, such as a non-numeric sid in Long.valueOf, is only logged; the partly
        	// filled info is still cached and returned, and the dirty flag stays clear.
        	LogUtil.e(e);
        } finally {
        	LogUtil.i("DEBUG_TAG", "queryLocalChangeByVersion :" + (System.currentTimeMillis() - start));
        }
        lastestLocalChange = info;
        return info;
    }

}
