/*
 * Restores call-log entries from an SD-card package file. It first visits existing rows to fill
 * uid2id with their uid keys. It then reads the package through a PackageFileReader, parsing each
 * text entry as a CalllogRestoreResponse and inserting only entries whose uid is not already
 * known. The reader comes from the constructor path or, failing that, from problemResolver.
 * Traversal runs under the START step, so it reports 0. Insertion runs under DB and reports
 * 20–100. The finally block always records tracking.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class CalllogSDcardRetoreTask extends CalllogSDCardTask {

    private static final String    TAG                       = "CalllogSDcardRetoreTask";

    /**
     * Counts inserted entries only, and is reported as countOfAdd.
     */
    private int                    calllogRestoreCount       = 0;
    private PackageFileReader      reader;

    /**
     * The "local_number" of the current package entry, used as the divisor for progress.
     */
    private int                    localNumberTotal          = 0;

    /**
     * Key asked of problemResolver for the package path, both for reading and for temp-file
     * detection.
     */
    final public static String PROBLEM_NAME_GET_PACKAGE_PATH = "GET_PACKAGE_PATH";

    public CalllogSDcardRetoreTask(Context context) {
        super(TaskID.RestoreTaskID.CALLLOG, context);
    }

    /**
     * A null or empty path leaves reader null, so getCalllogPackageFileReader resolves it later.
     */
    public CalllogSDcardRetoreTask(Context context, String packageFilePath) {
        this(context);
        if (!TextUtils.isEmpty(packageFilePath)) {
            reader = new PackageFileReader(packageFilePath);
        }
    }

    @Override
    protected void startTask() throws IOException, UserCancelException {
        start = System.currentTimeMillis();
        setProgressStep(PROGRESS_STATUS_START);
        try {
            setProgressStep(PROGRESS_STATUS_START);
            
            beforeTask();

            // This must run before restoring so entries already on the device are skipped as
            // duplicates.
            traverseExistCalllog();

            setProgressStep(PROGRESS_STATUS_DB);

            doRestoreCalllog();
        } finally {
            // Runs even when an exception escapes, so cost and tracking are always recorded.
            cost = System.currentTimeMillis() - start;
            setProgressStep(Integer.MAX_VALUE);
            String userName = LSFUtil.getUserName(mContext);
            reaperRecord("LCPCalllog", "SDCARD_CALLLOG_RESTORE", userName, result, cost, "1", countOfUpdate + countOfAdd);
        }
    }
    
    private void traverseExistCalllog() throws UserCancelException {
        calllogDao.traverseAllCalllog(mContext, new CalllogDao.Visitor() {
            
            @Override
            public boolean onVisit(Calllog entity, int i, int size) {
                notifyStepProgress((i + 1) * 1F / size);
                // Keyed by uid(), so an existing row and a backed-up entry match when their
                // digits, second and type agree.
                uid2id.put(entity.uid(), String.valueOf(entity.id));
                return !isCancelled();
            }
        }, "date");
    }

    /**
     * Handles one package entry. A "local_number" of 0, whether missing or zero, aborts reading
     * with FileNotFoundException.
     */
    private void doRestoreCalllog(String textLine) throws FileNotFoundException,
            UserCancelException {
        CalllogRestoreResponse response = new CalllogRestoreResponse(textLine);
        localNumberTotal = response.getLocalNumber();
        if (localNumberTotal == 0) {
            throw new FileNotFoundException();
        }

        setProgressStep(PROGRESS_STATUS_DB);

        save(response);

    }

    private void save(CalllogRestoreResponse response) throws UserCancelException {
        // Each response builds its own list, so this call fills it once.
        List<Calllog> calllogAllLocal = response.getAllCalllog();
        int index = 0;
        for (Calllog c : calllogAllLocal) {
            try {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                // Types outside 1–3 become 1. For example, type 5 becomes 1. This happens before
                // uid() is called, so the key uses the new type.
                if (c.type > 3 || c.type < 1) {
                    c.type = 1;
                }
                // Skips entries already on the device and entries inserted earlier in this run,
                // because each insert is added to the map right away.
                if (uid2id.get(c.uid()) == null) {
                    String id = calllogDao.createCalllog(mContext, c);
                    uid2id.put(c.uid(), id);
                    calllogRestoreCount++;
                }
                // Skipped entries are counted too, so progress covers every entry in the file.
                index++;

                // Example: index 3 with total 12 gives 0.25, which reports 20 + 0.25 × 80 = 40.
                notifyStepProgress(index * 1F / localNumberTotal);
            } catch (UserCancelException ex) {
                result = RESULT_CANCEL;
                // Cancellation is rethrown to stop the whole restore.
                throw ex;
            }  catch (Exception e) {
                e.printStackTrace();
                result = RESULT_ERROR;
            }
        }
    }

    private void doRestoreCalllog() throws IOException, UserCancelException {
        // The reader calls back once per entry in the package, and each call restores that entry.
        getCalllogPackageFileReader().read(new PackageFileReader.ReaderCallback() {

            @Override
            public void onReadEntry(String textLine) throws IOException, UserCancelException {
                doRestoreCalllog(textLine);
            }
        });
    }

    /**
     * A reader from the constructor takes precedence. Otherwise the path comes from the resolver.
     * With neither, this throws IllegalArgumentException.
     */
    private PackageFileReader getCalllogPackageFileReader() {
        if (reader == null && problemResolver != null) {
            String packageFile = (String) problemResolver.resolve(PROBLEM_NAME_GET_PACKAGE_PATH, null);
            if (packageFile != null) {
                reader = new PackageFileReader(packageFile);
            }
        }
        if (reader == null) {
            throw new IllegalArgumentException(
                    "PackageFileReader is null, can't read restore files!");
        }
        return reader;
    }

    @Override
    protected void beforeTask() throws IOException {
        if (problemResolver != null) {
            SDCardBackupUtil.detectTmpFile(mContext, (String) problemResolver.resolve(
                    PROBLEM_NAME_GET_PACKAGE_PATH, null));
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }
    
    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        params.putInt("countOfAdd", calllogRestoreCount);
        return params;
    }
    
    @Override
    protected void notifyStepProgress(float percent) {
        switch (progressStep) {
            case PROGRESS_STATUS_START:
                notifyProgress(0);
                break;
            // TRAVEL maps a fraction to 0–20, for example 0.5 to 10.
            case PROGRESS_STATUS_TRAVEL:
                notifyProgress(20 * percent);
                break;
            case PROGRESS_STATUS_DB:
                notifyProgress(20 + 80 * percent);
                break;
            case Integer.MAX_VALUE:
                notifyProgress(100);
                break;
            default:
                Log.e(TAG, "CalllogSDcardRetoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }
}
