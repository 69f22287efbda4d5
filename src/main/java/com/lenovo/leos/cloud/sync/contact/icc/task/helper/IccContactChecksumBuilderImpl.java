/*
 * Builds per-contact checksums by passing every local data row through a visitor, ordered by raw
 * contact id. The visitor keeps only name and phone rows and buffers them until the contact id
 * changes. IccChecksumUtil then turns each buffered group into a CheckSumVO, which is stored in an
 * instance map with the contact id as value. Cancellation is checked after traversal and before
 * the last group is flushed, so a cancelled run throws instead of returning.
 */
package com.lenovo.leos.cloud.sync.contact.icc.task.helper;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.contact.icc.util.IccChecksumUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IccContactChecksumBuilderImpl implements IccContactChecksumBuilder {
    /**
     * Collects the results of every flushed contact; buildIccChecksum returns this same map
     * object, and nothing here clears it between calls.
     */
    private Map<CheckSumVO, Integer> revertAllChecksumVOMapV3 = new HashMap<>();
    private RawContactDao dao;
    /**
     * Parent task, polled for cancellation after each accepted row and once more after traversal.
     */
    private Task superTask;

    public IccContactChecksumBuilderImpl(Context context, Task task) {
        dao = BizFactory.newRawContactDao(context);
        superTask = task;
    }

    @Override
    public Map<CheckSumVO, Integer> buildIccChecksum(final StepProgressListener stepProgressListener) throws UserCancelException {
        final List<Field> fields = new ArrayList<Field>();
        final List<Field> photos = new ArrayList<Field>();
        RawContactDao.DataVisitor visitor = new RawContactDao.DataVisitor() {
            public boolean onVisit(Data data, int index, int total) {
                Field field = Field.newInstance(data);
                boolean continueVisit = true;
                // Rows that fail Field conversion or are neither name nor phone are logged and
                // skipped without a progress report, and traversal goes on because continueVisit
                // stays true.
                if (field == null || !"PHONE".equals(field.mimetype) && !"NAME".equals(field.mimetype)) {
                    Log.d("TaskContactAdapter", "Unknown client field:" + data);
                } else {
                    Field last = fields.size() == 0 ? null : fields.get(fields.size() - 1);
                    if ("NAME".equals(field.mimetype)) {
                        // Name rows get flag "-1" and phone rows get "MOBILE"; the flag is set
                        // before buffering, so it is part of what the checksum step receives.
                        field.flag = "-1";
                    } else {
                        field.flag = "MOBILE";
                    }
                    // Data is traversed ordered by raw contact; a new cid closes the previous contact
                    if (last == null || field.cid == last.cid) {
                        if ("IMAGE".equals(field.mimetype)) {
                            photos.add(field);
                        }
                        fields.add(field);
                    } else {
                        // Flush before clearing, because the helper reads this list and sorts it
                        // in place during the call.
                        buildOneContactChecksumRequest(fields);
                        fields.clear();
                        fields.add(field);
                        photos.clear();
                        if ("IMAGE".equals(field.mimetype)) {
                            photos.add(field);
                        }
                    }
                    stepProgressListener.onStepProgress(index, total, null);
                    // Returning false stops traversal early; the check after
                    // traverseAllContactData then turns that into an exception.
                    continueVisit = !superTask.isCancelled();
                }
                return continueVisit;
            }
        };
        dao.traverseAllContactData(visitor, "raw_contact_id");
        if (superTask.isCancelled()) {
            throw new UserCancelException();
        }
        // The final contact is never followed by a new cid, so it is flushed here; an empty buffer
        // means no name or phone rows were accepted.
        if (fields.size() > 0) {
            buildOneContactChecksumRequest(fields);
        }
        return revertAllChecksumVOMapV3;
    }

    private void buildOneContactChecksumRequest(List<Field> fields) {

        CheckSumVO protoChecksumVo = IccChecksumUtil.buildIccChecksumVo(fields);
        // Null means no row produced non-blank core text, so that contact adds no entry.
        if (protoChecksumVo != null) {
            revertAllChecksumVOMapV3.put(protoChecksumVo, protoChecksumVo.cid);
        }
    }
}
