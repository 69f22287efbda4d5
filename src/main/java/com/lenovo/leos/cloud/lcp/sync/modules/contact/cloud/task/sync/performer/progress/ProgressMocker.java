/*
 * Simulates a 0–100 progress bar for a contact sync while the real task reports progress of its
 * own. A background ProgressUpdateThread adds one point per tick, reports it through
 * MockProgressListener, and sleeps for the current interval. estimateProgress sets that interval
 * from a cost estimate. The estimate is built from the contact and portrait checksums and the sync
 * rule stored in settings. After every tick, repairEstimateProgress compares the mock value with
 * the value passed to onTaskUpdateProgress and lengthens or shortens the interval. The interval
 * and both progress values are shared by the update thread, the estimate thread and the callers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.progress;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

/**
 *  Mock 并修正进度值更新
 * @ClassName ProgressMocker
 */
public class ProgressMocker{
	/**
	 * The interval is the sleep in milliseconds between one-point advances. It grows by 600 when
	 * the mock runs ahead, shrinks by 400 when it lags, and always stays within 200 to 6000 after
	 * a repair.
	 */
	private static final int STEP_PROGRESS_UPDATE_INTERNAL_INCREASE = 600;
	private static final int STEP_PROGRESS_UPDATE_INTERNAL_DECREASE = 400;
	private static final int MAX_PROGRESS_UPDATE_INTERNAL = 6000;
	private static final int MIN_PROGRESS_UPDATE_INTERNAL = 200;
	private int estimateProgressUpdateInternal;
	/**
	 * Starts at 1000 ms, so the bar gains about one point per second until estimateProgress or
	 * repairEstimateProgress changes it.
	 */
	private int currentProgressUpdateInternal = 1000;
	/**
	 * Last value sent to the listener. It is compared against currentTaskProgress to decide how to
	 * adjust the interval.
	 */
	private int currentMockProgress;
	private int currentTaskProgress;
	private Context context;
	private SyncChecksumResponse contactChecksum;
	private PhotoChecksumResponse portraitChecksum;
	private RawContactDao contactDao;
	private ProgressUpdateThread progressUpdate;
	private MockProgressListener mockProgressListener;
	/**
	 * The update thread is only created here. startProgress must be called once, because a Thread
	 * can be started only once.
	 */
	public ProgressMocker(Context context, MockProgressListener progressListener){
		this.context = context;
		contactDao = BizFactory.newRawContactDao(this.context);
		this.mockProgressListener = progressListener;
		progressUpdate = new ProgressUpdateThread();
	}
	public void startProgress(){
		progressUpdate.start();
	}
	/**
	 * Only clears the run flag, so the loop exits after its current sleep ends.
	 */
	public void endProgress(){
		progressUpdate.stopUpdate();
	}
	public void pauseProgress(){
		progressUpdate.pauseUpdate();
	}
	public void resumeProgress(){
		progressUpdate.resumeUpdate();
	}
	/**
	 * Runs the estimate on its own thread, because the first-backup path queries the local contact
	 * count through the DAO. The checksums are read when the thread runs, so they should be set
	 * beforehand or the estimate comes out as zero.
	 */
	public void estimateProgress(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				float estimateTime = computeSyncCost();	//seconds
				// The cast truncates the seconds before the multiplication. Example: 50 s of
				// estimated cost with the mock at 0 gives 50*1000/100 = 500 ms per point. With no
				// checksums the cost is 0 and so is the interval, which the next repair raises to
				// 200.
				estimateProgressUpdateInternal = (int) estimateTime * 1000 / (100 - currentMockProgress);  //Milliseconds
				currentProgressUpdateInternal = estimateProgressUpdateInternal;
			}
		}).start();
	}
	
	/**
	 * Sums backup and restore seconds, each computed from its own cost baseline.
	 */
	private float computeSyncCost(){
		float backupCost = computeBackupCost();
		float restoreCost = computeRestoreCost();
		return backupCost + restoreCost;
	}
	private float computeBackupCost(){
		int contactNumber = getBackupContact();
		int portraitNumber = getBackupPortrait();
		return BackupCostBaseline.computeBackupCost(contactNumber, portraitNumber);
	}
	private int getBackupContact(){
		int contactNumber = 0;
		// A null checksum counts as zero contacts.
		if (contactChecksum != null) {
			if (contactChecksum.getSyncType() == SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP) {
				contactNumber = contactDao.queryLocalContactNumber();
			}else{
				// The rule is re-read from settings on every call and defaults to
				// CONTACT_RULE_AUTO. LOCAL counts all six contact lists, CLOUD counts none, and
				// any other value counts only the CAdd, CDiff and CDel lists.
				int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_AUTO);
				switch (syncRule) {
				case ContactSyncTask.CONTACT_RULE_LOCAL:
					contactNumber = contactChecksum.getContactCAdd().size() + contactChecksum.getContactCDiff().size() + contactChecksum.getContactCDel().size()
							+ contactChecksum.getContactSAdd().size() + contactChecksum.getContactSDiff().size() +  contactChecksum.getContactSDel().size();
					break;
				case ContactSyncTask.CONTACT_RULE_CLOUD:
					contactNumber = 0;
					break;
				default:
					contactNumber = contactChecksum.getContactCAdd().size() + contactChecksum.getContactCDiff().size() + contactChecksum.getContactCDel().size();
					break;
				}
			}
		}
		return contactNumber;
	}
	private int getBackupPortrait(){
		int portraitNumber = 0;
		if (portraitChecksum != null) {
			// Follows the same rule switch as the contact count. LOCAL adds the CDiff and CAdd
			// sizes to the length of SDiff and the size of SDel, CLOUD counts zero, and the
			// default counts CDiff and CAdd only.
			int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_AUTO);
			switch (syncRule) {
			case ContactSyncTask.CONTACT_RULE_LOCAL:
				portraitNumber = portraitChecksum.getPortraitCDiff().size() + portraitChecksum.getPortraitCAdd().size() + portraitChecksum.getPortraitSDiff().length() + portraitChecksum.getPortraitSDel().size();
				break;
			case ContactSyncTask.CONTACT_RULE_CLOUD:
				portraitNumber = 0;
				break;
			default:
				portraitNumber = portraitChecksum.getPortraitCDiff().size() + portraitChecksum.getPortraitCAdd().size();
				break;
			}
		}
		return portraitNumber;
	}
	private float computeRestoreCost(){
		int contactNumber = getRestoreContact();
		int portraitNumber = getRestorePortrait();
		return RestoreCostBaseline.computeBackupCost(contactNumber, portraitNumber);
	}
	/**
	 * Mirrors getBackupContact with the rules reversed. CLOUD counts all six lists, LOCAL counts
	 * none, and any other rule counts the SDiff, SDel and SAdd lists.
	 */
	private int getRestoreContact(){
		int contactNumber = 0;
		if (contactChecksum != null) {
			int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_AUTO);
			switch (syncRule) {
			case ContactSyncTask.CONTACT_RULE_CLOUD:
				contactNumber = contactChecksum.getContactSDiff().size() + contactChecksum.getContactSDel().size() + contactChecksum.getContactSAdd().size() + contactChecksum.getContactCDiff().size() + +contactChecksum.getContactCDel().size() + +contactChecksum.getContactCAdd().size();
				break;
			case ContactSyncTask.CONTACT_RULE_LOCAL:
				contactNumber = 0;
				break;
			default:
				contactNumber = contactChecksum.getContactSDiff().size() + contactChecksum.getContactSDel().size() + contactChecksum.getContactSAdd().size();
				break;
			}
		}
		return contactNumber;
	}
	private int getRestorePortrait(){
		int portraitNumber = 0;
		if (portraitChecksum != null) {
			int syncRule = SettingTools.readInt(context, "CONTACT_SYNC_RULE", ContactSyncTask.CONTACT_RULE_AUTO);
			switch (syncRule) {
			case ContactSyncTask.CONTACT_RULE_CLOUD:
				portraitNumber = portraitChecksum.getPortraitCDiff().size() + portraitChecksum.getPortraitSDiff().length() + portraitChecksum.getPortraitSAdd().length(); 
				break;
			case ContactSyncTask.CONTACT_RULE_LOCAL:
				portraitNumber = 0;
				break;
			default:
				portraitNumber = portraitChecksum.getPortraitSDiff().length() + portraitChecksum.getPortraitSAdd().length(); 
				break;
			}
		}
		return portraitNumber;
	}
	/**
	 * The threshold : a gap of 10 between mock progress and task progress
	 * 1). Plus 600 if mock progress is more than 10 ahead of task progress
	 * 2). minus 400 if mock progress is more than 10 behind task progress
	 * 3). not change otherwise; the result is kept within [200, 6000]
	 */
	private void repairEstimateProgress(){
		// Example: interval 1000, mock 30, task 15 gives a gap of 15, so the interval becomes
		// 1600. An interval of 5900 with the same gap would reach 6500 and be clamped to 6000.
		int tmpInternal = 0;
		int threshold = currentMockProgress - currentTaskProgress;
		if (threshold > 10) {
			tmpInternal = currentProgressUpdateInternal + STEP_PROGRESS_UPDATE_INTERNAL_INCREASE;
		}else if (threshold < -10) {
			tmpInternal = currentProgressUpdateInternal - STEP_PROGRESS_UPDATE_INTERNAL_DECREASE;
		}else {
			tmpInternal = currentProgressUpdateInternal;
		}
		tmpInternal = tmpInternal > MAX_PROGRESS_UPDATE_INTERNAL ? MAX_PROGRESS_UPDATE_INTERNAL : tmpInternal;
		tmpInternal = tmpInternal < MIN_PROGRESS_UPDATE_INTERNAL ? MIN_PROGRESS_UPDATE_INTERNAL : tmpInternal;
		currentProgressUpdateInternal = tmpInternal;
	}
	public SyncChecksumResponse getContactChecksum() {
		return contactChecksum;
	}
	public void setContactChecksum(SyncChecksumResponse contactChecksum) {
		this.contactChecksum = contactChecksum;
	}
	public PhotoChecksumResponse getPortraitChecksum() {
		return portraitChecksum;
	}
	public void setPortraitChecksum(PhotoChecksumResponse portraitChecksum) {
		this.portraitChecksum = portraitChecksum;
	}
	/**
	 * Only records the value. The interval reacts on the update thread's next tick.
	 */
	public void onTaskUpdateProgress(int updateProgress){
		this.currentTaskProgress = updateProgress;
	}
	/**
	 * When called from the update thread, the listener runs on that thread.
	 */
	public void notifyProgress(int cur){
		this.currentMockProgress = cur;
		if (mockProgressListener != null) {
			mockProgressListener.onMockProgress(currentMockProgress, 100);
		}
	}
	class ProgressUpdateThread extends Thread{
		/**
		 * Both flags are volatile, so calls from other threads are seen by the running loop.
		 */
		volatile boolean bContinuUpdateProgress = true;
		volatile boolean bTaskRuning = true;
		int curProgress = 0;
		@Override
		public void run() {
			while (bTaskRuning) {
				// While paused, the count does not advance until resumeUpdate sets the flag again.
				if (bContinuUpdateProgress) {
					curProgress ++;
					// Capped at 98, so the simulated bar alone never reaches 100.
					curProgress = curProgress > 98 ? 98 : curProgress;
					notifyProgress(curProgress);
					
					// The repair runs before the sleep, so the corrected interval already applies
					// to this tick's wait.
					repairEstimateProgress();
					try {
						Thread.sleep(currentProgressUpdateInternal);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public void stopUpdate(){
			bTaskRuning = false;
		}
		
		public void pauseUpdate(){
			bContinuUpdateProgress = false;
		}
		
		public void resumeUpdate(){
			bContinuUpdateProgress = true;
		}
	}
	
	/**
	 * Example: 250 contacts and 3 portraits give (250/100+1)*0.45 = 1.35, plus 3*2.2 = 6.6, plus
	 * the base 8, for 15.95 s. Zero contacts and zero portraits give 0, with no base cost.
	 */
	private static class BackupCostBaseline{
		private static final float contactBaseCost = 8f;
		private static final int CONTACT_COST_STEP_SIZE = 100;
		private static final float contactStepCost = 0.45f;
		private static final float onePortraitCost = 2.2f;
		
		public static float computeBackupCost(int contactNumber, int portraitNumber){
			float cost = 0;
			if (contactNumber > 0 || portraitNumber > 0 ) {
				float contactTotalCost = 0;
				float portraitTotalCost = 0;
				if (contactNumber > 0) {
					int needCount = (contactNumber/CONTACT_COST_STEP_SIZE + 1);
					contactTotalCost = needCount * contactStepCost;
				}
				if (portraitNumber > 0) {
					portraitTotalCost = (onePortraitCost * portraitNumber);
				}
				float pcTotalCost = contactBaseCost;
				cost = pcTotalCost + contactTotalCost + portraitTotalCost;
			}
			return cost;
				
		}
	}
	
	/**
	 * Same formula as the backup baseline with larger contact costs. 250 contacts and 3 portraits
	 * give 3*4.8 + 3*1.8 + 17 = 36.8 s.
	 */
	private static class RestoreCostBaseline{
		private static final float contactBaseCost = 17f;
		private static final int CONTACT_COST_STEP_SIZE = 100;
		private static final float contactStepCost = 4.8f;
		private static final float onePortraitCost = 1.8f;
		
		public static float computeBackupCost(int contactNumber, int portraitNumber){
			float cost = 0;
			if (contactNumber > 0 || portraitNumber > 0 ) {
				float contactTotalCost = 0;
				float portraitTotalCost = 0;
				if (contactNumber > 0) {
					int needCount = (contactNumber/CONTACT_COST_STEP_SIZE + 1);
					contactTotalCost = needCount * contactStepCost;
				}
				if (portraitNumber > 0) {
					portraitTotalCost = (onePortraitCost * portraitNumber);
				}
				cost = contactBaseCost + contactTotalCost + portraitTotalCost;
			}
			return cost;
				
		}
	}
	
	/**
	 * notifyProgress always passes 100 as max.
	 */
	public interface MockProgressListener{
		public void onMockProgress(int curProgress, int max);
	}
	
}
