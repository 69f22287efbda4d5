/*
 * Restores contacts from a package file into the local contacts database. startTask takes the file
 * name from the constructor or the resolver and opens a PackageFileReader. Each entry read is
 * parsed into a ContactExportResult: groups missing by title are created, then each contact whose
 * checksum matches no existing one either replaces the fields of a matching local contact or is
 * created anew. Database operations collect in lists and are committed in batches. groupName2Id is
 * shared state, reloaded before each pass and after any group created on demand. Timing and counts
 * are recorded in finally whatever the outcome.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol.ContactExportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactSDCardRestoreTask extends ContactSDCardTask {

    private PackageFileReader reader;
    /**
     * A batch is committed once a list holds more than 50 operations, i.e. at 51 or more, since
     * one contact can add several; the remainder is committed after the traversal.
     */
    private static final int DFT_DB_COMMIT_SIZE = 50;
    public static final String CONTACT_RESTORE_FILE_FULL_PATH = "contactRestoreFileFullPath";
    private static final int COUNT_PROGRESS = 100;
    private String fileName = null;
    /**
     * Maps group title to local cid; loadGroupMap only adds or overwrites entries, so with
     * duplicate titles the last one visited wins.
     */
    Map<String, Integer> groupName2Id = new HashMap<String, Integer>();
    /**
     * Counts contacts across all entries of the file and is never reset between entries.
     */
    int currentProgress = 0;

    public ContactSDCardRestoreTask(Context context, String fileName) {
        super(context, TaskID.RestoreTaskID.CONTACT);
        this.fileName = fileName;
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        this.startTime = System.currentTimeMillis();
        try {
            beforeTask();
            validateRestoreFile();
            if (TextUtils.isEmpty(fileName)) {
                // With no name from either the constructor or the resolver, the task ends here;
                // finally still records the run.
                result = 505;
                return;
            }
            reader = new PackageFileReader(this.fileName);
            // Checksums of the existing contacts are built only when the file exists, before any
            // import compares against them.
            if (!reader.existsFile()) {
               result = RESULT_ERROR_FILE_NOT_FOUND;
            } else {
            	buildContactChecksum(mContext);
            	importContactFromFile();
            	result = isCancelled() ? RESULT_CANCEL : result;
			}
        } finally {
            endTime = System.currentTimeMillis();
            this.cost = System.currentTimeMillis() - startTime;
            reaperRecord("LCPContact",
                    "SDCARD_CONTACT_RESTORE", LSFUtil.getUserName(mContext),
                    result, cost, "1", opAddCount + opDeleteCount + opUpdateCount);
        }

    }

    private void validateRestoreFile() {
        // A name passed to the constructor takes precedence; the resolver is asked only when it is
        // empty.
        if (TextUtils.isEmpty(fileName)) {
            if (problemResolver != null) {
                fileName = (String) problemResolver
                        .resolve(CONTACT_RESTORE_FILE_FULL_PATH, null);
            }
        }
    }

    private void importContactFromFile() throws BusinessException, IOException {
        reader.read(new PackageFileReader.ReaderCallback() {

            @Override
            public void onReadEntry(String entryContent) throws UserCancelException {
                if (isCancelled()) {
                    // Throwing stops the reader from delivering further entries.
                    throw new UserCancelException();
                }
                importContactFromJson(entryContent);
            }
        });
    }

    private void importContactFromJson(String jsonContent) {
        // This local shadows the task's result field, which is not touched here.
        ContactExportResult result = new ContactExportResult(jsonContent);
        // Groups are imported first so that group titles on the contacts can be resolved to ids.
        importGroups(result);
        importContacts(result);
    }

    private void loadGroupMap() {
        groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group g, int cur, int total) {
                groupName2Id.put(g.title, g.cid);
                return !isCancelled();
            }
        });

        // After the map is refreshed, a clear-deleted-groups operation is committed on its own.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(groupDao.newClearDeletedGroups());
        digestDBBatchOperation(ops);

    }

    private void importGroups(final ContactExportResult result) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        loadGroupMap();
        result.traverseGroups(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                // Creations are only queued here; their ids appear in groupName2Id after the
                // commit and the reload in importContacts.
                importOneGroup(b, ops);
                if (ops.size() > DFT_DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }

        });
        if (ops.size() > 0) {
            digestDBBatchOperation(ops);
        }
    }

    protected void importOneGroup(Bundle b, List<ContentProviderOperation> ops) {
        // The "n" key holds the group title; a title already known locally queues nothing.
        String title = b.getString("n");
        Integer cid = groupName2Id.get(title);
        if (cid == null) {
            Group g = new Group();
            g.title = title;
            ops.add(groupDao.newCreateOpertion(g));
        }
    }

    private void importContacts(final ContactExportResult result) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Reloaded so that groups created by importGroups are resolvable by title.
        loadGroupMap();
        result.traverseContacts(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                importOneContact(b, ops);
                if (ops.size() > DFT_DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }

        });
        if (ops.size() > 0) {
            digestDBBatchOperation(ops);
        }
    }

    private void importOneContact(Bundle b, List<ContentProviderOperation> ops) {
        Contact c = (Contact) b.get("ct");
        int total = b.getInt("local_number");
        currentProgress++;
        // Example: the 30th contact of a total of 120 gives 30 * 100 / 120 = 25.
        notifyMainProgress(currentProgress * COUNT_PROGRESS / total);
        filterGroupFields(c);
        CheckSumVO protoChecksumVo = computeImportChecksum(c);
        // The contact is skipped when its checksum equals any existing local one; the comparison
        // relies on CheckSumVO's equals.
        if (!this.allChecksumVOMap.containsValue(protoChecksumVo)) {
            buildContactRestoreOperations(ops, c);
        }
    }

    /**
     * Computed on a fresh RawContact carrying only starred and with no photos, so sid and cid stay
     * at the RawContact defaults.
     */
    private CheckSumVO computeImportChecksum(Contact c) {
        RawContact rawContact = new RawContact();
        rawContact.starred = c.starred;
        String[] checksum = checksumBuilder.computeChecksum(rawContact, c.fields);
        return buildCheckSumVO(rawContact, checksum, Collections.<Field>emptyList());
    }

    private CheckSumVO buildCheckSumVO(RawContact rawcontact, String[] checksum, List<Field> photos) {
        CheckSumVO checksumObj = new CheckSumVO();
        checksumObj.alger = checksum[0];
        checksumObj.crc = checksum[1];
        checksumObj.sid = rawcontact.sourceid;
        checksumObj.cid = rawcontact.cid;
        checksumObj.photos = photos.size();
        return checksumObj;
    }

    /**
     * Replaces each GROUP field's title with the local group id. A missing group is created at
     * once, not batched, after which the map is reloaded and the lookup retried; the field is
     * dropped if it still has no id. Removal waits until the loop ends so the list is not changed
     * while being iterated.
     */
    protected void filterGroupFields(Contact c) {
        List<Field> fields = c.fields;
        List<Field> removedFileds = new ArrayList<Field>();
        for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
            Field f = iterator.next();
            if ("GROUP".equalsIgnoreCase(f.mimetype)) {
                String title = (String) f.value;
                f.value = groupName2Id.get(title);
                if (f.value == null || TextUtils.isEmpty(f.value.toString())) {
                    Group g = new Group();
                    g.title = title;
                    groupDao.createGroup(g);
                    loadGroupMap();
                    f.value = groupName2Id.get(title);
                    if (f.value == null || TextUtils.isEmpty(f.value.toString())) {
                        removedFileds.add(f);
                    }
                }
            }
        }
        for (Field rf : removedFileds) {
            fields.remove(rf);
        }
    }

    private void buildContactRestoreOperations(List<ContentProviderOperation> ops, Contact c) {
        // The core checksum of a copy of the fields identifies a local contact; a positive id
        // means update, and anything else means add.
        Integer clientId = checksumBuilder.getCidByCoreChecksumKey(checksumBuilder
                .computeCoreChecksum(new ArrayList<Field>(c.fields)));
        if (clientId != null && clientId > 0) {
            opUpdateCount++;
            restoreDiffContact(ops, c, clientId);
        } else {
            opAddCount++;
            restoreAddContact(ops, c);
        }
    }

    private void restoreAddContact(List<ContentProviderOperation> ops, Contact c) {
        // A contact without fields gets a PHONE field holding a single space before its create
        // operations are built.
        if (c.fields.size() == 0) {
            Field f = Field.newInstance("PHONE");
            f.value = " ";
            c.fields.add(f);
        }
        contactDao.buildCreateContactOpertions(ops, c);

    }

    /**
     * All existing fields of the matched contact are deleted and recreated from the file, then
     * only its starred column is updated.
     */
    private void restoreDiffContact(List<ContentProviderOperation> ops, Contact c, Integer cid) {
        c.cid = cid;
        contactDao.buildDeleteAllFieldsOpertions(ops, c);
        contactDao.buildCreateFieldsOpertions(ops, c);

        RawContact rawcontact = new RawContact();
        rawcontact.cid = c.cid;
        rawcontact.starred = c.starred;
        ops.add(contactDao.newUpdateOpertion(rawcontact, "starred"));
    }

    @Override
    protected void beforeTask() throws IOException {
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver.resolve(
                    ContactSDCardRestoreTask.CONTACT_RESTORE_FILE_FULL_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }
}
