/*
 * Base for the call-log tasks: it holds the DAO, the blacklist and the uid-to-id map that
 * subclasses share, and it runs the checksum comparison with the server. startCompareCalllog
 * resets the map and calls doCallogCompare, which builds a ChecksumRequest by walking all local
 * entries in date order, posts it, and parses the gzip-encoded reply. The request is built month
 * by month: consecutive entries falling in the same yyyyMM month are collected, then summarised
 * per number when the month changes or the last entry is reached. setProgressStatus brackets each
 * phase change so that subclasses' notifySubProgress can turn phases into overall progress.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.provider.CallLog.Calls;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDaoImpl;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class CalllogTaskAdapter extends TaskAdapter {
    /**
     * Name prefix and extension shared by the SD-card package files.
     */
    public static final String MODE_NAME = "CALLLOG-";
    public static final String DFT_EXPORT_FORMAT=".zip";
    
    /**
     * Phase codes for comparing and backing up; subclasses define their own from 1005.
     */
    public static final int STATUS_ONGOING_DIFF_DB = 1001;
    public static final int STATUS_ONGOING_DIFF_NET = 1002;
    
    public static final int STATUS_ONGOING_BACKUP_DB = 1003;
    public static final int STATUS_ONGOING_BACKUP_NET = 1004;

    protected CalllogDao calllogDao = new CalllogDaoImpl();
    /**
     * Numbers matched by SmsUtil against this list are left out of the checksum; it is not
     * assigned in this class.
     */
    protected List<String> blackList;
    
    /**
     * key:uid, value:id
     */
    protected Map<String, String> calllogUid2Id;
    
    public CalllogTaskAdapter(Context context) {
        super(context);
    }

    /**
     * A non-zero server result stores the error and sets RESULT_BIZ_ERROR, but the response is
     * still returned, so callers must check result.
     */
    protected ChecksumResponse startCompareCalllog() throws STAuthorizationException, UserCancelException, IOException, JSONException{
        calllogUid2Id = new HashMap<String, String>();
        ChecksumResponse diffRes = doCallogCompare();
        if(diffRes.getResult() != 0) {
            errorMsg = diffRes.getError();
            result = RESULT_BIZ_ERROR;
        }
        return diffRes;
    }
    
    /**
     * Cancellation is checked only after the network call; the stream is closed before throwing so
     * it is not left open.
     */
    protected ChecksumResponse doCallogCompare() throws UserCancelException, STAuthorizationException, IOException, JSONException {
        setProgressStatus(STATUS_ONGOING_DIFF_DB);
        ChecksumRequest checksumRequest = buildGroupCheckSumRequest(context);
        String url = "callhistory/api/v2/checksum?gzip=true";
        HttpURIMaker uriMaker = Utility.getCalllogURIMaker(context, url);
        ChecksumResponse checksumRespons = null;
        setProgressStatus(STATUS_ONGOING_DIFF_NET);
        InputStream is = postRequest(uriMaker, checksumRequest);
        if(isCancelled()) {
            if(is != null) {
                is.close();
            }
            throw new UserCancelException();
        }
        String resStr = readTextFromGzipStream(is);
        checksumRespons = new ChecksumResponse(resStr);
        return checksumRespons;
    }
    
    /**
     * Besides building the request, the traversal deletes an entry from the device when its uid
     * equals that of the previous non-blacklisted entry, so only adjacent duplicates in date order
     * are removed.
     */
    protected ChecksumRequest buildGroupCheckSumRequest(final Context context) throws UserCancelException {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        final ChecksumRequest requestBody = new ChecksumRequest(deviceId,pid);
        
        calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {
            
            List<Calllog> calllogList = new ArrayList<Calllog>();
            String lastMonth = null;
            String curMonth = null;
            String lastCalllogUid = null;
            String curCalllogUid = null;
            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
            @Override
            public boolean onVisit(Calllog calllog, int pos, int total) {
                // Fraction of entries visited, e.g. pos 49 of 100 gives 0.5.
                notifySubProgress(1f * (pos + 1) / total);
                boolean res = true;
                // A blacklisted entry is neither grouped nor mapped, but if it is the last one it
                // still triggers the final flush.
                if(SmsUtil.isBlackListContainsPhone(blackList, calllog.number)) {
                    checkbuildRequest(pos, total);
                    res = (isCancelled()) ? false : true;
                    return res;
                }
                curCalllogUid = calllog.uid();
                if(lastCalllogUid != null && lastCalllogUid.equals(curCalllogUid)) {
                    calllogDao.delCalllog(context, calllog._id);
                } else {
                    calllogUid2Id.put(calllog.uid(), "" + calllog._id);
                    curMonth = df.format(new Date(calllog.date));
                    // buildRequest reads the lastMonth field, so the flush must happen before
                    // lastMonth is updated, otherwise the finished month's data would be labelled
                    // with the new month.
                    if(lastMonth != null && !lastMonth.equals(curMonth)) {
                        buildRequest();
                        calllogList.clear();
                        calllogList.add(calllog);                        
                    } else {                        
                        calllogList.add(calllog);
                    }
                    lastMonth = curMonth;
                    lastCalllogUid = calllog.uid();
                }
                
                checkbuildRequest(pos, total);
                
                res = (isCancelled()) ? false : true;
                return res;
            }
            
            private void checkbuildRequest(int pos, int total) {
                // Flushes only at the final position, e.g. pos 2 when total is 3.
                if(pos == total -1 ) {
                    if(calllogList.size() > 0) {
                        buildRequest();
                    }
                }
            }
            
            // After sorting with CalllogComparator, each run of consecutive entries with an equal
            // number becomes one record of month, number, count and date sum; numbers A, A, B with
            // dates 10, 20, 30 give (A, 2, 30) and (B, 1, 30).
            private void buildRequest() {
                Collections.sort(calllogList, new Calllog.CalllogComparator());
                String lastNum = null;
                String curNum = null;
                int size = calllogList.size();
                int count = 0;
                long calllogMillSum = 0;
   
                for(int i = 0; i < size; i++) {
                    Calllog calllog = calllogList.get(i);
                    curNum = calllog.number;
                    if(lastNum != null && !lastNum.equals(curNum)) {
                        requestBody.addMonthData(lastMonth, lastNum, count, calllogMillSum, null);
                        count = 1;
                        calllogMillSum = calllog.date;
                    } else {
                        count++;
                        calllogMillSum += calllog.date;
                    }
                    lastNum = curNum;
                }
                // Sends the last run; count is positive whenever the list was non-empty.
                if(count > 0){
                    requestBody.addMonthData(lastMonth, lastNum, count, calllogMillSum, null);
                }
            }
            
        }, Calls.DATE);
        // A cancelled traversal throws instead of returning a partial request.
        if(isCancelled()) {
            throw new UserCancelException();
        }
        return requestBody;
    }

    /**
     * The old phase is closed at fraction 1.0 before switching and the new one opened at 0, and
     * STATUS_END is also completed at once so it ends at full progress.
     */
    protected void setProgressStatus(int status) {
        Log.d("SmsTaskAdapter.java" , "change progress status : " + status);
        notifySubProgress(1.0f);
        progressStatus = status;
        notifySubProgress(0f);
        if(progressStatus == STATUS_END) {
            notifySubProgress(1.0f);
        }
    }
    /**
     * Only the user name and change count are sent as parameters 1 and 2; the cost is narrowed to
     * int.
     */
    protected void reaperRecord(String category , String action ,String currentUser , int result, long cost, String operateType, int changeNum){
        ReaperUtil.setParam(1, "userName", currentUser);
        ReaperUtil.setParam(2, "calllogNum", changeNum+"");
        ReaperUtil.trackEvent(category, action, String.valueOf(result),Long.valueOf(cost).intValue());
    }

    /**
     * Subclasses turn a fraction of the current progressStatus phase into overall progress.
     */
    protected abstract void notifySubProgress(float subProgress);
    
}
