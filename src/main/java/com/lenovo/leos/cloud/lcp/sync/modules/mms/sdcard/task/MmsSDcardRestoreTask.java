/*
 * Restores MMS messages from a backup package on the SD card into the device's message store, and
 * reports progress and results. startTask sets the start step, runs beforeTask to check for
 * temporary files, and then runs startSDcardRestore. That loads the current device MMS list once
 * and then reads the package's entry list, passing each entry to save. save skips an entry that
 * matches a local message by address, type and date, calling the DAO update when the locked flag
 * differs. Otherwise it unzips the entry's archive into the cache and creates the message. Either
 * way, the cache directory is wiped after each entry. When the task ends, a conversation refresh
 * service starts if anything was added, and the run is recorded.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io.MmsPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class MmsSDcardRestoreTask extends MmsSDCardTask {

    private static final String TAG = "MmsSDcardRestoreTask";

    /**
     * Step value used while entries are being imported; notifyStepProgress maps it onto the 20–100
     * progress range.
     */
    public static final int STEP_ONGOING_RESTOREING = 101;

    /**
     * Stays null until a non-empty path is given to the constructor or getPackageReader gets one
     * from problemResolver.
     */
    private MmsPackageFileReader reader;

    /**
     * Snapshot of the device's MMS list, taken once before import; messages created during this
     * run are not added to it, so existAndUpdate only sees what was there at the start.
     */
    private List<RequestMmsEntity> localEntities;

    private long startTime;

    public MmsSDcardRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.MMS, context);
    }

    /**
     * A null or empty path leaves reader null, so getPackageReader later asks problemResolver for
     * the package path.
     */
    public MmsSDcardRestoreTask(Context context, String filePath) {
        super(TaskID.RestoreTaskID.MMS, context);
        if (!TextUtils.isEmpty(filePath)) {
            this.reader = new MmsPackageFileReader(filePath);
        }
    }

    /**
     * The order is start step, beforeTask, import, then Integer.MAX_VALUE as the finished step. A
     * missing package is rethrown as FileNotFoundException. Any other IOException becomes the
     * cancel result if the task was cancelled, or a fixed error code otherwise.
     * UserCancelException propagates, but the finally block still runs in every case.
     */
    @Override
    public void startTask() throws UserCancelException, FileNotFoundException {
        startTime = System.currentTimeMillis();
        // MmsFileUtil keeps only the first context it receives; it must be set before save builds
        // cache paths through getDir.
        MmsFileUtil.setApplicationContext(context);
        try {
            super.setProgressStep(PROGRESS_STATUS_START);
            this.beforeTask();// 进行任务前的准备工作；若有异常，直接抛出
            this.startSDcardRestore();
            super.setProgressStep(Integer.MAX_VALUE);
            
        } catch (FileNotFoundException e) {
            LogUtil.w(e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "MmsSDcardRestoreTask IOException", e);
            result = isCancelled() ? RESULT_CANCEL : 7;
        }finally {
            // Runs even after a failure, so messages added before an error or cancel still trigger
            // the conversation refresh.
            if (countOfAdd != 0) {
                // 更新Message session db
                Intent service = new Intent(mContext, SmsUpdateConversations.class);
                mContext.startService(service);
            }
            cost = (System.currentTimeMillis() - start);
            String user = LSFUtil.getUserName(context);
            // The recorded count is added plus updated messages; skipped entries that already
            // match exactly are not counted.
            reaperRecord("LCPMms", "SDCARD_MMS_RESTORE", user, result, cost, "1",
                    countOfAdd + countOfUpdate);
        }
    }

    /**
     * Each call takes a fresh snapshot; costTime is measured from startTime at the moment of the
     * call, so it keeps growing while the task runs.
     */
    @Override
    public Bundle getParams() {
        Bundle params = new Bundle();
        params.putInt("progressstate", getProgressStep());
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfUpdate", countOfUpdate);
        params.putLong("costTime", (System.currentTimeMillis() - startTime));
        params.putInt("result", result);
        return params;
    }

    private void startSDcardRestore() throws UserCancelException, IOException {
        // Must be set before importMMSFromJson runs, because notifyStepProgress only uses the 20 +
        // 80 × fraction mapping in this step.
        super.setProgressStep(STEP_ONGOING_RESTOREING);
        localEntities = mmsDao.getMmsEntities(context);// 获取本地的彩信列表 包括了所有的彩信
        importMMSFromJson();
    }

    /**
     * 从JSON文件读数据并导入
     * 
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void importMMSFromJson() throws UserCancelException, IOException {
        // An empty list makes the loop do nothing and reports no progress from here.
        List<RequestMmsEntity> requestList = getPackageReader().readMmsList(mContext);
        int localNumberTotal = requestList.size();
        for (int i = 0; i < localNumberTotal; i++) {
            // 计算进度
            notifyStepProgress((float) i / (float) localNumberTotal);
            RequestMmsEntity result = requestList.get(i);
            save(result);
        }
    }

    /**
     * Lazily resolves the reader, so after the first success later calls from save reuse it. It
     * throws FileNotFoundException when no path can be obtained or the package file does not
     * exist.
     */
    private MmsPackageFileReader getPackageReader() throws FileNotFoundException {
        if (reader == null && problemResolver != null) {
            String filePath = (String) problemResolver.resolve("GET_PACKAGE_PATH", null);
            if (filePath != null) {
                reader = new MmsPackageFileReader(filePath);
            }
        }
        if ((reader != null) && reader.existsFile()) {
            return reader;
        } else {
            String msg = "Cant find import file, can't do restore task!";
            throw new FileNotFoundException(msg);
        }
    }

    /**
     * 保存到数据库，内部会判断。不存在才执行保存
     * 
     * @param entity
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void save(RequestMmsEntity entity) throws IOException, UserCancelException {
        // For an entry already on the device, the early return still runs the finally block, so
        // the cache directory is wiped after every entry whatever the outcome.
        try {
			if (existAndUpdate(entity)) {
				return;
			}
			File root = getPackageReader().getMmsDir();
			File file = new File(root, entity.tmpFilepath);
			// The canonical-path check rejects a tmpFilepath that resolves outside the package's
			// MMS directory, for example one containing "../". An entry whose archive is missing
			// is skipped without being counted.
			if (isInsideDir(root, file) && file.exists()) {
				String zipTmpPath = MmsFileUtil.getTmpFilePath();
				// getTmpFilePath ends in "tmp" with no separator, so a date of 1500 gives
				// ".../files/mms/tmp1500" as the extraction directory.
				zipTmpPath += entity.date; // 以时间戳作为子目录
				ZipManager zipManager = new ZipManager();
				zipManager.releaseZipToFile(file.getAbsolutePath(), zipTmpPath);
				mmsDao.createMms(mContext, entity, new File(zipTmpPath));
				countOfAdd++;
				// Checked only after a message is created and counted, so the current entry is
				// committed before the cancel stops the loop.
				if (isCancelled()) {
					throw new UserCancelException();
				}
			}
		} catch (IOException e) {
			// 回滚机制
			mmsDao.removeDamagedDataAfterException(mContext, entity);
			// Rethrown after removing the partly written message, so startTask turns it into a
			// result code. An IllegalStateException from existAndUpdate is unchecked and skips
			// this rollback.
			throw e;
		} finally {
			// 清理彩信缓存目录
			MmsFileUtil.deleteMmsCacheDir();
		}
	}

    /**
     * Canonical paths resolve ".." and symbolic links. Adding a trailing separator stops base
     * "/a/mms" from accepting "/a/mms2/x". A null dir falls back to the canonical current
     * directory.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Only the first local message with the same address, type and date is checked. The entry
     * counts as an update only when its locked flag differs. It returns true for any match, so
     * save then skips creating it.
     */
    private boolean existAndUpdate(RequestMmsEntity entity) {
        boolean redundant = false;
        for (RequestMmsEntity local : localEntities) {
            if (entity.getAddress().equals(local.getAddress()) && (entity.getType() == local.getType())
                    && entity.getDate() == local.getDate()) {
                redundant = true;
                // 判断locked是否相同
                if (entity.locked != local.locked) {
                    long date = entity.date;
                    int type = entity.type;
                    String address = entity.address;
                    try {
                        mmsDao.updateMms(mContext, date , type, address);
                    } catch (JSONException e) {
                        throw new IllegalStateException("Unexcepted JSONException occured", e);
                    }
                    countOfUpdate++;
                }
                break;
            }
        }
        return redundant;
    }

    /**
     * Passes the package path from problemResolver to the temporary-file check, or null when no
     * resolver is set.
     */
    @Override
    protected void beforeTask() throws IOException {
    	// 检测临时文件
        if (problemResolver != null) {
            String filePath = (String) problemResolver.resolve("GET_PACKAGE_PATH", null);
            SDCardBackupUtil.detectTmpFile(mContext, filePath);
        } else {
            SDCardBackupUtil.detectTmpFile(mContext, null);
        }
    }

    /**
     * Adds counts and elapsed time to the finish bundle, using its own key spelling for the update
     * count.
     */
    protected void addOtherFinishParam(Bundle params) {
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfupadte", countOfUpdate);
        params.putLong("costTime", (System.currentTimeMillis() - startTime));
    }

    @Override
    protected void notifyStepProgress(float stepProgress) {
        switch (progressStep) {
        case PROGRESS_STATUS_START:
            notifyProgress(0);
            break;
        case STEP_ONGOING_RESTOREING:
            notifyProgress(20 + 80 * stepProgress);
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        default:
            Log.e(TAG, "MmsSDcardRestoreTask notifyStepProgress, " +
            		"this log shoud not be printed, there must be some unexcepted ERROR.");
            break;
        }

    }

}
