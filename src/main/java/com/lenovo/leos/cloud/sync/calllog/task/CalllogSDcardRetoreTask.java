/*
 * Restores call-log entries from an SD-card package file into the device call log. start first
 * maps the uid of every existing entry to its id, then has the PackageFileReader pass each package
 * entry's text to doRestoreCalllog(String), which parses it into a CalllogRestoreResponse and
 * inserts each call whose uid is not yet in the map. Because inserted uids are added to the shared
 * map, duplicates are skipped both against the device and within the package. Exceptions map to
 * result codes, a tracking event is recorded in finally, and listeners are notified last.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CallLog.Calls;

import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogRestoreResponse;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class CalllogSDcardRetoreTask extends CalllogTaskAdapter {

    /**
     * Codes beyond the adapter's 1001–1004; getStatusDiscription and notifySubProgress map them to
     * text and fixed progress.
     */
    public static final int STATUS_ONGOING_RESTORE_DOING = 1005;
    public static final int STATUS_ONGOING_GZIP = 1006;
    
    
    private long startTime;
    /**
     * Counts only inserted entries, not ones skipped as already present.
     */
    private int calllogRestoreCount = 0;
    
    /**
     * Taken from each parsed entry and used as the divisor in the progress formula, so it is
     * checked for 0 before save runs.
     */
    private int local_number_total = 0;
    
    private PackageFileReader reader;
    
    public CalllogSDcardRetoreTask(Context context) {
        super(context);
    }
    
    public CalllogSDcardRetoreTask(Context context, String filePath) {
        super(context);
        reader = new PackageFileReader(filePath);
    }
    
    @Override
    public int start() {
        setProgressStatus(STATUS_START);
        startTime = System.currentTimeMillis();
        // The existing-entry map must be built before restoring, otherwise every package entry
        // would be inserted as new.
        try {
            setProgressStatus(STATUS_ONGOING_RESTORE_DOING);
            traverseExistCalllog();
            doRestoreCalllog();
            
            result = (!isCancelled()) ? result : RESULT_CANCEL;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = 100;
        } catch (JSONException e) {
            e.printStackTrace();
            result = RESULT_EXCEPTION;
        } catch (IOException e) {
            e.printStackTrace();
            result = RESULT_EXCEPTION;
        } catch (Exception e) {
            e.printStackTrace();
            result = RESULT_EXCEPTION;
        } finally {
            // Runs in finally, so a tracking event with operate type "2" is sent even after an
            // exception.
            reaperRecord("PCMSDcardCalllog", "SCAR", Utility.getUserName(context), result, System.currentTimeMillis()-startTime,"2",calllogRestoreCount);
        }
        notifyFinish();
        return result;
    }
    
    /**
     * Fills calllogUid2Id from scratch with uid to id string, stopping early if cancelled.
     */
    private void traverseExistCalllog() {
        calllogUid2Id = new HashMap<String, String>();
        calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {
            @Override
            public boolean onVisit(Calllog calllog, int pos, int total) {
                calllogUid2Id.put(calllog.uid(), "" + calllog._id);
                return !isCancelled();
            }
        }, Calls.DATE);
    }

    /**
     * A local total of 0 is reported as FileNotFoundException, which the reader callback declares,
     * so start classes it with a missing file.
     */
    private void doRestoreCalllog(String responseall) throws JSONException, FileNotFoundException {
        CalllogRestoreResponse calllogResponse = new CalllogRestoreResponse(responseall);
        local_number_total = calllogResponse.getLocalNumber();
        if(local_number_total == 0){
            throw new FileNotFoundException();
        }else{
            save(calllogResponse);
        }       
    }
    
    private void save(CalllogRestoreResponse calllogResponse){
        List<Calllog> calllogAllLocal = calllogResponse.getAllCalllog();
        int count = 0;
        for(Calllog calllog : calllogAllLocal) {
            // a failing entry is reported and skipped, the rest are still restored
            try {
                // Stops the rest of this list; each later list checks cancellation again.
                if(isCancelled()){
                    break;
                }
                // Types outside 1–3 (incoming, outgoing, missed) become incoming, e.g. a type of 5
                // is stored as Calls.INCOMING_TYPE.
                if(calllog.type > 3 || calllog.type < 1){
                    calllog.type = Calls.INCOMING_TYPE;
                }
                // Inserts only an unseen uid and records its new id, so a repeat later in the
                // package counts toward progress but is not inserted again.
                if(calllogUid2Id.get(calllog.uid()) == null) {
                    String id = calllogDao.createCalllog(context, calllog);
                    calllogUid2Id.put(calllog.uid(), id);
                    calllogRestoreCount++;
                    count++;
                } else {
                    count++;
                }
                // Maps onto 10–100, counting skipped entries too, e.g. 50 of 200 gives 10 + 4500 /
                // 200 = 10 + 22 = 32.
                notifyProgress(10 + count * 90 / local_number_total);                
            } catch (Exception e) {
                e.printStackTrace();
                Utility.errorFeedBack(context, e, "calllog");
                // Nothing resets this, so one failing entry leaves RESULT_EXCEPTION even when the
                // rest succeed.
                result = RESULT_EXCEPTION;
            }
        }
    }

    /**
     * Drives the read: each entry text the reader produces is handed to the String overload.
     */
    private void doRestoreCalllog() throws IllegalArgumentException, IOException, JSONException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException {
        reader.read(new PackageFileReader.ReaderCallback() {

            @Override
            public void onReadEntry(String entryDataContent) throws FileNotFoundException, JSONException {
                doRestoreCalllog(entryDataContent);
            }
            
        });
    }

    @Override
    public String getStatusDiscription(int status) {
        String discription = "";
        Resources res = context.getResources();
        switch(status) {
        case STATUS_START:
        case STATUS_ONGOING_GZIP:
            discription = res.getString(R.string.progress_sms_backup_gzip2);
            break;
        case STATUS_ONGOING_RESTORE_DOING:
            discription = res.getString(R.string.progress_sms_restore_doing);
            break;
        }
        return discription;
    }
    
    /**
     * Fixed progress per status (0, 3, 10, 100); during the restore, save then raises it from 10.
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
        case STATUS_ONGOING_GZIP:
            notifyProgress(3);
            break;
        case STATUS_ONGOING_RESTORE_DOING:
            notifyProgress(10);
            break;
        }
    }

    /**
     * Added to the finish bundle: the inserted count and the elapsed time since start.
     */
    @Override
    protected void addOtherFinishParam(Bundle pam) {
        pam.putInt("countOfAdd", calllogRestoreCount);
        pam.putLong("costTime", System.currentTimeMillis() - startTime);
    }
}
