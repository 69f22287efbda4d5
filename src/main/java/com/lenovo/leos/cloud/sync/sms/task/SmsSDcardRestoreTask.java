/*
 * Restores SMS from a package on external storage chosen by a date string. start first loads every
 * local message into a uid map of id and locked flag. It then reads each package entry as JSON,
 * inserts messages whose uid is unknown, updates those whose locked flag differs and records each
 * insert in the map. Counts of inserts and updates go to the usage record and the finish bundle.
 * Cancel is checked before each message and overrides the result at the end.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SmsSDcardRestoreTask extends SmsTaskAdapter {

   
    /** 正在恢复数据到本地*/
    public static final int STATUS_ONGOING_RESTORE_DOING = 1005;
    /** 正在更新本地会话*/
    public static final int STATUS_ONGOING_RESTORE_UPDATECONVERSATION = 1006;

    /** 备份包中记录的短信总数*/
    private int localNumberTotal = 0;

    private long startTime;
    private int smsRestoreCount = 0;
    private PackageFileReader reader;
    /**
     * Messages seen across all entries, skipped type 3 ones included; drives the progress
     * percentage.
     */
    private int progresscount = 0;
    private int smsRestoreUpdateCount = 0;

    /** 存放短信记录，用于防止重复添加*/
    protected Map<String, Integer[]> smsUid2Id;

 
    public SmsSDcardRestoreTask(Context context) {
        super(context);
    }
    public SmsSDcardRestoreTask(Context context, String date) {
        this(context);
        this.reader = new PackageFileReader(date);
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        setProgressStatus(STATUS_START);
        try {
        	setProgressStatus(STATUS_ONGOING_RESTORE_DOING);
        	// The local map must be built before reading, since save looks up every uid in it.
        	traverseExistSms();
            startSDcardRestoreSms();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Also reached when an entry's local number is 0, since importSMSFromJson throws
            // FileNotFoundException then; as a subclass of IOException it must be caught first.
            result = 100;
        } catch (JSONException e) {
            e.printStackTrace();
            result = RESULT_EXCEPTION;
        } catch (UserCancelException e) {
            e.printStackTrace();
            result = RESULT_CANCEL;
        } catch (IOException e) {
			e.printStackTrace();
			result = RESULT_EXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
			result = RESULT_EXCEPTION;
        } finally {
            String userIdentity = Utility.getUserName(context);
            long costTime = System.currentTimeMillis() - startTime;
            // Reports inserts plus updates; being in finally, it runs after every outcome, before
            // finish is signalled.
            reaperRecord("PCMSDcardSMS", "SSMR", userIdentity, result,
                    costTime, "2", smsRestoreCount + smsRestoreUpdateCount);
        }

        if (smsUid2Id != null) {
            smsUid2Id.clear();
        }
        // A cancel overrides the result even when an exception had set another code.
        result = isCancelled() ? RESULT_CANCEL : result;
        notifyFinish();
        return result;
    }

    
    private void startSDcardRestoreSms() throws IllegalArgumentException, IOException, JSONException, ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException {
    	reader.read(new PackageFileReader.ReaderCallback() {
			@Override
			public void onReadEntry(String json) throws FileNotFoundException, JSONException, UserCancelException {
				importSMSFromJson(json);
			}
		});
	}
    
    
    /**
     * Each entry's own local number replaces localNumberTotal, the divisor for progress; a zero is
     * treated as a missing file, so the division never sees zero.
     */
    private void importSMSFromJson(String json) throws JSONException, UserCancelException, FileNotFoundException {
    	SmsRestoreResponse smsResponse = new SmsRestoreResponse(json);
    	localNumberTotal = smsResponse.getLocalNumber();
    	if(localNumberTotal == 0){
    		throw new FileNotFoundException();
    	}
    	save(smsResponse);
    }
    
    
    private void save(SmsRestoreResponse response) throws UserCancelException {
        List<Sms> smsList = response.getAllSms();
        for (Sms sms : smsList) {
            if (isCancelled()) {
                throw new UserCancelException();
            }

            Integer[] idInfo = smsUid2Id.get(sms.uid());
            progresscount++;
            // Progress runs from 5 to 95: the 30th message of 120 gives 30*90/120 + 5 = 27.
            notifyProgress((progresscount * 90) / localNumberTotal + 5);
            if (sms.type != 3) { // 跳过type=3类型的短信
                if (idInfo == null || idInfo[0] == null) {
                    // The new row's id is parsed from the string createSms returns.
                    String uri = smsDao.createSms(context, sms);
                    smsRestoreCount++;
                    // Recording the insert makes a later copy of the same uid in the package get
                    // an update check instead of a second insert.
                    smsUid2Id.put(sms.uid(), new Integer[] {Integer.valueOf(uri),sms.locked });
                } else {
                    if (idInfo[1] != sms.locked) {
                        sms.id = idInfo[0];
                        smsDao.updateSms(context, sms);
                        smsRestoreUpdateCount++;
                    }
                }
            }
        }
    }
    
   
    @Override
    public String getStatusDiscription(int progressStatus) {
        Resources r = context.getResources();
        String text = "";

        switch (progressStatus) {

            case STATUS_START:
            case STATUS_ONGOING_RESTORE_DOING:
            case STATUS_ONGOING_RESTORE_UPDATECONVERSATION:
                text = r.getString(R.string.progress_sms_restore_doing);
                break;
            default:
                break;
        }

        return text;
    }

    @Override
    protected void notifySubProgress(float progress) {
        // Only fixed points are reported here: 0, 5, 95 and 100; per-message progress comes from
        // save.
        switch (progressStatus) {
            case STATUS_START:
                notifyProgress(0);
                break;
            case STATUS_ONGOING_RESTORE_DOING:
                notifyProgress(5);
                break;
            case STATUS_ONGOING_RESTORE_UPDATECONVERSATION:
                notifyProgress(95);
                break;
            case STATUS_END:
                notifyProgress(100);
                break;
          
            default:
                break;
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle data) {
        data.putInt("countOfAdd", smsRestoreCount);
        data.putInt("countOfupadte", smsRestoreUpdateCount);
        long costTime = System.currentTimeMillis() - startTime;
        data.putLong("costTime", costTime);
    }
    
    /** 遍历本地短信来进行比较是否需要插入数据库 */
    private void traverseExistSms() {
        // The map is recreated on each run and filled with id and locked flag per uid; a cancel
        // stops the traversal early.
        smsUid2Id = new HashMap<String, Integer[]>();
        smsDao.traverseAllSms(context, new SmsDao.Visitor() {
            @Override
            public boolean onVisit(Sms e, int cur, int total) {
                Integer[] idInfo = new Integer[] {e.id, e.locked};
                smsUid2Id.put(e.uid(), idInfo);
                return !isCancelled();
            }
        }, "date"); // 查询所有短信
    }

}
