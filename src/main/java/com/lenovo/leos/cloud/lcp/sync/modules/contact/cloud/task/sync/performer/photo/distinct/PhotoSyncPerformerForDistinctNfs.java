/*
 * Syncs contact portraits in two phases, driven by a server checksum response. Backup first sends
 * a fast request that pairs contact sids with photo ids the server already holds. It then uploads
 * the remaining changed or new local photos through an uploader pool, once per distinct Adler
 * checksum. Restore groups server photo ids with the contact sids that use them, asks the server
 * where each photo lives, and downloads them in a pool. The downloaded photos are written to the
 * contacts database in batched provider operations, and the local and server checksums of each
 * restored photo are recorded. Subclasses widen either phase through the buildSub hooks and the
 * count methods, and the shared photoSyncCache maps link cids, sids and checksums across the
 * steps.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoBatchRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoBatchRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoFastBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploaderPool;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.BasePhotoSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSyncPerformerForDistinctNfs extends BasePhotoSyncPerformer {
    
    /**
     * Byte limit for one batch of pending provider operations; 500 * 1024 is 512000. A single
     * photo larger than this is skipped, and a batch is committed before it would reach the limit.
     */
    private static final long CONTACT_DB__BINDER_TRANSACTION_SIZE = 500 * 1024;
    
    /**
     * Denominator for backup progress, set by computeBackupPortraitCount before any upload starts.
     */
    protected int backupPortraitCount = 0;
    /**
     * Denominator for restore progress, set by computeRestorePortraitCount.
     */
    protected int restorePortraitCount = 0;
    /**
     * Maps each server photo id to the set of contact sids that should receive it, so one
     * downloaded photo can be written to several contacts.
     */
    protected Map<String, Set<String>> pSid2CSidsList = new HashMap<String, Set<String>>();
    /**
     * Counter of restored photos shared by the download callbacks; it is incremented under a lock
     * on this performer.
     */
    private int curRestorePortrait = 0;
    /**
     * Gets ",cid" appended for each saved photo. The leading comma is dropped before the text
     * becomes an SQL in-list.
     */
    private StringBuilder allRevertCidBuilder = new StringBuilder();
    private PhotoStreamUploaderPool uploaderPool;
    private PhotoStreamDownloaderPool downloaderPool;
    private PhotoSyncCache photoSyncCache;
    protected PhotoChecksumResponse portraitChecksumResponse;
    
    public PhotoSyncPerformerForDistinctNfs(Context mContext,
            StepProgressListener stepListener, PhotoSyncCache photoSyncCache, PhotoChecksumResponse portraitChecksumResponse) {
        super(mContext, stepListener, null, null);
        // Both pools are created per performer and are closed or cancelled in cancel().
        this.uploaderPool = new PhotoStreamUploaderPool(mContext);
        this.downloaderPool = new PhotoStreamDownloaderPool(mContext);
        this.photoSyncCache = photoSyncCache;
        this.portraitChecksumResponse = portraitChecksumResponse;
    } 
    
    @Override
    protected void startTask() throws BusinessException, IOException {
       // Backup runs before restore, and an exception thrown by backup skips restore.
       doPortraitBackup();
       doPortraitRestore();  
    }

    protected void doPortraitBackup() throws BusinessException, IOException {
        // The count is computed before any request so that progress ratios have their denominator.
        setProgressStep(ONGOING_BACKUP_UPLOAD_PHOTO);
        computeBackupPortraitCount();
        // Fast backup runs before full uploads; its builders remove the ids they match from the
        // lists they receive.
        fastBackupContactPortraits();
        backupDiffOrNewContactPortraits();
    }
    
    /**
     * Sum of local changed and local added photos; both lists must be non-null.
     */
    protected void computeBackupPortraitCount() {
        backupPortraitCount = portraitChecksumResponse.getPortraitCDiff().size()
                + portraitChecksumResponse.getPortraitCAdd().size();
    }
    
    private void fastBackupContactPortraits() throws IOException, BusinessException {
        final PhotoFastBackupRequest fastBackupRequest = new PhotoFastBackupRequest();
        List<String> cDiff = portraitChecksumResponse.getPortraitCDiff();
        buildExistFastBackpRequest(cDiff, fastBackupRequest);
        buildCaddFastBackupRequest(fastBackupRequest);
        // Hook for subclasses to add more sid and photo-id pairs; it does nothing here.
        buildSubFastBackupRequest(fastBackupRequest);
        doCloudFastPhotoBackup(fastBackupRequest);
        
    }
    
    private void buildCaddFastBackupRequest(PhotoFastBackupRequest fastBackupRequest) {
        // cExist pairs local cids with server photo ids (psid); cAdd holds new local cids as
        // strings.
        JSONArray cExist = portraitChecksumResponse.getPortraitCExist();
        List<String> cAdd = portraitChecksumResponse.getPortraitCAdd();
        // Returns early when cAdd is empty; cExist is read only when cAdd has entries, and it must
        // then be non-null.
        if (cAdd == null || cAdd.size() == 0) return;
        for (int i = 0; i < cExist.length(); i++) {
            JSONObject item = cExist.optJSONObject(i);
            String cid = item.optString("cid");
            String psid = item.optString("psid");
           
            if (cAdd.contains(cid)) {
                // The cid string is parsed as an int to look up that contact's server sid for the
                // current user.
                String csid = PrivateContactData.getContactSid(mContext,Integer.valueOf(cid),getUserName(mContext));
                if (!TextUtils.isEmpty(csid)) {
                    fastBackupRequest.addPortrait(csid,psid);
                } else {
                    Log.d("DEBUG_TAG","cid:" + cid + ",can't find sid");
                }
               
                // Passing a String calls List.remove(Object), so the cid is dropped even when no
                // sid was found, and a later cExist item with the same cid no longer matches.
                cAdd.remove(cid);
            }
           
        }
    }
    
    protected void buildExistFastBackpRequest(List<String> sids, PhotoFastBackupRequest fastBackupRequest) {
        // exist pairs server contact sids (csid) with photo ids (psid).
        JSONArray exist = portraitChecksumResponse.getPortraitExist();
        if (sids == null || sids.size() == 0) return;
        for (int i = 0; i < exist.length(); i++) {
            JSONObject item = exist.optJSONObject(i);
            String csid = item.optString("csid");
            String psid = item.optString("psid");
           
            if (sids.contains(csid)) {
                fastBackupRequest.addPortrait(csid,psid);
                // Removing a sid lets it match at most once. Example: sids [a, b] with exist
                // [a→p1, a→p2, b→p3] adds a→p1 and b→p3, and leaves sids empty.
                sids.remove(csid);
            }
           
        }
    }
    
    protected void buildSubFastBackupRequest(PhotoFastBackupRequest fastBackupRequest) {
        //do nothing
    }
    
    private void doCloudFastPhotoBackup(PhotoFastBackupRequest fastBackupRequest) throws IOException,
            BusinessException {
        // Nothing is sent when no pair was added.
        if (fastBackupRequest.getPortraitSize() == 0) return;
        String buzzURI = "v5/fast/photoback.action";
        BizURIRoller uriRoller = ContactUtil.getURIRoller(mContext, buzzURI);
        // The reply must be JSON with result 0. Any other result, or text that fails to parse,
        // becomes a BusinessException carrying the raw text or the parse error.
        String resp = postForText(uriRoller, fastBackupRequest.toBytes(), true);
        try {
            JSONObject response = new JSONObject(resp);
            if (response.optInt("result") != 0) {
                throw new BusinessException(resp);
            }
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
    }

    private void backupDiffOrNewContactPortraits() throws IOException, BusinessException {
        // New local cids are converted to sids and appended to the diff list, so both kinds go
        // through the same checksum grouping.
        List<String> cDiffList = portraitChecksumResponse.getPortraitCDiff();
        List<String> cAddList = portraitChecksumResponse.getPortraitCAdd();
        buildCaddCid2Sid(cDiffList, cAddList);
        buildSubBackupRequest(cDiffList);
        // 将同类型联系人的头像按Adler归并,相同的Adler计作一次
        Set<String> adler2Upload = findAdler2Upload(cDiffList);
        // 按Adler build 任务上传
        buildBatchBackupPhotoTask(adler2Upload);
    }

    private void buildBatchBackupPhotoTask(Set<String> adler2Upload) throws BusinessException {
        // cur counts every processed checksum, including one with no cid set, so progress still
        // advances for it. The ratio divides by contacts rather than checksums. Example: 3
        // distinct checksums against a backupPortraitCount of 5 ends at 0.6.
        int cur = 0;
        if (adler2Upload != null && adler2Upload.size() != 0) {
            for (String clientAdler : adler2Upload) {
                Set<Integer> cids = photoSyncCache.getAdler2CidsMap().get(clientAdler);
                if (cids != null)
                    buildBackupOnePhoto(cids, cur);
                cur ++;
                notifyStepProgress(1.0f * cur /backupPortraitCount);
            }
            // The flush result becomes the task result; flush is called only when at least one
            // checksum was processed.
            result = uploaderPool.flush();
        }

    }
    
    /**
     * Uploads one photo for all contacts that share a checksum. Their sids are joined with commas,
     * and only the first contact that has a sid supplies the raw contact and the server checksum.
     */
    private void buildBackupOnePhoto(Set<Integer> cids, int cur)
            throws BusinessException {
        int count = 0;
        String serverAdler = null;
        StringBuilder contactSids = new StringBuilder();
        RawContact rc = null;
        for (Integer cid : cids) {
            String sid = PrivateContactData.getContactSid(mContext, cid, getUserName(mContext));
            // Contacts with no sid for this user are left out of the joined list.
            if (TextUtils.isEmpty(sid))
                continue;
            if (count != 0)
                contactSids.append(",");
            contactSids.append(sid);
            count++;
            if (rc == null) {
                rc = contactDao.queryRawContact(cid);
                serverAdler = photoSyncCache.getCid2ServerAdlerMap().get(cid);
            }
        }
        // If no cid had a sid, nothing is queued and cloudDiffCount is unchanged.
        if (rc != null) {
            addPhotoMimeItem2Task(contactSids.toString(), serverAdler,
                    rc.contactId, cur);
            // Counted once per checksum, not once per contact.
            cloudDiffCount++;
        }
    }

    /**
     * Collects the distinct local checksums of the contacts in the list, so each photo content is
     * uploaded once. Example: sids s1 and s2 whose cids both map to checksum 7 yield the single
     * entry 7.
     */
    private Set<String> findAdler2Upload(List<String> cDiffList) {
        Set<String> adler2Upload = new HashSet<String>();
        for (int i = 0; i < cDiffList.size(); i++) {
            //查头像，Sid是对的
            String sid = cDiffList.get(i);
            Integer cid= PrivateContactData.getContactCid(mContext, sid, getUserName(mContext));
            String cAdler = photoSyncCache.getCid2AdlerMap().get(cid);
            adler2Upload.add(cAdler);
        }
        return adler2Upload;
    }

    private void buildCaddCid2Sid(List<String> cDiffList, List<String> cAddList) {
        // Each cid string is parsed with Integer.valueOf, so a non-numeric entry throws
        // NumberFormatException. Cids without a sid are dropped.
        for (String cid : cAddList) {
            String sid = PrivateContactData.getContactSid(mContext, Integer.valueOf(cid),getUserName(mContext));
            if(!TextUtils.isEmpty(sid)) {
                cDiffList.add(sid);
            }
            
        }
        
    }
    
    /**
     * Hook for subclasses to append more sids to the upload list; it does nothing here.
     */
    protected void buildSubBackupRequest(List<String> cDiffList) {
        //do nothing
    }

    private void addPhotoMimeItem2Task(String contactSid, String adler,
            Integer dataCid, int cur) throws BusinessException {
        // When no photo stream opens, nothing is queued, but the caller still increments
        // cloudDiffCount.
        InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext,
                dataCid.longValue());
        if (is != null) {
            // The comma-joined sids, the server checksum and the progress index go with the stream
            // to the pool.
            uploaderPool.addMimeItem(contactSid, adler, is,cur);
        }
    }
    
    protected void doPortraitRestore() throws IOException, BusinessException {
        // Server-added and server-changed entries feed the same psid map, so a photo id used by
        // several contacts is fetched once.
        setProgressStep(ONGOING_RESTORE_BATCH_DOWNLOAD);
        computeRestorePortraitCount();
        JSONArray saddJsonArray = portraitChecksumResponse.getPortraitSAdd();
        buildPsid2CsidMap(saddJsonArray);
        JSONArray sdiffJsonArray = portraitChecksumResponse.getPortraitSDiff();
        buildPsid2CsidMap(sdiffJsonArray);
        // Hook for subclasses to add more photo ids to restore; it does nothing here.
        buildSubRestoreRequest();
        // Download must finish before the save step, because saveSinglePhoto fills
        // allRevertCidBuilder during download and the save step reads it.
        batchDownloadPhoto();
        saveRestoreContactPortrait();
        
    }
    
    protected void buildSubRestoreRequest() {
        //do Nothing
    }
    
    protected void computeRestorePortraitCount() {
        // Adds the length of the server-added array to the size of the server-diff list.
        restorePortraitCount = portraitChecksumResponse.getPortraitSAdd().length() + portraitChecksumResponse.getPortraitSDiffList().size();
    }
    
    private void saveRestoreContactPortrait() {
        //Record the portrait checksums of the restored contacts
        final long start = System.currentTimeMillis();
        // Runs only if at least one photo was saved. deleteCharAt(0) drops the leading comma, so
        // ",12,15" becomes "12,15".
        if (allRevertCidBuilder.length() > 0) {
            allRevertCidBuilder.deleteCharAt(0);
            String where = "raw_contact_id in (" + allRevertCidBuilder.toString()
                    + ") and mimetype = ? and data15 is not null ";
            String[] whereArg = { "vnd.android.cursor.item/photo" };
            // Visits the photo rows of the restored raw contacts that hold data. For each row it
            // stores the server checksum next to an Adler-32 of the bytes actually in the
            // database.
            contactDao.traverseContactData(new RawContactDao.DataVisitor() {
                
                @Override
                public boolean onVisit(Data data, int cur, int total) {
                    String serverAdler = photoSyncCache.getCid2ServerAdlerMap().get(data.rawContactId);
                    long computeAdler32 = CrcAdlerUtil.computeAdler32(data.data15);
                    ContactPortrait cportrait = ContactPortrait.build(data.rawContactId, serverAdler, String.valueOf(computeAdler32));
                    PrivateContactData.saveContactPortrait(mContext, cportrait, getUserName(mContext));
                    // Returning false stops the traversal once the task is cancelled.
                    return !isCancelled();
                }
            }, where, whereArg, null);
        }
        
        
        Log.d("DEBUG_TAG","saveRestoreContactPortrait adler32 ####:" + (System.currentTimeMillis() - start));
        
    }
    
    private void batchDownloadPhoto() throws UserCancelException, IOException, BusinessException {
       
       // With no photo ids to restore, no server request is made.
       if (pSid2CSidsList == null || pSid2CSidsList.size() == 0)return;
       downloaderPool.setVisitor(new PhotoStreamDownloaderV2ForDistinct.AutoCommitPhotoVisitor() {
       
        @Override
        public void onVisit(String contactSid, byte[] photoBytes, PhotoStreamDownloaderV2ForDistinct photoDownloader) {
           // Photos over the limit are skipped with no write and no progress step.
           int photoLength = photoBytes.length;
           if (photoLength <= CONTACT_DB__BINDER_TRANSACTION_SIZE) {
              // The key here is the server photo id; each contact sid mapped to it gets a copy of
              // the photo.
              Set<String> csids = pSid2CSidsList.get(contactSid);
              if (csids == null) {
                  return;
              }
              for(String sid : csids) {
                  try {
                      Integer cid = PrivateContactData.getContactCid(mContext, sid, LSFUtil.getUserName(mContext));
                      // Contacts with no local id are skipped.
                      if (cid == null || cid.intValue() == 0) {
                          continue;
                      }
                      
                    ArrayList<ContentProviderOperation> ops = photoDownloader.getOps();
                    long opsTransactionCounter = photoDownloader.getOpsTransactionCounter();
                    // Commits the pending operations before adding a photo that would push them to
                    // the limit, then restarts the byte count. Example: 400000 pending bytes plus
                    // a 150000-byte photo gives 550000, which is at least 512000, so the pending
                    // batch is committed first.
                    if ((photoLength + opsTransactionCounter) >= CONTACT_DB__BINDER_TRANSACTION_SIZE) {
                        // Locking the pool serializes commits from different downloaders.
                        synchronized (downloaderPool) {
                            ContactDButil.commitOperations(mContext, ops);
                            opsTransactionCounter = 0l;
                        }
    
                    }
                    // The server checksum for this photo id was stored by buildDownloadItemList
                    // before the downloads started.
                    saveSinglePhoto(ops, cid, photoBytes, photoSyncCache.getSid2ServerAdlerMap().get(contactSid));
                    opsTransactionCounter = opsTransactionCounter + photoLength;
                    photoDownloader.setOpsTransactionCounter(opsTransactionCounter);
                    int restoredSoFar;
                    synchronized (PhotoSyncPerformerForDistinctNfs.this) {
                        restoredSoFar = ++curRestorePortrait;
                    }
                    // Progress is the shared restored count over restorePortraitCount.
                    notifyStepProgress(1.0f * restoredSoFar / restorePortraitCount);
                } catch (BusinessException e) {
                     LogUtil.e(e);
                     // A failed save marks the task as errored, but the loop goes on with the
                     // remaining contacts.
                     result = RESULT_ERROR;
                }
                  
              }
               
           }
        }
    });
      
      // The visitor is set before the item list is handed over and execution starts.
      List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> mimeItemList = buildDownloadItemList();
      downloaderPool.setPortraitList(mimeItemList);
      downloaderPool.execute();
        
    }
    
    private List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> buildDownloadItemList() throws IOException, BusinessException {
        // Asks the server where each requested photo is stored.
        PhotoBatchRestoreResponse photoBatchRestoreResponse = buildDownloadPhotoPath();
        JSONArray nfsArray = photoBatchRestoreResponse.getNfsArray();
        JSONArray pilotArray = photoBatchRestoreResponse.getPilotArray();
        List<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem> mimeItemList = new ArrayList<PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem>();
        int i = 0;
        // nfsArray items carry a path and pilotArray items an object key; each DownloadMimeItem
        // gets null for the field it lacks.
        for (i = 0; i < nfsArray.length(); i ++) {
            JSONObject nfsItem = nfsArray.optJSONObject(i);
            String sid = nfsItem.optString("sid");
            String path = nfsItem.optString("path");
            String adler = nfsItem.optString("adler");
            // Caches the server checksum per photo id for use when the photo is saved.
            photoSyncCache.getSid2ServerAdlerMap().put(sid, adler);
            mimeItemList.add(new PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem(sid, path, null));
            
        }
        
        for (i = 0; i < pilotArray.length(); i ++) {
            JSONObject pilotItem = pilotArray.optJSONObject(i);
            String sid = pilotItem.optString("sid");
            String objectKey = pilotItem.optString("key");
            String adler = pilotItem.optString("adler");
            photoSyncCache.getSid2ServerAdlerMap().put(sid, adler);
            mimeItemList.add(new PhotoStreamDownloaderV2ForDistinct.DownloadMimeItem(sid, null, objectKey));
            
        }
        
        return mimeItemList;
    }
    
    private PhotoBatchRestoreResponse buildDownloadPhotoPath() throws IOException, BusinessException {
        PhotoBatchRestoreRequest request = new PhotoBatchRestoreRequest();
        int count = 0;
        // Reports progress while adding each photo id, and checks for cancellation before each
        // one.
        for (String psid : pSid2CSidsList.keySet()) {
            count ++;
            notifyStepProgress(1.0f * count / pSid2CSidsList.size());
            checkCancelOperation();
            request.addPortrait(psid);
        }
        LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
        // Posts to the batch photo revert endpoint on the contact server for the current account.
        BizURIRoller roller = new BizURIRoller(
                LDSUtil.getContactServer(mContext), "v5/batch/photorevert.action",
                lenovoId, "contact.cloud.example");
        String responseStr = postForText(roller, request.toBytes(), false);
        return new PhotoBatchRestoreResponse(responseStr);
    }
    
    /**
     * Entries whose csid has no positive local cid are ignored, so restore targets only contacts
     * present on this device. Repeated psids merge their csids into one set.
     */
    private void buildPsid2CsidMap(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            String psid = item.optString("psid");
            String csid = item.optString("csid");
            Integer cid = PrivateContactData.getContactCid(mContext, csid, getUserName(mContext));
            if (cid != null && cid > 0) {
                Set<String> csidsSet = pSid2CSidsList.get(psid);
                if (csidsSet == null) {
                    csidsSet = new HashSet<String>();
                    pSid2CSidsList.put(psid, csidsSet);
                }
                csidsSet.add(csid);
            }
         
        }
        
    }
    
    
    /**
     * Synchronized on this performer because download callbacks call it concurrently, and it
     * writes to the shared cache and allRevertCidBuilder.
     */
    private synchronized  void saveSinglePhoto(List<ContentProviderOperation> ops, Integer cid,
            byte[] photoBytes, String serverAdler) throws BusinessException {
        // A cached field id means the contact already has a photo row.
        Integer fieldId = photoSyncCache.getCid2fieldIdMap().get(cid);
        buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
        photoSyncCache.getCid2ServerAdlerMap().put(cid, serverAdler);
        allRevertCidBuilder.append(",").append(cid);
    }
    
    private List<ContentProviderOperation> buildSinglePhotoOperation(List<ContentProviderOperation> ops,
            byte[] photoBytes, Integer fieldId, Integer cid) {
        Data photo = new Data();
        photo.mimetype = "vnd.android.cursor.item/photo";
        photo.rawContactId = cid;
        photo.data15 = photoBytes;

        // A new photo needs only an insert and counts as a local add. An existing one has its old
        // row deleted before the insert and counts as a local diff.
        if (fieldId == null) {
            localAddCount++;
            contactDao.newCreateDataOperation(ops, photo, cid);
        } else {
            localDiffCount++;
            ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
            contactDao.newCreateDataOperation(ops, photo, cid);
        }

        return ops;
    }
    
    /**
     * The empty body means this performer writes no record.
     */
    @Override
    protected void reaperRecord(String category, String action, String userName,
            int result, long cost, String operateType, int changeNum) {
      
    }

    @Override
    public void cancel() {
      super.cancel();
      uploaderPool.close();
      downloaderPool.cancel();
    }
    

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        
        bundle.putInt("PHOTO_LOCAL_ADD",localAddCount);
        bundle.putInt("PHOTO_LOCAL_DIFF",localDiffCount);
        bundle.putInt("PHOTO_CLOUD_ADD",cloudAddCount);
        bundle.putInt("PHOTO_CLOUD_DIFF",cloudDiffCount);
        return bundle;
    }
    
}
