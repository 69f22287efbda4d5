/*
 * Runs one two-way contact sync: it pushes local changes to the contact cloud, then pulls cloud
 * changes into the phone's contacts provider, using the change lists that a
 * ContactChecksumPerformer already worked out. startTask runs the backup, checks for cancellation,
 * then runs the restore. Each direction buffers contacts in a request object, sends a page
 * whenever the buffer reaches a multiple of 1000 entries, and sends the rest at the end. Server
 * replies become local sid mappings or batched ContentProviderOperations. Progress, operation
 * counts and batches of collected contact names reach the listener through notifyStepProgress,
 * notifyProgress and getParams, which share the name list and the current progress step.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Contact sync task that walks the backup then restore steps, each mapped to its own range of the
 * 0–100 progress bar.
 */
public class ContactSyncPerformer extends CloudTask {

	/**
	 * Pending provider operations are flushed once the list grows past this size, so a batch is
	 * written when it reaches 101 operations.
	 */
	protected static final int CONTACT_DB_COMMIT_SIZE = 100;

	/**
	 * Page size shared by backup and restore: a request is sent whenever its buffered contact
	 * count is a positive multiple of this value.
	 */
	private static final int CONTACT_BACKUP_PAGE_SIZE = 1000;

	/**
	 * This and the following seven keys name the operation counters that getParams puts into the
	 * result bundle.
	 */
	public static final String CONTACT_CLOUD_ADD = "CONTACT_CLOUD_ADD";

	public static final String CONTACT_CLOUD_DELETE = "CONTACT_CLOUD_DELETE";

	public static final String CONTACT_CLOUD_DIFF = "CONTACT_CLOUD_DIFF";

	public static final String CONTACT_CLOUD_MERGE = "CONTACT_CLOUD_MERGE";

	public static final String CONTACT_LOCAL_ADD = "CONTACT_LOCAL_ADD";

	public static final String CONTACT_LOCAL_DELETE = "CONTACT_LOCAL_DELETE";

	public static final String CONTACT_LOCAL_DIFF = "CONTACT_LOCAL_DIFF";

	public static final String CONTACT_LOCAL_MERGE = "CONTACT_LOCAL_MERGE";

	/**
	 * Progress step ids, in the order the task moves through them: prepare maps to 0–10, server to
	 * 10–30 and restore to 30–100 in notifyStepProgress.
	 */
	public static final int ONGOING_C_SYNC_PREPARE = 2;

	public static final int ONGOING_C_SYNC_SERVER = 3;

	public static final int ONGOING_C_SYNC_RESTORE = 4;

	/**
	 * Guards nameList, which visitor callbacks add to and getParams drains.
	 */
	private Lock lockForNameList = new ReentrantLock();

	/**
	 * Contact names gathered during backup and restore, handed to the listener in batches through
	 * getParams.
	 */
	private List<CharSequence> nameList = new ArrayList<CharSequence>();

	/**
	 * Set only for the length of one flushNameList call, so that getParams hands over a name batch
	 * smaller than 20.
	 */
	private boolean finishBuild = false;

	private StepProgressListener stepProgressListener;

	/**
	 * Change lists (cloud add, diff and delete plus server add, diff and delete) and the sync
	 * type, produced by the checksum step; both directions read from them.
	 */
	protected SyncChecksumResponse contactChecksumResponse;

	protected SyncChecksumRequest contactChecksumRequest;

	/**
	 * Takes over the checksum performer's response, request and local merge count, so that
	 * performer must have finished its work before this task is built.
	 */
	public ContactSyncPerformer(Context mContext,
			StepProgressListener stepProgressListener,
			ContactChecksumPerformer checksumPerformer) {
		super(mContext);
		contactDao = BizFactory.newRawContactDao(mContext);
		this.stepProgressListener = stepProgressListener;
		contactChecksumResponse = checksumPerformer.getChecksumResponse();
		contactChecksumRequest = checksumPerformer.getChecksumRequest();
		opLocalMergeCount = checksumPerformer.getLocalMergeGroupCount();
		this.checksumPerformer = checksumPerformer;
	}

	/**
	 * Backup runs before restore; the cancel check between them keeps a cancelled task from
	 * starting the restore step.
	 */
	@Override
	protected void startTask() throws BusinessException, IOException {

		// 备份步骤
		doBackup();

		// 检测取消事件
		checkCancelOperation();

		// 恢复步骤
		doRestore();

	}

	/** 备份步骤 */
	protected void doBackup() throws BusinessException, IOException {
		// Moving to the prepare step first makes later notifyStepProgress calls map into the 0–10
		// range.
		setProgressStep(ONGOING_C_SYNC_PREPARE);

		long startbuild = System.currentTimeMillis();
		// The sum of the three cloud change lists is the denominator for backupCur-based progress
		// in the delete, add and diff builders.
		backupTotal = getBackupCount();
		// step1:准备从客户端收集本地联系人到contact
		String deviceId = LSFUtil.getDeviceId(mContext);
		ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);

