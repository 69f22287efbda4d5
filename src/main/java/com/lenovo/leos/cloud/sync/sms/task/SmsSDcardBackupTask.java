/*
 * Writes every local SMS into a zip package on external storage, named by fileNameTime. start
 * checks the local count and builds a request whose root carries that count, the time and the
 * category. It then walks all messages by date, flushing the collected body to a numbered page
 * every 100 messages and on the last one, where meta info is written first. A cancel, or any
 * result other than RESULT_OK, deletes the package.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SmsSDcardBackupTask extends SmsTaskAdapter {

    /** 正在备份数据*/
    public static final int STATUS_ONGOING_BACKUP_DOING = 1005;
    /**
     * Owns the package output; every file it writes or deletes is keyed by fileNameTime.
     */
    private PackageFileWriter writer ;
    private long startTime;  
    /** 每次至多写入文件短信数*/
    private static final int PAGE_NUMBER = 100;
    /**
     * Messages added to the package so far; reported as countOfAdd and in the usage record.
     */
    private int smsCount = 0;
    /** 存放短信记录*/
    protected Map<String, Integer[]> smsUid2Id;
    /**
     * Timestamp naming the package; the one-argument constructor leaves it at 0.
     */
    private long fileNameTime;
    
    public SmsSDcardBackupTask(Context context) {
        super(context);
        this.writer =  new PackageFileWriter("SMS-", ".zip");
        smsUid2Id = new HashMap<String, Integer[]>();
    }
    public SmsSDcardBackupTask(Context context, long fileNameTime) {
        super(context);
        this.writer =  new PackageFileWriter("SMS-", ".zip");
        this.fileNameTime = fileNameTime;
        smsUid2Id = new HashMap<String, Integer[]>();
    }

    @Override
    public int start() {
        
		try {
	        
	        startTime = System.currentTimeMillis();
		    
	        setProgressStatus(STATUS_START);
	        
	        startSDCardBackupSms();
	        
	        // The writer is closed only after a normal return from the backup; an IOException
	        // skips the close.
	        writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = 7;
		}
        
        finally{
            // A cancel overrides whatever result the run produced before finish is signalled.
            result = isCancelled() ? RESULT_CANCEL : result;
            notifyFinish();
            reaperRecord("PCMSDcardSMS", "SSMB", Utility.getUserName(context), result,
                            System.currentTimeMillis() - startTime, "1", smsCount);
          // Any result other than RESULT_OK deletes the package for fileNameTime, so a failed or
          // cancelled backup leaves no partial file.
          if( result != RESULT_OK){
			try {
				writer.deleteFile(fileNameTime);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
          }
        }
        if (smsUid2Id != null) {
            smsUid2Id.clear();
        }
        return result;
    }
    
    /**
     * When the count query returns zero or less, result becomes RESULT_OK_NO_DATA and nothing is
     * written.
     */
    private void startSDCardBackupSms() {
    	final SmsBackupRequest requestBody = new SmsBackupRequest("-1", "-1");
		setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
		// The count comes back as a string and is parsed; the same query runs again below for the
		// request root.
		if(Integer.parseInt(smsDao.doQueryLocalSmsNumber(context)) <= 0){
			result = RESULT_OK_NO_DATA;
		}else{
			try {
				requestBody.putNumberToJSONroot(Integer.parseInt(smsDao
							.doQueryLocalSmsNumber(context)));
				requestBody.putTimeToJSONroot(fileNameTime);
				requestBody.putCatogaryToJSONroot("sms");
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
				result = RESULT_EXCEPTION;
			} catch (JSONException e1) {
				e1.printStackTrace();
				result = RESULT_EXCEPTION;
			}
			smsDao.traverseAllSms(context, new SmsDao.Visitor() {
                private int pageCount = 0;
                @Override
                public boolean onVisit(Sms sms, int cur, int total) {
                	// Progress runs from 5 to 99: cur 50 of 200 gives 50*95/200 + 5 = 28.
                	notifyProgress((cur * 95) / total + 5);
                	requestBody.addSms(sms);
                    smsCount++;
                    try {
                        // The message is added before this check, so the first flush at cur 100
                        // holds 101 messages and later ones 100; with 250 messages the pages hold
                        // 101, 100 and 49.
                        if ((cur != 0 && cur % PAGE_NUMBER == 0 && !isCancelled())
                                        || cur + 1 == total) {
                            if (cur + 1 == total) {
                            	// Meta info carrying the final smsCount is written just before the
                            	// last page.
                            	writeMetaInfo(smsCount);
                            }
                            writer.writeToFile(requestBody, pageCount++, fileNameTime, total, cur + 1 == total);
                            requestBody.clearData();
                            // After each flush the body is emptied and the local count is put back
                            // on the root for the next page.
                            requestBody.putNumberToJSONroot(Integer.parseInt(smsDao
                    				.doQueryLocalSmsNumber(context)));
                        }
                    }
                    catch (IOException e) {
    					e.printStackTrace();
    					result = 7;
    				} catch (NumberFormatException e) {
                        e.printStackTrace();
                        result = RESULT_EXCEPTION;
    				} catch (JSONException e) {
                        e.printStackTrace();
                        result = RESULT_EXCEPTION;
    				}
                    // Returning false once cancelled ends the traversal.
                    return !isCancelled();
                }
                
				private void writeMetaInfo(int count) {
					SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
					metaInfo.backupTime = fileNameTime;
					metaInfo.dataNumber = count;
					metaInfo.moduleName = "sms";
					try {
						writer.writeMetaData(metaInfo);
					} catch (IOException e) {
						e.printStackTrace();
						result = 7;
					}
				}
            }, "date"); // 查询所有短信
		}
	}
    
    @Override
    public String getStatusDiscription(int progressStatus) {
        Resources r = context.getResources();
        String text = "";

        switch (progressStatus) {
            case STATUS_START:
            case STATUS_ONGOING_BACKUP_DOING:
                text = r.getString(R.string.progress_sms_backup_doing);
                break;
            default:
                break;
        }
        return text;
    }
    
    @Override
    protected void notifySubProgress(float progress) {
        switch (progressStatus) {
            case STATUS_START:
                notifyProgress(0);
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
        data.putInt("countOfAdd", smsCount);
        long costTime = System.currentTimeMillis() - startTime;
        data.putLong("costTime", costTime);
    }
    
    @Override
    public void cancel() {
    	
    	super.cancel();
    	// Deletes the package files for fileNameTime on a new thread after marking the task
    	// cancelled: the default file and the one with the contact- prefix.
    	new Thread( new Runnable() {
			
			@Override
			public void run() {
		    	try {
					writer.deleteFile(fileNameTime);
					writer.deleteFile(fileNameTime, "contact-");
					LogUtil.d("sd sms task cancled.");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
    }
}
