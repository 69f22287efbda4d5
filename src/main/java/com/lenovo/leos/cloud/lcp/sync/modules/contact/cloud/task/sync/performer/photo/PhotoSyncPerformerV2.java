/*
 * Synchronizes contact portraits between the device and the cloud in both directions. Backup first
 * collects the raw contacts that hold a non-empty photo blob. It then chooses which photos to
 * upload from the checksum responses and copies each photo into a cache file for the uploader,
 * sending a page every 15 photos and the remainder at the end. Restore gathers the sids the server
 * added or changed and maps existing local photo rows by sid. It downloads pages of 15 and turns
 * each photo into insert or delete-plus-insert operations, committed in batches. Shared counters
 * feed both progress reporting and getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.PhotoStreamUploaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoSyncPerformerV2 extends BasePhotoSyncPerformer {
    /**
     * Page size for both directions: an upload runs after every 15th queued photo, and a download
     * request is sent once it holds 15 sids.
     */
    private static final int PHOTO_PAGE_NUMBER = 15;

    private PhotoStreamUploaderV2 uploadTask;
    private PhotoStreamDownloaderV2 downloadTask;

    /**
     * Raw contact ids taken from photo Data rows with non-empty blobs; every backup path filters
     * candidates through it, and each contains() call scans the whole list.
     */
    private List<Integer> hasPhotoCidList = new ArrayList<Integer>();

    /**
     * Photos queued in the uploader since the last executeUpload, which resets it to 0.
     */
    private int photoCount;
    /**
     * Progress denominator; the first-backup path sets it from hasPhotoCidList, and the
     * incremental path sets it in backupExistContactPortraits.
     */
    private int backupTotalCount = 0;
    private int backupCurCount = 0;

    public PhotoSyncPerformerV2(Context mContext, StepProgressListener stepListener,
            SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse portraitChecksumResponse) {
        super(mContext, stepListener, contactChecksumResponse, portraitChecksumResponse);

        uploadTask = new PhotoStreamUploaderV2(this.mContext);
        downloadTask = new PhotoStreamDownloaderV2(this.mContext);
    }

    @Override
    protected void doPortraitBackup() throws BusinessException, IOException {
        setProgressStep(ONGOING_BACKUP_UPLOAD_PHOTO);

        // Must run before either branch, since all three backup routines consult hasPhotoCidList.
        loadLocalHasPhotoCid();

        if (contactChecksumResponse.getSyncType() == SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP) {
            buildAddContactFirstBackup();
        } else {
            // Order matters: backupExistContactPortraits sets backupTotalCount to cover both
            // phases, and backupNewContactPortraits keeps using that total for progress.
            backupExistContactPortraits();
            backupNewContactPortraits();
        }

        // Flushes the leftover photos that did not fill a page of 15.
        if (photoCount > 0) {
            executeUpload(true);
        }
    }

    /**
     * Walks non-deleted raw contacts and queues the photo of each contact that has a local photo
     * and a non-empty sourceid. Progress advances only on such matches, measured against the size
     * of hasPhotoCidList.
     */
    private void buildAddContactFirstBackup() {
        long endload = System.currentTimeMillis();
        backupTotalCount = hasPhotoCidList.size();
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                if (hasPhotoCidList.contains(contact.cid) && contact.sourceid != null
                        && !TextUtils.isEmpty(contact.sourceid)) {
                    cloudAddCount++;
                    backupCurCount++;
                    notifyStepProgress((float) backupCurCount / backupTotalCount);

                    String sid = contact.sourceid;
                    int contactId = contact.contactId;
                    try {
                        addPhotoEntityToTask(sid, contactId);
                    } catch (BusinessException e) {
                        LogUtil.e(e);
                        result = RESULT_ERROR_BIZ;
                    }
                    // A BusinessException sets result to RESULT_ERROR_BIZ, so the visitor returns
                    // false from then on, just as it does after cancellation.
                    return !isCancelled() && (result == RESULT_OK);
                }
                return !isCancelled();
            }

        }, ContactsContract.RawContacts.DELETED + " = 0", null);

        Log.d("DEBUG_TAG", "buildAddContactFirstBackup:" + (System.currentTimeMillis() - endload));
    }

    /**
     * Queries photo-mimetype Data rows with a non-null photo and keeps only those whose data15
     * bytes are non-empty. A raw contact with several such rows is added once per row.
     */
    private void loadLocalHasPhotoCid() {
        long endload = System.currentTimeMillis();
        String where = ContactsContract.Data.MIMETYPE + " = ? and " + Photo.PHOTO + " is not null ";
        String[] whereArg = new String[] { Photo.CONTENT_ITEM_TYPE };
        this.contactDao.traverseContactData(new RawContactDao.DataVisitor() {

            @Override
            public boolean onVisit(Data data, int cur, int total) {
                if (data.data15 != null && data.data15.length > 0) {
                    hasPhotoCidList.add(data.rawContactId);
                }
                return true;
            }
        }, where, whereArg, null);

        Log.d("DEBUG_TAG", "loadLocalHasPhotoCid:" + (System.currentTimeMillis() - endload));
    }

    /**
     * For each newly added contact cid, looks up its sid and preloaded raw contact. Only cids that
     * have a local photo, a sid and a raw contact are uploaded. Progress still advances for every
     * cid.
     */
    private void backupNewContactPortraits() throws IOException, BusinessException {
        List<Integer> newContactCids = contactChecksumResponse.getContactCAdd();
        long startPhoto = System.currentTimeMillis();
        Map<Integer, RawContact> rawContactMap = loadRawContactMap(newContactCids);
        long endload = System.currentTimeMillis();
        Log.d("DEBUG_TAG", "loadRawContactMap:" + (endload - startPhoto));
        for (int i = 0, len = newContactCids.size(); i < len; i++) {
            backupCurCount++;
            notifyStepProgress((float) backupCurCount / backupTotalCount);

            Integer cid = newContactCids.get(i);
            String contactSid = PrivateContactData.getContactSid(mContext, cid, getUserName(mContext));
            RawContact rc = rawContactMap.get(cid);
            if (hasPhotoCidList.contains(cid) && contactSid != null && rc != null) {
                cloudAddCount++;
                addPhotoEntityToTask(contactSid, rc.contactId);
            }
        }
        Log.d("DEBUG_TAG", "backupNewContactPortraits:" + (System.currentTimeMillis() - endload));
    }

    /**
     * Builds a comma-separated id list and queries in chunks of 1000. For example, 2500 cids give
     * queries of 1000, 1000 and 500 ids. An empty list runs no query and returns an empty map.
     */
    private Map<Integer, RawContact> loadRawContactMap(List<Integer> newContactCids) {
        final Map<Integer, RawContact> rawContactMap = new HashMap<Integer, RawContact>();
        final StringBuilder idBuilder = new StringBuilder();
        int index = 0;
        for (Integer cid : newContactCids) {
            idBuilder.append(cid).append(",");
            index++;
            if (index % 1000 == 0) {
                fetchRawContact(rawContactMap, idBuilder);
            }
        }
        // Catches the remainder. When the count is an exact multiple of 1000, the builder is
        // already empty and no extra query runs.
        if (idBuilder.length() > 0) {
            fetchRawContact(rawContactMap, idBuilder);
        }
        return rawContactMap;
    }

    /**
     * Expects a non-empty builder ending in a comma; the matching raw contacts are put into the
     * map keyed by cid.
     */
    private void fetchRawContact(final Map<Integer, RawContact> rawContactMap, final StringBuilder idBuilder) {
        // drop the trailing comma
        idBuilder.deleteCharAt(idBuilder.length() - 1);
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                rawContactMap.put(contact.cid, contact);
                return !isCancelled();
            }
        }, ContactsContract.RawContacts._ID + " in (" + idBuilder.toString() + ")", null);
        // Empties the builder so the next chunk starts fresh.
        idBuilder.delete(0, idBuilder.length());
    }

    /**
     * Uploads portraits for sids the cloud reports as changed or added. addAll appends the added
     * list onto the list returned by getPortraitCDiff.
     */
    private void backupExistContactPortraits() throws IOException, BusinessException {

        List<Long> contactSidList = portraitChecksumResponse.getPortraitCDiff();
        contactSidList.addAll(portraitChecksumResponse.getPortraitCAdd());

        // Does nothing in this class but sees the merged list before it is read, so an override
        // may reshape it.
        buildSubRequest(contactSidList);

        backupTotalCount = contactChecksumResponse.getContactCAdd().size() + contactSidList.size();
        for (int i = 0, len = contactSidList.size(); i < len; i++) {
            backupCurCount++;
            notifyStepProgress((float) backupCurCount / backupTotalCount);

            checkCancelOperation();
            String contactSid = contactSidList.get(i).toString();
            // getContactCid may give null, and contains(null) is then false, so such sids are
            // skipped.
            Integer cid = PrivateContactData.getContactCid(mContext, contactSid, getUserName(mContext));
            if (hasPhotoCidList.contains(cid)) {
                RawContact rc = contactDao.queryRawContact(cid);
                if (rc != null) {
                    addPhotoEntityToTask(contactSid, rc.contactId);
                    cloudDiffCount++;
                }
            }
        }
    }

    /**
     * Despite the parameter name, callers pass the aggregated contact id. A null stream queues
     * nothing. Otherwise the photo is copied to portrait.<id>.jpg, a stream over that file is
     * queued under the sid, and every 15th photo triggers an upload. An IOException is printed and
     * that photo is skipped.
     */
    private void addPhotoEntityToTask(String contactSid, Integer dataCid) throws BusinessException {
        InputStream is = ContactPhotoProxy.openContactPhotoInputStream(mContext, dataCid.longValue());
        if (is != null) {
            File f = new File(getPortraitCacheFile(), "portrait." + dataCid + ".jpg");
            try {
                FileOutputStream fos = new FileOutputStream(f);
                IOUtil.fromTo(is, fos, true);
                if (f.exists()) {
                    uploadTask.addEntity(contactSid, new FileInputStream(f));
                    photoCount++;
                    if (photoCount % PHOTO_PAGE_NUMBER == 0) {
                        executeUpload(false);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the cache directory on demand. executeUpload deletes it, so it is recreated for the
     * next page.
     */
    private File getPortraitCacheFile() {
        File cacheFile = new File(mContext.getCacheDir().getAbsoluteFile(), "portrait");
        if (!cacheFile.exists()) {
            cacheFile.mkdir();
        }
        return cacheFile;
    }

    /**
     * Sends the queued photos, then resets the page count and deletes every cached file and the
     * directory. Deletion happens only after execute returns.
     */
    private void executeUpload(boolean isFlush) throws BusinessException {
        uploadTask.execute(isFlush);
        photoCount = 0;
        File[] cached = getPortraitCacheFile().listFiles();
        if (cached != null) {
            for (File f : cached) {
                f.delete();
            }
        }
        getPortraitCacheFile().delete();
    }

    @Override
    protected void doPortraitRestore() throws IOException, BusinessException {
        setProgressStep(ONGOING_RESTORE_BATCH_DOWNLOAD);

        String deviceId = LSFUtil.getDeviceId(mContext);
        ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId);
        List<Long> contactSidList = portraitChecksumResponse.getPortraitSAdd();
        contactSidList.addAll(portraitChecksumResponse.getPortraitSDiff());
        buildSubRequest(contactSidList);

        if (contactSidList.size() > 0) {
            buildFieldIdMap();
            for (int i = 0, len = contactSidList.size(); i < len; i++) {
                // Progress counts every sid, including those skipped for lacking a local cid.
                notifyStepProgress((float) (i + 1) / len);

                Long sid = contactSidList.get(i);
                checkCancelOperation();
                Integer cid = PrivateContactData.getContactCid(mContext, String.valueOf(sid), getUserName(mContext));
                if (cid != null && cid.intValue() > 0) {
                    request.addPortrait(String.valueOf(sid));
                    if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
                        batchDownloadPortrait(request);
                    }
                }
            }
            if (request.getPortraitSize() > 0) {
                batchDownloadPortrait(request);
            }
        }
    }

    protected void buildSubRequest(List<Long> contactSidList) {

    }

    /**
     * Maps each raw contact's sid to the row id (data.cid) of its non-empty photo row. Rows
     * without a sid are ignored. With several photo rows per contact, the last one visited wins.
     */
    private void buildFieldIdMap() {
        String where = ContactsContract.Data.MIMETYPE + " = ? and " + Photo.PHOTO + " is not null ";
        String[] whereArg = new String[] { Photo.CONTENT_ITEM_TYPE };
        this.contactDao.traverseContactData(new RawContactDao.DataVisitor() {

            @Override
            public boolean onVisit(Data data, int cur, int total) {
                String sid = PrivateContactData.getContactSid(mContext, data.rawContactId, getUserName(mContext));
                if (sid != null) {
                    byte[] b = data.data15;
                    if (b != null && b.length > 0) {
                        sid2fieldIdMap.put(sid, data.cid);
                    }
                }
                return true;
            }
        }, where, whereArg, null);
    }

    private void batchDownloadPortrait(ContactPhotoRestoreRequest request) throws IOException, BusinessException {
        streamPortraitRestore(request);
        // Clears the request so the next page starts empty.
        request.clearPortraits();
    }

    /**
     * The downloader hands each photo to the visitor. Photos over 1048576 bytes are dropped
     * without any operation. Operations not already committed by saveSinglePhoto are committed
     * after execute.
     */
    private void streamPortraitRestore(ContactPhotoRestoreRequest request) throws IOException, BusinessException {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        downloadTask.setRequestBody(request);
        downloadTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {

            @Override
            public void onVisit(String sid, byte[] photoBytes) {
                if (photoBytes.length <= (1 * 1024 * 1024)) {
                    try {
                        saveSinglePhoto(ops, sid, photoBytes);
                    } catch (BusinessException e) {
                        e.printStackTrace();
                        // A failed save marks the whole run RESULT_ERROR but does not stop the
                        // remaining photos.
                        result = RESULT_ERROR;
                    }
                }
            }
        });
        downloadTask.execute();
        if (ops.size() > 0) {
            ContactDButil.commitOperations(mContext, ops);
            ops.clear();
        }
    }

    /**
     * Resolves the local cid from the sid. A result of 0 falls back to queryContactCId, and a null
     * or zero cid produces no operation.
     */
    private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid, byte[] photoBytes)
            throws BusinessException {
        Integer fieldId = sid2fieldIdMap.get(sid);

        Integer cid = PrivateContactData.getContactCid(mContext, sid, LSFUtil.getUserName(mContext));
        if (cid != null && cid.intValue() == 0) {
            int qcid = contactDao.queryContactCId(sid);
            if (qcid != 0) {
                cid = qcid;
            }
        }

        if (cid != null && cid != 0) {
            // add or update photo
            buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
        }

        // Commits mid-stream once the list exceeds BATCH_COMMIT_SIZE, bounding how many operations
        // pile up during one download.
        if (ops.size() > BATCH_COMMIT_SIZE) {
            ContactDButil.commitOperations(mContext, ops);
            ops.clear();
        }
    }

    /**
     * Without a known photo row, a new row is inserted. Otherwise the old row's delete is added
     * before the new row's insert, so the update is a delete plus an insert in the same batch.
     */
    private void buildSinglePhotoOperation(List<ContentProviderOperation> ops, byte[] photoBytes, Integer fieldId,
            Integer cid) {
        Data photo = new Data();
        photo.mimetype = Photo.CONTENT_ITEM_TYPE;
        photo.rawContactId = cid;
        photo.data15 = photoBytes;
        if (fieldId == null) {
            // insert
            localAddCount++;
            contactDao.newCreateDataOperation(ops, photo, cid);
        } else {
            // update
            localDiffCount++;
            ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
            contactDao.newCreateDataOperation(ops, photo, cid);
        }
    }

    @Override
    public void cancel() {
        // Also cancels both stream tasks, so a running transfer is told to stop as well as the
        // loops.
        super.cancel();
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    @Override
    public Bundle getParams() {
        // Adds the four photo counters to the base bundle under fixed keys.
        Bundle bundle = super.getParams();
        bundle.putInt("PHOTO_LOCAL_ADD", localAddCount);
        bundle.putInt("PHOTO_LOCAL_DIFF", localDiffCount);
        bundle.putInt("PHOTO_CLOUD_ADD", cloudAddCount);
        bundle.putInt("PHOTO_CLOUD_DIFF", cloudDiffCount);
        return bundle;
    }

    /**
     * Empty here, so nothing is recorded for this performer.
     */
    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost,
            String operateType, int changeNum) {
    }

}
