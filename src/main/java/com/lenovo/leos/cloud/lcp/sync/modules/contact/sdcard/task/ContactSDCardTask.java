/*
 * Base for contact backup and restore tasks that work on SD card storage. The constructor sets up
 * a raw-contact DAO, a group DAO for the current user, and a checksum builder that reports back
 * through this task. Subclasses call buildContactChecksum to fill the shared checksum map and the
 * merge count. They queue ContentProviderOperations and hand them to batchCommit, which applies
 * them in chunks. Progress goes through notifySubProgress for the first 20 points and
 * notifyMainProgress for the rest, and getParams then exposes the counters, timing and result.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 基于本地存储介质之SDCARD的备份联系人操作器基类
 */
public abstract class ContactSDCardTask extends LocalTask {

	public static final String MODE_NAME = "contact-";
	protected static final String TMP_EXPORT_FORMAT = ".zip.tmp";
	protected static final int PHOTO_PAGE_NUMBER = 20;
	protected static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
	/**
	 * Chunk size used by batchCommit; each applyBatch call carries at most this many operations.
	 */
	protected int dbCommitSize = 150;
	/**
	 * getParams reports endTime minus startTime as costTime, so both stay 0 and give 0 unless a
	 * subclass sets them.
	 */
	protected long startTime = 0, endTime = 0, cost;

	/**
	 * Reported by getParams as countOfAdd, countOfUpdate and countOfDel.
	 */
	protected int opAddCount = 0, opUpdateCount = 0, opDeleteCount = 0;

	public static final String KEY_RESULT_LOCAL_MERGE = "result_local_merge";

	protected ContactChecksumBuilder checksumBuilder;

	/**
	 * Filled by buildContactChecksum from the builder's result; null until that method runs.
	 */
	protected Map<Integer, CheckSumVO> allChecksumVOMap;
	protected RawContactDao contactDao;
	protected GroupDao groupDao;
	/**
	 * Number of contact groups the checksum builder found mergeable; 0 when its list is null.
	 */
	private int localMergeGroupCount = 0;
	private String currentUser;

	public ContactSDCardTask(Context context, TaskID taskId) {
		super(taskId, context);
		contactDao = BizFactory.newRawContactDao(mContext);
		// getUserName caches the name in currentUser on its first call, so later calls skip the
		// lookup.
		groupDao = new GroupDaoImpl(context, getUserName(context));
		this.checksumBuilder = new ContactChecksumBuilder(context, this);
		// checksumStepProgressListener is already set here: field initializers run before the
		// constructor body, even though the field is declared further down.
		this.checksumBuilder.setStepProgressListener(checksumStepProgressListener);
	}

	@Override
	protected void beforeTask() throws IOException {
	}
	
	@Override
	protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "contactNum", "" + changeNum);
		// The user name and the change count go in slots 1 and 2, and the fixed token goes in slot
		// 5.
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		// The result is sent as its decimal string, and the cost is narrowed to int by intValue.
		TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(), params);
	}

	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putLong("costTime", endTime - startTime);
		bundle.putInt("result", result); //标志操作成功或失败
		bundle.putInt("countOfAdd", opAddCount);
		bundle.putInt("countOfUpdate", opUpdateCount);
		bundle.putInt("countOfDel", opDeleteCount);
		bundle.putInt(KEY_RESULT_LOCAL_MERGE, localMergeGroupCount);
		return bundle;
	}

	/**
	 * 创建contact的checksum对象，并统计可合并的联系人组数
	 *
	 * @param context
	 * @throws UserCancelException
	 */
	protected void buildContactChecksum(Context context) throws UserCancelException {
		// The builder reports its steps through checksumStepProgressListener, so this call drives
		// the 0–20 part of the progress.
		ContactChecksumBuilder.ChecksumResult result = this.checksumBuilder.buidChecksum();
		this.allChecksumVOMap = result.allContactChecksumObjectMap;
		this.localMergeGroupCount = result.canBeMergedContactChecksumList == null ? 0 : result.canBeMergedContactChecksumList.size();
	}

	/**
	 * 批量操作，每dbCommitSize条批量提交一次
	 *
	 * @param operations
	 */
	protected void batchCommit(List<ContentProviderOperation> operations) {
		int len = operations.size();
		if (len > 0) {
			// With dbCommitSize 150 and 320 operations, size is 2 and extraSize is 20. Copies of
			// [0,150) and [150,300) are committed, then [300,320). Since the chunks are copies,
			// the caller's list itself is left untouched on this path.
			if (len > dbCommitSize) {
				int extraSize = len % dbCommitSize;
				int size = len / dbCommitSize;
				for (int i = 0; i < size; i++) {
					List<ContentProviderOperation> subAction = new ArrayList<ContentProviderOperation>(operations.subList(i * dbCommitSize, (i + 1) * dbCommitSize));
					digestDBBatchOperation(subAction);
				}
				if (extraSize > 0) {
					List<ContentProviderOperation> subAction = new ArrayList<ContentProviderOperation>(operations.subList(size * dbCommitSize, len));
					digestDBBatchOperation(subAction);
				}
			} else {
				// At or below the chunk size, the caller's own list is passed, so
				// digestDBBatchOperation clears it.
				digestDBBatchOperation(operations);
			}
		}
	}

	/**
	 * sdk的批量提交操作，建议所有的ContentProviderOperation由applyBatch的连续操作搞定，
	 * 以提升效率
	 *
	 * @param opts 要执行的操作集合
	 * @return ContentProviderResult[] 返回执行结果
	 * @see #batchCommit(List)
	 */
	protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> opts) {
		if (opts != null && opts.size() > 0) {
			try {
				// opts must be an ArrayList for this cast. Any exception, including a failed cast
				// or batch, is printed, the list is cleared, the task's result becomes
				// RESULT_ERROR and null is returned.
				ContentProviderResult[] result = mContext.getContentResolver().applyBatch("com.android.contacts", (ArrayList<ContentProviderOperation>) opts);
				opts.clear();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				opts.clear();
				// A failed chunk does not stop batchCommit; any later chunks are still applied.
				this.result = RESULT_ERROR;
			}
		}
		return null;
	}

	private String getUserName(Context context) {
		if (currentUser == null) {
			currentUser = LSFUtil.getUserName(context);
		}
		return currentUser;
	}

	private StepProgressListener checksumStepProgressListener = new StepProgressListener() {
		@Override
		public boolean onStepProgress(int cur, int total, Bundle params) {
			// Turns the builder's cur/total into a fraction; for example, 3 of 10 steps gives 0.3
			// and an overall progress of 6.
			notifySubProgress(1.0f * cur / total);
			return true;
		}
	};

	/**
	 * 计算总进度的时候，该方法很方便
	 * 子进度占总进度的20%
	 *
	 * @param progress
	 */
	protected void notifySubProgress(float progress) {
		// Maps a fraction from 0.0 to 1.0 onto overall progress 0–20, with PHOTO_PAGE_NUMBER
		// serving as that 20-point share.
		super.notifyProgress((int) (PHOTO_PAGE_NUMBER * progress));
	}

	/**
	 * 计算总进度的时候，该方法很方便
	 * 主进度占总进度的80%
	 *
	 * @param progress
	 */
	protected void notifyMainProgress(int progress) {
		// Maps 0–100 onto 20–100; for example, 50 becomes 40 + 20 = 60, and with truncation 99
		// gives 79 + 20 = 99.
		int totalProgress = (int) (progress * 0.80) + PHOTO_PAGE_NUMBER;
		super.notifyProgress(totalProgress);
	}
}
