/*
 * Backs up the visible local contacts and their groups into a package file on the SD card.
 * startTask checks for leftover temp files and counts contacts, stopping with a no-data result
 * when there are none. It then resolves the output path and timestamp, walks the groups into a
 * ContactExportResult and a cid-to-group map, and walks the contacts, which use that map to attach
 * group membership. Contacts are flushed in chunks through the shared PackageFileWriter, with a
 * meta-info entry written before the first chunk. startTask closes the writer, and notifyFinish
 * then promotes or deletes the temporary output depending on result.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol.ContactExportResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactSDCardBackupTask extends ContactSDCardTask {
    
    /**
     * Keyed by group cid and filled during the group pass; the contact pass reads it to turn GROUP
     * data into Group references, so groups must be built before contacts, as startTask does.
     */
    private SparseArray<Group> groupMap = new SparseArray<Group>();
    /**
     * One writer serves every chunk write; it is closed at the end of startTask, and notifyFinish
     * either converts its temporary output or deletes it.
     */
    private PackageFileWriter writer = new PackageFileWriter("contact-", ".zip.tmp");
    public static final String CONTACT_BACKUP_FILE_FULL_PATH = "contactBackupFileFullPath";
    public static final String CONTACT_BACKUP_FILE_TIME = "CONTACT_BACKUP_FILE_TIME";
    /**
     * Every 50th exported contact forces a chunk flush, alongside the photo threshold and the
     * final contact.
     */
    private static final int CONTACT_PAGE_NUMBER = 50;
    private String fileFullPath;
    /**
     * Starts as the constructor time and may be replaced from the resolver; it is written into the
     * meta info and each chunk's JSON root, and is also used to find the temp file for deletion.
     */
    private long fileNameTime;

    
    public ContactSDCardBackupTask(Context context, TaskID taskID, long time) {
        super(context, taskID);
        this.fileNameTime = time;
    }

    public ContactSDCardBackupTask(Context context) {
        this(context, TaskID.BackupTaskID.CONTACT, System.currentTimeMillis());
    }
    
    @Override
    protected void startTask() throws BusinessException, IOException {
        this.startTime = System.currentTimeMillis();
        try {
            beforeTask();
            int number = contactDao.queryLocalContactNumber();
            if (number == 0) {
                result = RESULT_TASK_OK_NO_DATA;
                return;
            } else {
                resovleBackupFilePath();
            }
            ContactExportResult export = new ContactExportResult();

            buildContactChecksum(mContext);
            // The visitors throw CancellationException themselves; these checks turn a
            // cancellation noticed between stages into RESULT_CANCEL and otherwise keep whatever
            // result a stage set.
            result = isCancelled() ? RESULT_CANCEL : result;
            buildGroupsExportInfo(export);
            result = isCancelled() ? RESULT_CANCEL : result;
            buildContactsExportInfo(export);
            result = isCancelled() ? RESULT_CANCEL : result;
        } finally {
            writer.close();
        }
    }
    
    @Override
    protected void notifyFinish() {
        this.endTime = System.currentTimeMillis();
        // Any result other than RESULT_OK discards the partial backup; only a fully successful run
        // turns the temporary file into the real one.
        if (result != RESULT_OK) {
            deleteBackupFile();
        } else {
            writer.convert2RealFile();
        }
        this.cost = System.currentTimeMillis() - startTime;
        // A backup only increments opAddCount, so the reported count is the number of contacts
        // exported.
        reaperRecord("LCPContact", 
                "SDCARD_CONTACT_BACKUP",
                LSFUtil.getUserName(mContext),
                result,
                cost,
                "0",
                opAddCount + opDeleteCount + opUpdateCount);
        super.notifyFinish();
    }
    
    /**
     * With a resolver, the path may come back null, and the time falls back to the current millis
     * when it is null, empty or not all digits. For example, "abc" gives the current time and
     * "1700" gives 1700. Without a resolver, the path stays null and the constructor time is kept.
     */
    private void resovleBackupFilePath() {
        if (problemResolver != null) {
            fileFullPath = (String) problemResolver.resolve(CONTACT_BACKUP_FILE_FULL_PATH, null);
            Object timeresult = problemResolver.resolve(CONTACT_BACKUP_FILE_TIME, null);
            String timestr;
            if (timeresult == null) {
                timestr = String.valueOf(System.currentTimeMillis());
            } else {
                timestr = timeresult.toString();
            }
            if (TextUtils.isEmpty(timestr)) {
                timestr = String.valueOf(System.currentTimeMillis());
            }
            fileNameTime = TextUtils.isDigitsOnly(timestr) ? Long.valueOf(timestr) : System.currentTimeMillis();
        }
        
    }

    /**
     * Without an explicit path, the writer locates the file from the timestamp; with a path, path
     * + ".tmp" is deleted directly.
     */
    private void deleteBackupFile() {
        try {
            if (TextUtils.isEmpty(fileFullPath)) { 
                writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
            } else {
                File tmpFile = new File(fileFullPath + ".tmp");
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each visible group goes into both the export and groupMap; a cancel during a visit throws,
     * and a cancel noticed afterwards stops the traversal by returning false.
     */
    private void buildGroupsExportInfo(final ContactExportResult export) {
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            public boolean onVisit(Group group, int cur, int total) {
                if (isCancelled()) {
                    throw new java.util.concurrent.CancellationException();
                }
                export.addGroup(group);
                groupMap.put(group.cid, group);
                return !isCancelled();
            }
        });
    }

    /**
     * Replaces the field's value with the Base64 text of the full photo stream of the contact
     * owning raw contact f.cid. If there is no stream or any step fails, the value is left
     * unchanged; the stream is closed in every case.
     */
    protected Field buildHDPhotoField(Field f) {
        InputStream photoInputStream = null;
        try {
            RawContact rc = contactDao.queryRawContact(f.cid);
            photoInputStream = ContactPhotoProxy.openContactPhotoInputStream(mContext, rc.contactId);
            if (photoInputStream != null) {
                f.value = Base64.encodeToString(IOUtil.readBytes(photoInputStream),
                        Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (photoInputStream != null) {
                try {
                    photoInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return f;
    }
    
    private void buildContactsExportInfo(final ContactExportResult export) {
        // Counted again here so the meta info and the per-chunk total use the count at the moment
        // the contact pass starts.
        final int totalContact = contactDao.queryLocalContactNumber();
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

            // photoCount is reset after each flush, so it counts the photos in the current chunk;
            // fileIndex numbers the chunks written; writeMeta makes the meta entry get written
            // once.
            private int photoCount = 0;
            private int fileIndex = 0;
            private boolean writeMeta = false;

            public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
                if (isCancelled()) {
                    throw new java.util.concurrent.CancellationException();
                }
                List<Field> fields = new ArrayList<Field>();
                List<Group> groups = new ArrayList<Group>();
                for (Data d : datas) {
                    Field f = Field.newInstance(d);
                    if (f != null) {
                        // GROUP data is not exported as a field but as a Group reference; ids that
                        // are not numeric or not in groupMap are dropped.
                        if ("GROUP".equals(f.mimetype)) {

                            int cid = 0;
                            try {
                                cid = Integer.parseInt((String) f.value);
                            } catch (Exception excet) {
                                // a non-numeric group id leaves cid at 0
                            }
                            Group g = groupMap.get(cid);
                            if (g != null) {
                                groups.add(g);
                            }
                        } else if ("IMAGE".equals(f.mimetype)) {
                            photoCount++;
                            f = buildHDPhotoField(f);
                            fields.add(f);
                        } else {
                            fields.add(f);
                        }
                    }
                }
                // The meta entry is written lazily on the first visited contact; if that fails,
                // the task is marked disk full and the traversal stops.
                if (!writeMeta) {
                    try {
                        writeMetaInfo(totalContact);
                        writeMeta = true;
                    } catch (IOException e) {
                        LogUtil.e(e);
                        result = RESULT_ERROR_DISK_FULL;
                        return false;
                    }
                }

                opAddCount++;
                export.addContact(contact.starred == 1, fields, groups);
                // Integer percentage with cur zero-based, e.g. cur 24 of 50 gives 48.
                notifyMainProgress(cur * 100 / total);
                // The photoCount != 0 guard is needed because after a reset 0 % N is 0, which
                // would otherwise flush on every photo-less contact. Example: 120 contacts with
                // few photos flush after the 50th, 100th and 120th (cur + 1 == total). A false
                // return from writeToSdcard ends the traversal.
                boolean shouldWriteToFile = photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0 ? true : false;
                shouldWriteToFile = shouldWriteToFile || (opAddCount != 0 && opAddCount % CONTACT_PAGE_NUMBER == 0);
                shouldWriteToFile = shouldWriteToFile || (cur + 1 == total);
                return shouldWriteToFile ? writeToSdcard(export, cur + 1 == total, totalContact)
                        : !isCancelled();
            }

            private void writeMetaInfo(int total) throws IOException {
                SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
                info.backupTime = fileNameTime;
                info.fileFullPath = fileFullPath;
                info.dataNumber = total;
                info.moduleName = "contact";
                writer.writeMetaData(mContext, info);

            }

            // Stamps the total, time and category on the JSON root and writes the chunk under the
            // next index, with isFinal marking the last one. It then clears the export so the next
            // chunk holds only new contacts. An IOException maps to disk full and anything else to
            // a general error; both return false to stop the traversal.
            private boolean writeToSdcard(ContactExportResult export, boolean isFinal, int total) {
                try {
                    export.setTotal(total);
                    export.putTimeToJSONroot(fileNameTime);
                    export.putCatogaryToJSONroot("contact");
                    writer.writeToFile(mContext, export, fileIndex++, fileNameTime, total, isFinal,
                            fileFullPath);
                    export.clearData();
                    this.photoCount = 0;
                    return true;
                } catch (IOException e) {
                    LogUtil.e(e);
                    result = RESULT_ERROR_DISK_FULL;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = RESULT_ERROR;
                }
                return false;
            }

        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // The temp file is deleted on a new thread, so cancel returns without waiting; it uses
        // fileNameTime and fileFullPath as they stand at that moment.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext, fileNameTime, fileFullPath
                            + ".tmp");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void beforeTask() throws IOException {
        if (problemResolver != null) {
            Object resolverProblem = problemResolver.resolve(CONTACT_BACKUP_FILE_FULL_PATH, null);
            // A resolver with no path passes an empty string, whereas having no resolver at all
            // passes null.
            String backupRootPath = resolverProblem == null ? "" : (String) resolverProblem;
            SDCardBackupUtil.detectTmpFile(mContext, backupRootPath);
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

}