		// step3:准备从客户端收集本地联系人到contact
		if (contactChecksumResponse.getSyncType() == SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP) {
			// A first backup ignores the change lists and sends every visible local contact,
			// paging as it goes.
			buildAddContactFirstBackup(requestBody);
		} else {
			// 本地删除的 --> 云端也删除
			buildCDeleteContactsX(requestBody,
					contactChecksumResponse.getContactCDel());

			// step3:准备从客户端收集新增的联系人到contact
			buildCAddContactsX(requestBody,
					contactChecksumResponse.getContactCAdd());

			// step3:准备从客户端收集修改的联系人到contact
			buildCDiffContactsX(requestBody,
					contactChecksumResponse.getContactCDiff());
		}

		// A page failure inside a traversal callback can only stop the traversal, so it is stored
		// in pageBackupError and raised here once the traversal has returned.
		if (pageBackupError != null) {
			throw new BusinessException(pageBackupError);
		}

		// Hands over any names still buffered before the request goes out.
		flushNameList();

		// step3:判空,即如果本地没有任何修改，则不用发送请求了
		if (!requestBody.hasBackupData()) {

			// 本次联系人同步，无需备份到LCS,直接成功
			result = RESULT_OK;

		} else {
			// Only the unsent remainder is sent here; full pages were already sent and cleared
			// during the traversal.
			long endbuild = System.currentTimeMillis();
			Log.d("DEBUG_TAG", "ContactBackupRequest:" + (endbuild - startbuild));
			// step3:发送缓存中的联系人数据到LCS进行备份
			ContactBackupResponse backupResponse = doBackupNetRequest(requestBody);

			// step7:持久化备份的联系人到本地数据库
			long endResp = System.currentTimeMillis();
			Log.d("DEBUG_TAG", "doBackupNetRequest:" + (endResp - endbuild));
			// Maps the server's answer back into local sid bookkeeping and deletions.
			onSaveBackupedContact(backupResponse);
			Log.d("DEBUG_TAG",
					"onSaveBackupedContact:"
							+ (System.currentTimeMillis() - endResp));

		}
	}

	/**
	 * Counts the cloud-side changes; null lists are not handled here, although the build methods
	 * accept them.
	 */
	protected int getBackupCount() {
		return contactChecksumResponse.getContactCAdd().size()
				+ contactChecksumResponse.getContactCDiff().size()
				+ contactChecksumResponse.getContactCDel().size();
	}

	/**
	 * The visitor's return value controls the traversal: buildBackupContact returns false on
	 * cancel or page failure, which ends the walk early.
	 */
	private void buildAddContactFirstBackup(final ContactBackupRequest request) {
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
				// Progress comes from the traversal's own position, e.g. contact 250 of 1000 gives
				// 0.25, shown as 2 in the prepare range.
				notifyStepProgress(cur / (total * 1.0f));
				return buildBackupContact(request, contact, datas);
			}
		});

	}

	/**
	 * Running backup progress: the delete, add and diff builders increment backupCur once for each
	 * item against this total.
	 */
	int backupTotal = 0;

	int backupCur = 0;

	/**
	 * Holds the first non-cancel exception from a backup page send, for doBackup to rethrow.
	 */
	private Exception pageBackupError;

	/**
	 * 本地删除的 --> 云端也删除
	 * 
	 * @param requestBody
	 * @param sids
	 */
	protected void buildCDeleteContactsX(ContactBackupRequest requestBody,
			List<Long> sids) {
		// A null or empty list adds nothing and leaves progress untouched.
		if (sids == null || sids.size() == 0) {
			return;
		}
		int total = sids.size();
		for (int i = 0; i < total; i++) {
			backupCur++;
			// With 4 items in backupTotal, the second delete gives 2/4 = 0.5 of the current step's
			// range.
			notifyStepProgress(1.0f * backupCur / backupTotal);
			Long sid = sids.get(i);
			requestBody.delContact(sid);
		}
	}

	/**
	 * 本地修改的 --> 云端也更新
	 * 
	 * @param requestBody
	 * @param sids
	 * @throws UserCancelException
	 */
	protected void buildCDiffContactsX(final ContactBackupRequest requestBody,
			List<Long> sids) throws UserCancelException {
		if (sids == null || sids.size() == 0) {
			return;
		}

		// Turns cloud sids into local contact ids; sids that have no local mapping (cid not
		// positive) are skipped.
		StringBuilder cidsBuilder = new StringBuilder();
		for (Long sid : sids) {
			int cid = PrivateContactData.getContactCid(mContext, String.valueOf(sid), getUserName(mContext));
			if (cid > 0) {
				cidsBuilder.append(cid).append(",");
			}
		}
		if (cidsBuilder.length() == 0) {
			return;
		}
		// Drops the trailing comma, e.g. "12,34," becomes "12,34", the id filter passed to the
		// traversal.
		cidsBuilder.deleteCharAt(cidsBuilder.length() - 1);
		// 准备联系人及其字段集
		contactDao.fastTraverseVisibleContact(
				new RawContactDao.ContactVisitor() {
					@Override
					public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
						backupCur++;
						notifyStepProgress(1.0f * backupCur / backupTotal);
						// Contacts are sent with an empty group id list, so group membership is
						// not part of a cloud update.
						List<Field> fields = new ArrayList<Field>();
						List<Long> groupIds = new ArrayList<Long>();
						for (Data data : datas) {
							Field field = Field.newInstance(data);
							if (field != null) {
								// Photo and group rows are left out of the uploaded fields; name
								// rows are still uploaded and also collected for the listener.
								if (!"IMAGE".equals(field.mimetype) && !"GROUP".equals(field.mimetype)) {
									fields.add(field);
								}
								// 收集姓名
								if ("NAME".equals(field.mimetype)) {
									addToNameList(data.data1);
								}
							} else {
								Log.d("ContactBackupTask","Unknown client field:" + data);
							}
						}
						// Sends the contact as an update keyed by its local id and its sourceid;
						// this path does not go through checkOrDoPageBackupContact, so diffs are
						// not paged.
						requestBody.updateContact(contact.cid, contact.starred != 0, fields, groupIds, contact.sourceid);
						// Returning false once cancelled stops the traversal.
						return !isCancelled();
					}
				}
				, cidsBuilder.toString()
		);
	}

	/**
	 * 本地新增的进行 --> 云端也新增
	 * 
	 * @param request
	 * @param addCids
	 * @throws UserCancelException
	 */
	protected void buildCAddContactsX(final ContactBackupRequest request,
			List<Integer> addCids) throws UserCancelException {
		if (addCids == null || addCids.size() == 0) {
			return;
		}
		// Builds a comma-separated id filter such as "5,9" from the local ids the checksum step
		// marked as new.
		StringBuilder idsBuilder = new StringBuilder();
		for (Integer cid : addCids) {
			idsBuilder.append(cid).append(",");
		}
		idsBuilder.deleteCharAt(idsBuilder.length() - 1);
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
				backupCur++;
				notifyStepProgress(1.0f * backupCur / backupTotal);
				return buildBackupContact(request, contact, datas);
			}
		}, idsBuilder.toString());

		// Turns a cancel that stopped the traversal early into an exception for the caller.
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * backup分页写法
	 * 
	 * @param request
	 * @param contact
	 * @param datas
	 */
	private boolean buildBackupContact(ContactBackupRequest request,
			RawContact contact, List<Data> datas) {
		// An exception while converting one contact is printed and that contact is dropped, but
		// the traversal goes on.
		try {
			List<Field> fields = new ArrayList<Field>();
			List<Long> groupIds = new ArrayList<Long>();
			for (Data data : datas) {
				Field field = Field.newInstance(data);
				if (field != null) {
					if (!"IMAGE".equals(field.mimetype)
							&& !"GROUP"
									.equals(field.mimetype)) {
						fields.add(field);
					}

					// 收集姓名
					if ("NAME".equals(field.mimetype)) {
						addToNameList(data.data1);
					}
				} else {
					Log.d("ContactBackupTask", "Unknown client field:" + data);
				}
			}
			// 只备份[cid,fields]到服务器
			request.addContact(contact.cid, contact.starred != 0, fields,groupIds);
		} catch (Exception e) {
			// A contact that fails is skipped here, yet the paging check below still runs.
			e.printStackTrace();
		}

		// Short-circuit order matters: once cancelled, no further page is sent.
		return (!isCancelled()) && checkOrDoPageBackupContact(request);
	}

	/**
	 * 备份分页方法
	 * 
	 * @param requestBody
	 */
	private boolean checkOrDoPageBackupContact(ContactBackupRequest requestBody) {
		try {
			// With 2500 contacts, pages go out at 1000 and 2000, each followed by a clear, and the
			// last 500 are left for doBackup to send.
			int len = requestBody.queryBackupSize();
			// Zero never triggers a send, so an empty buffer is never posted.
			if (len > 0 && len % CONTACT_BACKUP_PAGE_SIZE == 0) {
				ContactBackupResponse backupResponse = doBackupNetRequest(requestBody);
				onSaveBackupedContact(backupResponse);

				// clear
				requestBody.clearContactArray();
			}
			// True tells the traversal to go on; every failure path below returns false to stop
			// it.
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = RESULT_CANCEL;
		} catch (Exception e) {
			e.printStackTrace();
			// An error while cancelled is reported as a cancel, not as a network error, and
			// pageBackupError stays null.
			if (isCancelled()) {
				result = RESULT_CANCEL;
			} else {
				result = RESULT_ERROR_NETWORK;
				pageBackupError = e;
			}
		}

		return false;
	}

	/**
	 * step3:发送缓存中的联系人数据到LCS进行备份
	 * 
	 * @param requestBody
	 * @throws IOException
	 * @throws BusinessException
	 */
	private ContactBackupResponse doBackupNetRequest(
			ContactBackupRequest requestBody) throws BusinessException,
			IOException {
		// Only the first page moves to the server step and starts the simulated progress; later
		// pages stay in the same step.
		if (curProgressStep < ONGOING_C_SYNC_SERVER) {
			setProgressStep(ONGOING_C_SYNC_SERVER);
			startVirtualNetWorkTask();
		}

		// 执行网络请求
		checkCancelOperation();
		BizURIRoller roller = getURIRoller("v5/contactbackup.action");
		// Posts the request bytes to the backup endpoint; the URL gets "?gzip=true" from
		// getURIRoller.
		String json = postForText(roller, requestBody.toBytes(), true);
		// Stops the simulated progress as soon as the reply text is in.
		stopVirtualNetWorkTask();
		try {
			ContactBackupResponse response = new ContactBackupResponse(json);
			// A non-zero result code is turned into a BusinessException that carries the raw JSON
			// reply.
			if (response.getResult() != 0) {
				throw new BusinessException(json);
			}
			return response;
		} catch (JSONException e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * Loop flag for virtualNetWork; startVirtualNetWorkTask sets it and stopVirtualNetWorkTask
	 * clears it.
	 */
	private boolean doingNetWork = true;

	/**
	 * Fills the server step with steadily rising progress while a backup request is in flight,
	 * since the post itself reports none.
	 */
	Runnable virtualNetWork = new Runnable() {
		float step = 0.05f;

		@Override
		public void run() {
			do {
				float curProgress = 0.0f;
				// Adds 0.05 every 100 ms; the loop ends on stop, on cancel, or once progress
				// passes 1, after roughly 20 ticks or about two seconds.
				while (doingNetWork && !isCancelled()) {
					curProgress += step;
					if (curProgress > 1) {
						break;
					}
					notifyStepProgress(curProgress);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (false);
		}
	};

	/**
	 * Runs the animation on a single-thread executor; shutdown lets the queued task finish and
	 * then ends the thread.
	 */
	protected void startVirtualNetWorkTask() {
		doingNetWork = true;
		ExecutorService exec = Executors.newFixedThreadPool(1);
		exec.execute(virtualNetWork);
		exec.shutdown();
	}

	protected void stopVirtualNetWorkTask() {
		doingNetWork = false;
	}

	/**
	 * 持久化备份的联系人到本地数据库
	 * 
	 * @param backupResponse
	 * @throws BusinessException
	 */
	protected void onSaveBackupedContact(CommonSyncResponse backupResponse)
			throws BusinessException {
		// Deletions requested by the server pile up here and are written in batches of just over
		// 100.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Inside the server step, 0.6 shows as 22 and the later 0.8 as 26.
		notifyStepProgress(0.6f);
		backupResponse.traverseContact(new ContactProtocol.Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				// The server told us to delete this contact: find the local id mapped to the sid,
				// queue the provider delete, and drop the mapping.
				if ("delete".equals(bundle.getString("op"))) {
					opBackupDeleteCount++;
					Integer cid = PrivateContactData.getContactCid(mContext, String.valueOf(bundle.getLong("sid")), getUserName(mContext));
					if (cid != null && cid > 0) {
						ops.add(contactDao.newDeleteOpertion(cid));
						PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
					}
				} else if ("add".equalsIgnoreCase(bundle.getString("op"))) {
					// Adds and updates only record the sid the server gave the local id; the
					// contact row itself is not changed.
					opBackupAddCount++;
					updateRawContactSID(bundle);
				} else if ("update".equalsIgnoreCase(bundle.getString("op"))) {
					opBackupUpdateCount++;
					updateRawContactSID(bundle);
				}
				// Writing a batch inside the callback keeps the list small; a database failure
				// sets RESULT_ERROR_BIZ and returning false stops the traversal.
				if (ops.size() > CONTACT_DB_COMMIT_SIZE) {
					try {
						digestDBBatchOperation(ops);
					} catch (BusinessException e) {
						result = RESULT_ERROR_BIZ;
						// 中断备份请求
						return false;
					}
				}
				// 中断备份请求
				return !isCancelled();
			}

			private void updateRawContactSID(final Bundle bundle) {
				PrivateContactData.setContactSid(mContext, bundle.getInt("cid"), String.valueOf(bundle.getLong("sid")), getUserName(mContext));
			}

		});

		// Progress is raised before the cancel check, so the bar moves even when the run stops
		// here.
		notifyStepProgress(0.8f);

		if (isCancelled()) {
			throw new UserCancelException();
		}

		// Writes whatever deletions are left; an empty list writes nothing.
		digestDBBatchOperation(ops);
	}

	/**
	 * These counters are filled while server replies are handled and are reported by getParams.
	 */
	private int opBackupAddCount;

	private int opBackupDeleteCount;

	private int opBackupUpdateCount;

	/**
	 * Reported under CONTACT_CLOUD_MERGE; nothing in this class changes it.
	 */
	private int opCloudMergeCount;

	/**
	 * Fetched from the checksum performer on each restore save and used to match cloud contacts to
	 * local ones by content.
	 */
	private ContactChangeVerifyChecksumBuilder checksumBuilder;

	/**
	 * Copied from the checksum performer in the constructor and reported as CONTACT_LOCAL_MERGE.
	 */
	private int opLocalMergeCount;

	protected void doRestore() throws BusinessException, IOException {
		// Moving into the restore step first reports the backup step as done at 30.
		setProgressStep(ONGOING_C_SYNC_RESTORE);
		// step1:准备从客户端收集本地联系人
		String deviceId = LSFUtil.getDeviceId(mContext);
		ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId);

		// step2:缓存云端修改的联系人
		restoreTotal = getRestoreCount();
		// Changed contacts are only queued by sid here; the server sends back their full data.
		buildSDiffRequest(requestBody, contactChecksumResponse.getContactSDiff());

		// step3:删除云端已删除的本地联系人
		buildSDelete(contactChecksumResponse.getContactSDel());

		// step4:添加云端新增的联系人到本地
		buildSAddRequest(requestBody, contactChecksumResponse.getContactSAdd());

		// 无需恢复的数据
		if (!requestBody.hasRestoreData()) {
			// 本次无需同步，直接成功返回
			result = RESULT_OK;
		} else {
			ContactRestoreResponse response = doRestoreNetRequest(requestBody);
			// step8:持久化恢复的联系人到本地数据库
			onSaveRestoreContact(response);
			// Hands over the remaining names only after the final restore page has been saved.
			flushNameList();
		}
	}

	private void flushNameList() {
		// finishBuild is set only for the length of this progress call, letting notifyProgress
		// send a name batch smaller than 20.
		finishBuild = true;
		notifyStepProgress(1.0f);
		finishBuild = false;
		try {
			// Waits two seconds after handing over the names.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restore progress is restoreCur over restoreTotal; deletions and each contact saved from a
	 * reply both increment restoreCur.
	 */
	int restoreTotal = 0;

	int restoreCur = 0;

	/**
	 * Counts the server-side changes: diffs, deletions and additions.
	 */
	protected int getRestoreCount() {
		return contactChecksumResponse.getContactSDiff().size()
				+ contactChecksumResponse.getContactSDel().size()
				+ contactChecksumResponse.getContactSAdd().size();
	}

	/**
	 * 云端修改的 --> 本地也更新
	 * 
	 * @param requestBody
	 * @param sids
	 * @throws BusinessException
	 */
	protected void buildSDiffRequest(ContactRestoreRequest requestBody, List<Long> sids)
			throws BusinessException {
		// A null or empty list queues nothing.
		if (sids == null || sids.size() == 0) {
			return;
		}
		// Each sid is queued and the buffer is paged, so 1000 diffs trigger one request plus save
		// before the next sid is added.
		for (Long sid : sids) {
			// 缓存该联系人
			requestBody.addRawContact(String.valueOf(sid));
			// 检测缓存是否满一页
			if (!checkOrDoPageRestoreContact(requestBody)) {
				// Checks for cancellation before turning the page failure into a
				// BusinessException.
				checkCancelOperation();
				throw new BusinessException("contact restore page failed");
			}
		}
	}

	/**
	 * Counts local deletions made because the contact was deleted in the cloud.
	 */
	protected int opRestoreDeleteCount;

	private int opRestoreAddCount;

	private int opRestoreUpdateCount;

	/**
	 * 云端删除的 --> 本地也删除
	 * 
	 * @param sids
	 * @throws BusinessException
	 */
	protected void buildSDelete(List<Long> sids) throws BusinessException {
		// Deletions need no server round trip; they are applied locally right away.
		if (sids == null || sids.size() == 0) {
			return;
		}
		// Holds the provider delete operations for this pass; it is written once it exceeds 100
		// and again after the loop.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Long sid : sids) {
			Integer cid = PrivateContactData.getContactCid(mContext, String.valueOf(sid), getUserName(mContext));
			// Sids with no local mapping are skipped entirely and do not advance restore progress.
			if (cid != null && cid > 0) {
				restoreCur++;
				notifyStepProgress(1.0f * restoreCur / restoreTotal);
				opRestoreDeleteCount++;
				ops.add(contactDao.newDeleteOpertion(cid));
				PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
				// Recording the deleted id stops a later content-checksum match from updating a
				// contact already deleted in this run.
				deletedCids.add(cid);
			}
			// Same threshold as elsewhere: a write happens when 101 operations are pending.
			if(ops.size()>CONTACT_DB_COMMIT_SIZE){
				// 执行批量删除
				digestDBBatchOperation(ops);
			}
		}
		// Writes the remaining deletions; an empty list returns without touching the database.
		digestDBBatchOperation(ops);
	}

	/**
	 * 云端新增的进行 --> 本地也新增
	 * 
	 * @param requestBody
	 * @param sids
	 * @throws BusinessException
	 */
	protected void buildSAddRequest(ContactRestoreRequest requestBody, List<Long> sids)
			throws BusinessException {
		// A null or empty list queues nothing.
		if (sids == null || sids.size() == 0) {
			return;
		}
		// Cancellation is checked before each sid, so a cancel stops queuing between contacts.
		for (Long sid : sids) {
			// 检测是否取消
			checkCancelOperation();
			// 缓存该联系人
			requestBody.addRawContact(String.valueOf(sid));
			// 检测缓存是否满一页
			if (!checkOrDoPageRestoreContact(requestBody)) {
				checkCancelOperation();
				throw new BusinessException("contact restore page failed");
			}
		}
	}

	/**
	 * 分页写法
	 * 
	 * @param requestBody
	 * @throws BusinessException
	 */
	private boolean checkOrDoPageRestoreContact(ContactRestoreRequest requestBody)
			throws BusinessException {
		// Same paging rule as backup: at a multiple of 1000 queued sids, the page is fetched,
		// saved locally and cleared.
		try {
			int len = requestBody.queryRestoreSize();
			if (len > 0 && len % CONTACT_BACKUP_PAGE_SIZE == 0) {
				ContactRestoreResponse backupResponse = doRestoreNetRequest(requestBody);
				onSaveRestoreContact(backupResponse);
				// clear
				requestBody.clearContactArray();
			}
			// True lets the caller keep queuing; the failure paths below return false, and the
			// caller then throws.
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = RESULT_CANCEL;
		} catch (BusinessException e) {
			// Business errors pass straight up to the caller instead of becoming a false return.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			if (isCancelled()) {
				result = RESULT_CANCEL;
			} else {
				result = RESULT_ERROR_NETWORK;
			}
		}
		return false;
	}

	private ContactRestoreResponse doRestoreNetRequest(
			ContactRestoreRequest requestBody) throws BusinessException,
			IOException {
		// Checks for cancellation before posting, so a cancelled run sends no further restore
		// page.
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// Posts to the restore endpoint; the server answers with the full contact data for the
		// queued sids.
		BizURIRoller roller = getURIRoller("v5/contactrevert.action");
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			ContactRestoreResponse response = new ContactRestoreResponse(json);
			// 判断服务端返回结果
			if (response.getResult() != 0) {
				// A non-zero result code, or a reply that is not valid JSON, becomes a
				// BusinessException that carries the raw reply.
				throw new BusinessException(json);
			}
			return response;
		} catch (JSONException e) {
			throw new BusinessException(json);
		}
	}

	// 记录新增操作的下标与sid
	private List<Long[]> operationIndex2SidList = new ArrayList<Long[]>();

	/**
	 * Local contact ids deleted during this restore, checked before a content-checksum match is
	 * used.
	 */
	protected List<Integer> deletedCids = new ArrayList<Integer>();

	protected void onSaveRestoreContact(CommonSyncResponse syncResponse) throws BusinessException {

		// Refreshed on each save; when null, content matching is skipped and unmatched contacts
		// are added.
		checksumBuilder = checksumPerformer.getChecksumBuilder();
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		syncResponse.traverseContact(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {

				// step8:遍历云端的联系人同步到本地
				Contact c = (Contact) bundle.get("ct");
				buildContactRestoreOperations(ops, c);
				// 进度
				restoreCur++;
				// With restoreTotal 200, the 100th saved contact gives 0.5, shown as 35 + 30 = 65.
				notifyStepProgress(restoreCur / (restoreTotal * 1.0f));

				// Committing here also resolves new contact ids through operationIndex2SidList; a
				// failure sets RESULT_ERROR_BIZ and stops the traversal.
				if (ops.size() > CONTACT_DB_COMMIT_SIZE) {
					try {
						commit(ops);
					} catch (BusinessException e) {
						result = RESULT_ERROR_BIZ;
						return false;
					}
				}
				// 中断恢复请求
				return !isCancelled();
			}

		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
		commit(ops);
	}

	private void buildContactRestoreOperations(List<ContentProviderOperation> ops,
			Contact c) {
		String sid = c.sourceid;
		// Cloud deletions were already handled by buildSDelete, so such entries are skipped here.
		if ("delete".equalsIgnoreCase(c.op)) {
			return;
		}
		// 清理上一次miss掉的
		if (contactChecksumRequest.getContactLocalDeleteSid().contains(
				Long.valueOf(sid))) {
			// A sid the checksum request lists as locally deleted loses its stale cid mapping, so
			// the contact is matched again from scratch.
			PrivateContactData.delContactCid(mContext, sid, getUserName(mContext));
		}
		// The first choice is a direct sid-to-cid mapping kept by PrivateContactData.
		Integer cid = PrivateContactData.getContactCid(mContext, sid, getUserName(mContext));

		// A positive mapped cid means the contact exists locally and gets updated in place.
		if (cid != null && cid > 0) {
			// restore update
			opRestoreUpdateCount++;
			restoreDiffContact(ops, c, cid);
		} else {
			// get by coreChecksum
			if (null != checksumBuilder) {
				// Without a mapping, the contact's core checksum is computed from its fields and
				// used to look for a local contact with the same content.
				String coreChecksum = checksumBuilder.computeCoreChecksum(c.fields);
				cid = checksumBuilder.getCidByCoreChecksumKey(coreChecksum);
			}

			// A content match is used only if that contact was not deleted earlier in this run;
			// otherwise the cloud contact is added as new.
			if (cid != null && cid > 0 && !deletedCids.contains(cid)) {
				opRestoreUpdateCount++;
				restoreDiffContact(ops, c, cid);
			} else {
				// restore add
				opRestoreAddCount++;
				restoreAddContact(ops, c, sid);
			}
		}
	}

	private void restoreAddContact(List<ContentProviderOperation> ops, Contact c, String sid) {
		// 插入联系人前,先判断是否存在相同的sid
		int cid = contactDao.queryContactCId(c.sourceid);
		// A local raw contact that already has this sourceid is deleted first, so the insert does
		// not create a duplicate.
		if (cid > 0) {
			ops.add(contactDao.newDeleteOpertion(cid));
			PrivateContactData.delContactSid(mContext, cid, getUserName(mContext));
		}
		// 缓存同步结果
		Long[] idx2sid = { (long) ops.size(), Long.parseLong(sid) };
		operationIndex2SidList.add(idx2sid);

		// Names are read from data2 of the name rows as they are built and passed to the
		// listener's name list.
		contactDao.buildCreateContactOpertions(ops, c, new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				if ("vnd.android.cursor.item/name"
						.equals(data.mimetype)) {
					addToNameList(data.data2);
				}
				return true;
			}
		});
	}

	private void restoreDiffContact(List<ContentProviderOperation> ops, Contact c,
			Integer cid) {
		// Points the cloud contact at the chosen local id so the field operations below target
		// that contact.
		c.cid = cid;
		// 更新Contact
		RawContact rawcontact = new RawContact();
		rawcontact.cid = c.cid;
		rawcontact.starred = c.starred;
		rawcontact.sourceid = c.sourceid ;
		// Clearing deleted and dirty along with starred marks the row as live and in step with the
		// cloud.
		rawcontact.deleted = 0;
		rawcontact.dirty = 0;
		// The update touches only these three columns of the raw contact row.
		ops.add(contactDao.newUpdateOpertion(rawcontact, new String[] { "starred", "deleted", "dirty" }));
		// Saves the sid mapping for the chosen local id right away, before the batch is written.
		contactDao.updateContactGSid(rawcontact);
		// step1:删除该联系人非头像和group的字段
		contactDao.buildDeleteNotGroupPortraitFieldsOpertions(ops, c);
		// step2:build插入该联系人的所有字段
		contactDao.buildCreateFieldsOpertions(ops, c, new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				if ("vnd.android.cursor.item/name"
						.equals(data.mimetype)) {
					addToNameList(data.data2);
				}
				return true;
			}
		});
	}

	private void commit(List<ContentProviderOperation> ops)
			throws BusinessException {
		// Writes the batch, then gives each newly added contact its sid from the insert results.
		ContentProviderResult[] results = digestDBBatchOperation(ops);
		try {
			// A null result means nothing was written, so no new ids can be resolved.
			if (results != null) {
				for (Long[] idx2sid : operationIndex2SidList) {
					Long opPosition = idx2sid[0];
					Long gsid = idx2sid[1];
					if (opPosition == null || gsid == null) {
						continue;
					}
					// Path segment 1 of the insert URI is the new row id, e.g.
					// ".../raw_contacts/57" gives 57.
					Integer gcid = Integer.valueOf(results[opPosition.intValue()]
							.uri.getPathSegments().get(1));
					RawContact rawcontact = new RawContact(gcid,
							String.valueOf(gsid));
					contactDao.updateContactGSid(rawcontact);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The index list is cleared in every case, since its positions are only valid for the
			// batch just written.
			operationIndex2SidList.clear();
		}
	}

	protected BizURIRoller getURIRoller(String buzzURL) {
		// Every request asks for a gzip body by adding this query string to the endpoint path.
		String requestUrl = buzzURL + "?gzip=true";
		LcpConfigHub config = LcpConfigHub.init(mContext);
		LenovoId lenovoId = config.getLenovoId();
		return new BizURIRoller(LDSUtil.getContactServer(mContext), requestUrl,
				lenovoId, "contact.cloud.example");
	}

	protected ContentProviderResult[] digestDBBatchOperation(
			List<ContentProviderOperation> ops) throws BusinessException {
		// An empty list skips the database call and returns null, which commit treats as nothing
		// to map.
		if (ops.size() == 0) {
			return null;
		}
		return ContactDButil.commitOperations(mContext, ops);
	}

	/**
	 * Data access for the raw contacts that backup reads and restore writes, created in the
	 * constructor.
	 */
	protected RawContactDao contactDao;

	/**
	 * Source of the change lists and of the checksum builder used for content matching.
	 */
	protected ContactChecksumPerformer checksumPerformer;

	private void addToNameList(String name) {
		// Adds under the lock so that getParams never copies and clears the list while a callback
		// is writing to it.
		lockForNameList.lock();
		nameList.add(name);
		lockForNameList.unlock();
	}

	@Override
	public Bundle getParams() {
		// Adds the eight operation counters to the base bundle under the CONTACT_* keys.
		Bundle bundle = super.getParams();
		bundle.putInt(CONTACT_CLOUD_ADD, opBackupAddCount);
		bundle.putInt(CONTACT_CLOUD_DIFF, opBackupUpdateCount);
		bundle.putInt(CONTACT_CLOUD_DELETE, opBackupDeleteCount);
		bundle.putInt(CONTACT_CLOUD_MERGE, opCloudMergeCount);
		bundle.putInt(CONTACT_LOCAL_ADD, opRestoreAddCount);
		bundle.putInt(CONTACT_LOCAL_DIFF, opRestoreUpdateCount);
		bundle.putInt(CONTACT_LOCAL_DELETE, opRestoreDeleteCount);
		bundle.putInt(CONTACT_LOCAL_MERGE, opLocalMergeCount);
		lockForNameList.lock();
		// Names are handed over once exactly 20 are buffered, or during flushNameList when any are
		// buffered; they are copied into the bundle and the buffer is cleared.
		if (nameList.size() == 20 || (nameList.size() > 0 && finishBuild)) {
			bundle.putCharSequenceArrayList("CONTACT_NAME_LIST", new ArrayList<CharSequence>(nameList));
			nameList.clear();
		}
		lockForNameList.unlock();
		return bundle;
	}

	public void notifyStepProgress(float progress) {
		// Maps step-local progress in 0..1 onto the overall bar according to the current step.
		switch (getProgressStep()) {
		case PROGRESS_STATUS_START:
			notifyProgress(0.0f);
			break;
		case ONGOING_C_SYNC_PREPARE:
			notifyProgress((int) (1.0f * 10 * progress));
			break;
		case ONGOING_C_SYNC_SERVER:
			// Server step covers 10–30, e.g. 0.5 gives (int)10 + 10 = 20.
			notifyProgress((int) (2.0f * 10 * progress) + 10);
			break;
		case ONGOING_C_SYNC_RESTORE:
			// Restore step covers 30–100, e.g. 0.5 gives (int)35 + 30 = 65.
			notifyProgress((int) (7.0f * 10 * progress) + 30);
			break;
		// The final step id always reports 100.
		case Integer.MAX_VALUE:
			notifyProgress(100.0f);
			break;
		default:
			break;
		}
	}

	@Override
	protected void notifyProgress(float current) {
		// With no step listener, progress goes to the base class handling.
		if (stepProgressListener == null) {
			super.notifyProgress(current);
		} else {
			Bundle bundle = null;
			// The bundle goes along only when a name batch is ready, flagged with
			// CONTACT_FORCE_NOTIFY; otherwise the listener gets null.
			if (nameList.size() == 20 || (nameList.size() > 0 && finishBuild)) {
				bundle = getParams();
				bundle.putBoolean("CONTACT_FORCE_NOTIFY", true);
			}
			// Percent is passed as an int out of 100.
			stepProgressListener.onStepProgress((int) current, 100, bundle);
		}
	}

	@Override
	protected void setProgressStep(int progressStep) {
		// Steps only move forward; a lower or equal step id is ignored.
		if (progressStep > curProgressStep) {
			// The step being left is reported as complete, e.g. leaving prepare reports 10, so the
			// bar reaches the end of its range first.
			notifyStepProgress(1.0f);
			curProgressStep = progressStep;
			// Entering the final step reports 100 straight away.
			if (curProgressStep == Integer.MAX_VALUE) {
				notifyStepProgress(1.0f);
			}
		}
	}

	/**
	 * Left empty, so this task records nothing through reaperRecord.
	 */
	@Override
	protected void reaperRecord(String category, String action,
			String userName, int result, long cost, String operateType,
			int changeNum) {
	}
}
