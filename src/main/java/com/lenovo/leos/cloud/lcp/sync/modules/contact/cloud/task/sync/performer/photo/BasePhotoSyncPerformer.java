/*
 * Abstract base for contact-portrait sync tasks. startTask runs the backup half and then the
 * restore half, and subclasses supply both halves. Progress is split by the current progress step:
 * upload fills 0–50 and download fills 50–100. It goes to the step listener when one was given,
 * and otherwise to CloudTask's own reporting. Subclasses share the DAO, the two checksum
 * responses, the sid-to-field map and the four add/diff counters, and getParams publishes those
 * counters in the result bundle under the PHOTO_* keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PortraitInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePhotoSyncPerformer extends CloudTask{

	public static final String PHOTO_LOCAL_ADD="PHOTO_LOCAL_ADD";
    public static final String PHOTO_LOCAL_DIFF="PHOTO_LOCAL_DIFF";
    public static final String PHOTO_CLOUD_ADD="PHOTO_CLOUD_ADD";
    public static final String PHOTO_CLOUD_DIFF="PHOTO_CLOUD_DIFF";

    /**
     * Progress step ids. setProgressStep only moves forward, so the backup step (2) has to be
     * entered before the restore step (3).
     */
    public static final int ONGOING_BACKUP_UPLOAD_PHOTO = 2;
    public static final int ONGOING_RESTORE_BATCH_DOWNLOAD = 3;

	protected static final String PORTRAIT_BUCKET_NAME = "portrait";
	/**
	 * Threshold for committing pending provider operations; the NFS performer commits once the
	 * list grows past it, that is at 51 operations.
	 */
	protected static final int BATCH_COMMIT_SIZE = 50;
	protected int localAddCount;
    protected int localDiffCount;
    protected int cloudAddCount;
    protected int cloudDiffCount;
    protected RawContactDao contactDao;
    protected List<PortraitInfo> portraitInfoList = new ArrayList<PortraitInfo> ();
    /**
     * Maps a contact sid to the data row id of its existing local photo, so a restore can tell a
     * replacement from a new photo.
     */
    protected Map<String,Integer> sid2fieldIdMap = new HashMap<String,Integer>();
    protected StepProgressListener stepProgressListener;
    protected SyncChecksumResponse contactChecksumResponse;
    protected SyncChecksumResponse portraitChecksumResponse;

    public BasePhotoSyncPerformer(Context mContext,
                              StepProgressListener stepListener,
                              SyncChecksumResponse contactChecksumResponse,
                              SyncChecksumResponse portraitChecksumResponse) {
        super(mContext);
        contactDao = BizFactory.newRawContactDao(mContext);
        this.stepProgressListener = stepListener;
        this.contactChecksumResponse = contactChecksumResponse;
        this.portraitChecksumResponse = portraitChecksumResponse;
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        // Backup runs first, so it owns the lower half of the progress range and restore owns the
        // upper half.
        doPortraitBackup();
        doPortraitRestore();
    }

    protected abstract void doPortraitBackup() throws BusinessException, IOException;

    protected abstract void doPortraitRestore() throws IOException,BusinessException;

    /**
     * progress is the 0–1 fraction done within the current step. For example, 0.4 during restore
     * gives 0.4*50+50 = 70, and the final step Integer.MAX_VALUE always reports 100.
     */
    public void notifyStepProgress(float progress){
        switch (getProgressStep()) {
            case PROGRESS_STATUS_START:
                notifyProgress(0);
                break;
            case ONGOING_BACKUP_UPLOAD_PHOTO:
                //50+50
                notifyProgress((int) (progress * 50));
                break;
            case ONGOING_RESTORE_BATCH_DOWNLOAD:
                //50+50
                notifyProgress((int) (progress * 50) + 50);
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100);
                break;
            default:
                break;
        }
    }

    @Override
    protected void notifyProgress(float current){
        // Without a step listener the value goes through CloudTask's normal reporting; with one,
        // it is sent truncated to an int out of 100.
        if(stepProgressListener == null){
            super.notifyProgress(current);
        } else {
            stepProgressListener.onStepProgress((int)current, 100, null);
        }
    }

    @Override
    protected void setProgressStep(int progressStep) {
        // Before switching, the step being left is reported as complete. Moving from backup (2) to
        // restore (3) first reports 50 under step 2, and a move to Integer.MAX_VALUE reports 100
        // again under the new step.
        if(progressStep > curProgressStep){
            notifyStepProgress(1);
            curProgressStep = progressStep;
            if (this.curProgressStep == Integer.MAX_VALUE)
                notifyStepProgress(1);
        }
    }

    @Override
    public Bundle getParams() {
    	// Adds the counters to whatever the parent bundle already holds.
    	Bundle bundle = super.getParams();
    	bundle.putInt(PHOTO_LOCAL_ADD, localAddCount);
    	bundle.putInt(PHOTO_LOCAL_DIFF, localDiffCount);
    	bundle.putInt(PHOTO_CLOUD_ADD, cloudAddCount);
    	bundle.putInt(PHOTO_CLOUD_DIFF, cloudDiffCount);
    	return bundle;
    }
}
