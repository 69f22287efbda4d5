/*
 * Backs up the device call log to a package file on the SD card. start counts the call-log rows
 * through the content resolver and, if there are any, visits every entry through the DAO in date
 * order to fill a CalllogBackupRequest, then writes meta info and that body through the shared
 * PackageFileWriter. Afterwards it records a tracking event, closes the writer, deletes the file
 * keyed by fileNameTime whenever the result is not RESULT_OK, and notifies listeners. cancel flags
 * the task and deletes the files on a separate thread. fileNameTime is set only by the
 * two-argument constructor and otherwise stays 0.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogBackupRequest;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class CalllogSDcardBackupTask extends CalllogTaskAdapter {
    
    /**
     * Projection for the count query; only the row count is read, so the chosen columns do not
     * change the result.
     */
    private static final String[] CALLLOG_FIELDS = { CallLog.Calls._ID,
            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.NEW};
    
    /**
     * Follows the adapter's 1001–1004 codes; getStatusDiscription maps it to the
     * backup-in-progress text.
     */
    public static final int STATUS_ONGOING_BACKUP_DOING = 1005;
    
    /**
     * Set to pos + 1 on each visit, so after a full pass it equals the number of entries visited;
     * reported as "countOfAdd" and to tracking.
     */
    private int calllogCount = 0;
    /**
     * Stays 0 until the first visit, where it takes the DAO's total; the same value goes into the
     * request body and the meta info.
     */
    private int localTotalNumber = 0;

    /**
     * Shared by start and cancel, which may run on different threads; files use the "CALLLOG-"
     * prefix and ".zip" extension.
     */
    private PackageFileWriter writer = new PackageFileWriter(MODE_NAME,
            DFT_EXPORT_FORMAT);
    private long fileNameTime;
    private long startTime;
    

    public CalllogSDcardBackupTask(Context context) {
        super(context);
    }
    
    public CalllogSDcardBackupTask(Context context, long time) {
        super(context);
        fileNameTime = time;
    }
    
    @Override
    public int start() {
        // Taken before counting, so the reported cost covers the whole run.
        startTime = System.currentTimeMillis();
        
        setProgressStatus(STATUS_START);    
        // A null cursor and an empty log both give 0; the writer is still closed below, and
        // because the result is not RESULT_OK the file is deleted.
        if(doQuaryLocalCalllogNumber(context) <= 0) {
            // nothing to back up
            result = RESULT_OK_NO_DATA;
        } else {
            CalllogBackupRequest requestBody = buildSDCardBackupCalllog();
            // When no entry was added nothing is written, and result keeps whatever value it had.
            if(requestBody.hasBackupData()) {
                writeToFile(requestBody);
            }
        }
        
        // Cancellation overrides any earlier result, including an exception code.
        result = (!isCancelled()) ? result : RESULT_CANCEL;
        
        // Tracking records the result before the close, so a close failure does not appear in the
        // tracked result.
        reaperRecord("PCMSDcardCalllog", "SCAB", Utility.getUserName(context), result, System.currentTimeMillis()-startTime,"1",calllogCount);
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = RESULT_EXCEPTION;
        }
        
        // Covers no-data, cancel and failure alike, so no partial file is left behind.
        if(result != RESULT_OK) {
            try {
                writer.deleteFile(fileNameTime);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Listeners hear the result only after the close, so a close failure reaches them too.
        notifyFinish();
        return result;
    }

    /**
     * Cancellation is checked once before writing. The meta info is written before the body, and
     * failures set result instead of propagating.
     */
    private void writeToFile(final CalllogBackupRequest requestBody) {
        try {
            if(isCancelled()) {
                throw new UserCancelException();
            }
            writeMetaInfo();
            writer.writeToFile(requestBody, 1, fileNameTime, localTotalNumber, true);
        } catch (IOException e) {
            e.printStackTrace();
            result = 7;
        } catch (UserCancelException e) {
            e.printStackTrace();
            result = RESULT_CANCEL;
        }
    }

    /**
     * Carries the same time and total as the body so the two stay consistent.
     */
    private void writeMetaInfo() throws IOException {
        SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
        info.backupTime = fileNameTime;
        info.dataNumber = localTotalNumber;
        info.moduleName = "Calllog";
        writer.writeMetaData(info);
    }

    private CalllogBackupRequest buildSDCardBackupCalllog() {
        // A root JSON failure only sets RESULT_EXCEPTION; the traversal still runs and the body is
        // still returned.
        final CalllogBackupRequest requestBody = new CalllogBackupRequest("-1","-1");
        try {
            requestBody.putTimeToJSONroot(fileNameTime);
            requestBody.putCatogaryToJSONroot("Calllog");
        } catch (JSONException e1) {
            e1.printStackTrace();
            result = RESULT_EXCEPTION;
        }
        
        setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
        calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {
            @Override
            public boolean onVisit(Calllog calllog, int pos, int total) {
                // Maps positions onto 0–90 with integer arithmetic, e.g. pos 99 of 100 gives 9009
                // / 100 = 90; because pos never reaches total, 91 is never emitted.
                notifyProgress(pos * 91 / total);
                requestBody.addCalllog(calllog);
                calllogCount = pos + 1;
                if(localTotalNumber == 0) {
                    localTotalNumber = total;
                    try {
                        requestBody.putLocalTotalNumber(localTotalNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = RESULT_EXCEPTION;
                    }
                }
                // Returning false stops the DAO traversal as soon as the task is cancelled.
                return !isCancelled();
            }
            
        }, CallLog.Calls.DATE);
        return requestBody;
    }
    
    /**
     * Counts rows of the call-log provider ordered by date; returns 0 for a null cursor and always
     * closes a cursor it received.
     */
    public int doQuaryLocalCalllogNumber(Context context) {
         ContentResolver cr = context.getContentResolver();   
         Uri uri = Uri.parse("content://call_log/calls"); 
         Cursor cursor = cr.query(uri, CALLLOG_FIELDS, null, null, CallLog.Calls.DATE);
         int res = 0;
         if (cursor != null) {
             try {
                 res = cursor.getCount();
             } finally {
                 DBUtil.close(cursor);
             }
         }
         return res;
    }
    
    /**
     * The start and backup statuses share one string; any other status gives an empty string.
     */
    @Override
    public String getStatusDiscription(int status) {
        String discription = "";
        Resources res = context.getResources();
        switch(status) {
        case STATUS_START:
        case STATUS_ONGOING_BACKUP_DOING:
            discription = res.getString(R.string.progress_sms_backup_doing);
            break;
        }
        return discription;
    }
    
    /**
     * Only the start and end statuses emit progress (0 and 100) and the fraction is ignored;
     * during the backup, progress comes from onVisit.
     */
    @Override
    protected void notifySubProgress(float subProgress) {
        switch(progressStatus) {
        case STATUS_START:
            notifyProgress(0);
            break;
        case STATUS_END:
            notifyProgress(100);
            break;
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle pam) {
        pam.putInt("countOfAdd", calllogCount);
        pam.putLong("costTime", System.currentTimeMillis() - startTime);
    }
    
    /**
     * Deletion runs on a new thread so the caller is not blocked; it removes the default-named
     * file and also the one named with the "contact-" argument.
     */
    @Override
    public void cancel() {
        super.cancel();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    writer.deleteFile(fileNameTime);
                    writer.deleteFile(fileNameTime, "contact-");
                    LogUtil.d("sd calllog task cancled.");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            
        }).start();
    }
}
