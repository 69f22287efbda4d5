/*
 * Runs the contact recycle bin operations against the cloud service on background threads: listing
 * deleted contacts and permanently deleting selected ones. queryRecyclableContacts posts a JSON
 * query, parses each returned contact into a RecyclableContact keyed by its server id, and hands a
 * result map to a RecycleCallback. deleteContacts posts one delete request for the chosen
 * contacts, reports progress from 5 to 100, and always ends with ProgressListener.onFinish. Both
 * paths call initParams first, which lazily fills the shared contact DAO and user name. cancel
 * sets a shared flag that the delete path checks once before it sends its request.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Email;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactOperaterBinTask implements Task {
    /**
     * Receives the query result map on the worker thread that produced it, not on the thread that
     * called queryRecyclableContacts.
     */
    public interface RecycleCallback {
        void onCallback(Map<String, Object> result);
    }

    /**
     * 查询返回的总数
     */
    public static final String RECYCLEBIN_TOTAL_COUNT = "totalCount";
    /**
     * 查询返回的联系人主要数据
     */
    public static final String RECYCLEBIN_DATA_LIST = "dataList";
    /**
     * Bundle key for the list of names returned with a delete result.
     */
    public static final String RECYCLEBIN_REVERT_DESCRPTION = "revertDescription";
    /**
     * Sent as the query limit, so a single request asks for every record from the given offset
     * onward.
     */
    public static final int RECYCLEBIN_PAGE_SIZE = Integer.MAX_VALUE;
    public static final int DB_COMMIT_SIZE = 100;
    /**
     * First progress value reported by deleteContacts, before any network work starts.
     */
    private static final int RECYCLE_PREPARE_PROGRESS = 5;
    private RawContactDao contactDao;
    private String currentUser;
    /**
     * Result of the most recent successful query, keyed by server id; it is replaced as a whole
     * each time and left unchanged when the server reports a non-zero result.
     */
    private Map<Long, ContactRecycleBinTask.RecyclableContact> latestRecycleMap;
    /**
     * Set by cancel and read by isCancelled; the constructor resets it, so each new instance
     * starts uncancelled.
     */
    boolean isCancelled = false;
    private Context context;
    /**
     * Only used here so that cancel can forward the cancellation to it.
     */
    private PhotoStreamDownloaderV2 netTask;

    public ContactOperaterBinTask(Context context) {
        latestRecycleMap = new HashMap<Long, ContactRecycleBinTask.RecyclableContact>();
        this.context = context;
        isCancelled = false;
        netTask = new PhotoStreamDownloaderV2(context);
    }

    /**
     * 查询回收站联系人列表
     * @param offset
     * @param keyword
     * @param callback 结果回调
     */
    public void queryRecyclableContacts(final int offset,final String keyword,RecycleCallback callback){
        // The callback is always invoked once, with either the parsed data or a "result" entry set
        // to one of the RESULT_ codes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> resultMap = new HashMap<String,Object>();
                try {
                    initParams();
                    backgroundQueryRecyclableContacts(offset,keyword,resultMap);
                } catch (STAuthorizationException e) {
                    LogUtil.e(e);
                    resultMap.put("result", RESULT_EXCEPTION_AUTHORIZATION);
                } catch (UserCancelException e) {
                    LogUtil.e(e);
                    resultMap.put("result", RESULT_CANCEL);
                }catch (UnknownHostException e){
                    LogUtil.e(e);
                    resultMap.put("result", RESULT_EXCEPTION_UNKNOWN_HOST);
                }catch (IOException e){
                    LogUtil.e(e);
                    resultMap.put("result", RESULT_NETWORK_ERROR);
                }catch (Exception e) {
                    LogUtil.e(e);
                    resultMap.put("result", RESULT_EXCEPTION);
                }
                callback.onCallback(resultMap);
            }
        }).start();
    }

    /**
     * 后台线程从server拉回收站联系人列表，装到Map里面
     *
     * @param offset            起始偏移
     * @param keyword           关键字，用于过滤用户输入
     * @param resultBundle      存放结果的Map
     * @throws JSONException
     * @throws STAuthorizationException
     * @throws IOException
     * @throws ServiceException
     * @throws ResourceNotFoundException
     * @throws BadHttpCodeException
     * @throws UserCancelException
     */
    private void backgroundQueryRecyclableContacts(int offset, String keyword, Map<String, Object> resultBundle)
            throws JSONException, STAuthorizationException, IOException,
            ServiceException, ResourceNotFoundException,
            BadHttpCodeException, UserCancelException {
        // 查询请求的JSON
        JSONObject request = new JSONObject();
        // With Integer.MAX_VALUE as the limit, offset 0 asks for the whole recycle bin in one
        // response.
        request.put("limit", ContactOperaterBinTask.RECYCLEBIN_PAGE_SIZE);
        request.put("offset", offset);
        // A keyword made only of spaces, such as "  ", is treated like no keyword, so no filter is
        // sent.
        if(!TextUtils.isEmpty(keyword) && !keyword.trim().equals("")){
            request.put("keyword", keyword);
        }
        request.put("ct", queryDeletedContact());
        // 构造URI，包括主机和参数
        HttpURIMaker maker = Utility.getContactURIMaker(context, "v5/querycontact.action?gzip=true");
        // POST上面的JSON请求
        String respContent = BaseNetWorker.doPost(context, maker, request.toString(), true);
        // 数据查询返回的JSON
        JSONObject respJson = new JSONObject(respContent);
        // The raw server result is always stored; "count" and the list are added only when it is
        // 0, so callers must check "result" before reading them.
        resultBundle.put("result", respJson.optInt("result"));
        if (respJson.optInt("result") == 0) {
            resultBundle.put(RECYCLEBIN_TOTAL_COUNT, respJson.optInt("count"));// 返回的联系人数量
            // Because the map is keyed by sid, a repeated sid in the response keeps only its last
            // entry, and the list built from values() follows HashMap order rather than the
            // server's order.
            latestRecycleMap = convertRespJson2Map(respJson);
            resultBundle.put(RECYCLEBIN_DATA_LIST, new ArrayList<ContactRecycleBinTask.RecyclableContact>(latestRecycleMap.values()));// 查询回来的联系人列表
        } else {
            LogUtil.i(respContent);
        }
    }

    /**
     * 返回一个空的JSONArray
     *
     * @return 空的JSONArray
     */
    private JSONArray queryDeletedContact() {
        return new JSONArray();
    }

    /**
     * 将服务器返回的JSON解析出来，存入到Map
     *
     * @param respJson 从服务器返回的JSON
     * @return 解析添加的Map
     */
    private Map<Long, ContactRecycleBinTask.RecyclableContact> convertRespJson2Map(
            JSONObject respJson) {
        // 存放联系人的Map
        Map<Long, ContactRecycleBinTask.RecyclableContact> recycleMap = new HashMap<Long, ContactRecycleBinTask.RecyclableContact>();
        // 返回的一堆联系人
        JSONArray cts = respJson.optJSONArray("ct");
        // A missing or empty "ct" array gives an empty map, so a successful query can still return
        // an empty list.
        if (cts != null && cts.length() > 0) {
            for (int i = 0; i < cts.length(); i++) {
                // 一个联系人
                JSONObject ct = cts.optJSONObject(i);
                ContactRecycleBinTask.RecyclableContact rc = new ContactRecycleBinTask.RecyclableContact();
                rc.state = ct.optInt("state");
                rc.starred = ct.optBoolean("st");
                rc.photoed = ct.optBoolean("p");
                rc.sid = ct.optLong("sid");
                rc.fields = ct.optJSONArray("fs");
                rc.cg = ct.optJSONArray("cg");
                // Fills displayName and phone from the raw field array that is also kept in
                // rc.fields.
                parseMainInfo(rc, rc.fields);// 解析联系人
                recycleMap.put(rc.sid, rc);
            }
        }
        return recycleMap;
    }

    /**
     * 解析联系人的主要信息
     *
     * @param rc     联系人bean
     * @param fields 联系人字段
     */
    private void parseMainInfo(ContactRecycleBinTask.RecyclableContact rc, JSONArray fields) {
        // With null or empty fields, displayName and phone are left as they are.
        if (fields != null && fields.length() > 0) {
            boolean bFindName = false, bFindPhone = false;
            String email = "";
            for (int i = 0; i < fields.length(); i++) {
                JSONObject jsonfield = fields.optJSONObject(i);
                Field f = Field.newInstance(jsonfield);
                // Only the first StructuredName and the first Phone are used, while email keeps
                // the last Email seen; for fields [Email a, Email b] with no name, displayName
                // becomes b.
                if (!bFindName && (f instanceof StructuredName)) {
                    bFindName = true;
                    rc.displayName = ContactUtil.parseContactDisplayName((JSONObject) f.value);
                }
                if (!bFindPhone && (f instanceof Phone)) {
                    bFindPhone = true;
                    rc.phone = (String) f.value;
                }
                if (f instanceof Email) {
                    email = (String) f.value;
                }
            }
            // The email fallback applies when the parsed name is empty, as well as when no name
            // field exists at all.
            if (TextUtils.isEmpty(rc.displayName))
                rc.displayName = email;// 没有显示名则展示邮件地址
        }
    }

    /**
     * 删除回收站联系人
     *
     * @param selectedContacts
     */
    public void deleteContacts(final List<ContactRecycleBinTask.RecyclableContact> selectedContacts,final ProgressListener progressListener) {
        // Progress and completion callbacks are delivered on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle resultBundle = new Bundle();
                try {
                    progressListener.onProgress(0, new int[]{ContactOperaterBinTask.RECYCLE_PREPARE_PROGRESS}, null);
                    // initParams runs before the running flag is set, but the finally block clears
                    // the flag whether or not this step succeeds.
                    initParams();
                    SettingTools.saveBoolean(context, "CONTACT_MODIFY_TASK_RUNNING", true);
                    backgroundOperaterContacts(selectedContacts, resultBundle, progressListener);
                } catch (STAuthorizationException ste) {
                    ste.printStackTrace();
                    resultBundle.putInt("result", RESULT_EXCEPTION_AUTHORIZATION);
                    // The return statements in the catch blocks do not skip the finally block, so
                    // progress 100, the statistics reload, clearing the flag and onFinish happen
                    // on every path.
                    return;
                } catch (UserCancelException e) {
                    resultBundle.putInt("result", RESULT_CANCEL);
                    return;
                }catch (IOException e) {
                    resultBundle.putInt("result", RESULT_NETWORK_ERROR);
                    return;
                } catch (BusinessException e) {
                    // A BusinessException is reported with the same code as a network error.
                    resultBundle.putInt("result", RESULT_NETWORK_ERROR);
                    return;
                } catch (Exception e) {
                    LogUtil.e(e);
                    resultBundle.putInt("result", RESULT_EXCEPTION);
                    return ;
                } finally {
                    progressListener.onProgress(0, new int[]{100}, null);
                    // Refreshes contact statistics after every attempt, whether it failed or
                    // succeeded, so counts shown elsewhere reflect the server state.
                    reloadStatisticData(context);
                    SettingTools.saveBoolean(context, "CONTACT_MODIFY_TASK_RUNNING", false);
                    progressListener.onFinish(resultBundle);
                }
            }
        }).start();
    }

    /**
     * 开始后台删除联系人任务
     *
     * @param selectedContacts 选择的待删除的联系人
     * @param resultBundle     任务结果存放在此Bundle中
     * @throws JSONException
     * @throws UserCancelException
     * @throws IOException
     * @throws BusinessException
     * @throws ServiceException
     * @throws ResourceNotFoundException
     * @throws BadHttpCodeException
     */
    private void backgroundOperaterContacts(List<ContactRecycleBinTask.RecyclableContact> selectedContacts,
                                            Bundle resultBundle, ProgressListener progressListener) throws JSONException, UserCancelException,
                                                                                                           IOException, BusinessException, ServiceException, ResourceNotFoundException,
                                                                                                           BadHttpCodeException {
        // Cancellation is only checked here; once the request is posted, cancel does not stop this
        // method.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        ArrayList<String> revertNameList = new ArrayList<String>();
        // 构造删除请求的JSON
        JSONObject recycleRequest = new JSONObject();
        JSONArray contactJsonArray = getDeleteJSONArray(selectedContacts);// 永久删除
        // Both ids are sent as the string "-1" rather than a real package or device.
        recycleRequest.put("pid", "-1");
        recycleRequest.put("device_id", "-1");
        recycleRequest.put("ct", contactJsonArray);// 需要删除的联系人放在"ct"这个数组里
        // 构造URI，包括主机和参数
        HttpURIMaker maker = Utility.getContactURIMaker(context, "v5/contactbackup.action?gzip=true");
        // 删除请求POST到服务器
        String respContent = BaseNetWorker.doPost(context, maker, recycleRequest.toString(), true);
        // 删除返回的JSON
        JSONObject respJson = new JSONObject(respContent);
        // The server's result code is stored even when it is non-zero, and the count below is set
        // in either case.
        resultBundle.putInt("result", respJson.optInt("result"));
        // Holds the number of entries sent in the request, not a count confirmed by the server.
        resultBundle.putInt("countOfAdd", contactJsonArray.length());// 删除的联系人数
        resultBundle.putStringArrayList(RECYCLEBIN_REVERT_DESCRPTION, revertNameList);
    }

    /**
     * 生成选择的需要删除的联系人列表为JSONArray
     *
     * @param selectedContacts 选择的联系
     * @return return 需要删除的JSONArray
     */
    private JSONArray getDeleteJSONArray(List<ContactRecycleBinTask.RecyclableContact> selectedContacts) {
        // An empty selection yields an empty array, and the delete request is still posted with
        // it.
        JSONArray delArray = new JSONArray();
        for (ContactRecycleBinTask.RecyclableContact recyclableContact : selectedContacts) {
            JSONObject item = new JSONObject();
            try {
                item.put("sid", recyclableContact.sid);
                item.put("op", "delete");
            } catch (JSONException e) {
                // Putting a long and a fixed string into a new JSONObject is not expected to fail,
                // so a JSONException is rethrown as an unchecked exception instead of being
                // declared.
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
            delArray.put(item);
        }
        return delArray;
    }

    /**
     * 初始化成员变量
     *
     * @return 联系人dao
     */
    private RawContactDao initParams() {
        // Both values are reloaded together when either one is missing, which keeps the DAO and
        // the user name from the same call.
        if (contactDao == null || currentUser == null) {
            currentUser = Utility.getUserName(context);
            contactDao = BizFactory.newRawContactDao(context);
        }
        return contactDao;
    }

    /**
     * 重新加载联系人统计数据
     *
     * @param context context
     */
    private void reloadStatisticData(Context context) {
        // Reloads contact data before refreshing the bubble number, which is the order the
        // statistics source is called in here.
        StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(context);
        stateInfo.reloadContactData();
        stateInfo.doLoadContactBubbleNumber();
    }

    @Override
    public int getResult() {
        return 0;
    }

    @Override
    public int start() {
        return 0;
    }

    @Override
    public void cancel() {
        isCancelled = true;
        // Also stops any photo stream work in progress, in addition to setting the flag that
        // backgroundOperaterContacts checks.
        if (netTask != null) {
            netTask.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }
}
