/*
 * Runs one contact synchronization with the cloud. It compares local and server contact counts,
 * gets checksum answers for contacts, groups and, when enabled, photos, then starts performer
 * objects that transfer contacts, groups and photos in that fixed order. Which performer runs at
 * each stage, and how the checksum phase is done, depends on the problem resolver's answer to the
 * sync-type question and on the stored CONTACT_SYNC_RULE setting. Checksum answers, the photo
 * cache and the performers are kept in fields so that later stages, cancel() and getParams() can
 * reach them. Progress goes through setProgressStep and notifyStepProgress, which map each step's
 * fraction into a percent band that ProgressMocker smooths and reports back through
 * onMockProgress.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncCloudPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncLocalPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncCloudPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncLocalPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.BasePhotoSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncCloudPerformerForDistinctNfs;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncLocalPerformerForDistinctNfs;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncPerformerForDistinctNfs;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.progress.ProgressMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the task that drives the sync and as the callback target of its performers and of
 * the progress mocker. Each performer and the mocker are built with this object as an argument,
 * and their step and mock progress come back through onStepProgress and onMockProgress.
 */
public class ContactSyncTask extends CloudTask implements StepProgressListener,ProgressMocker.MockProgressListener
{

	public static final String PROBLEM_SYNC_RULE = "problemSyncRule";
	public static final String PROBLEM_SYNC_RULE_LOCAL_EMPTY = "problemSyncEuleLocalEmpty";
	public static final String PROBLEM_SYNC_RULE_CLOUD_EMPTY = "problemSyncEuleCloudEmpty";

	/**
	 * Question put to the problem resolver when either side would delete 20 or more contacts. Only
	 * a Boolean answer of true lets the sync go on.
	 */
	public static final String PROBLEM_SYNC_RULE_CONTINUE = "problemSyncRuleContinue";

	/**
	 * Resolver question whose Integer answer picks restore, backup or two-way performers. The
	 * resolver is asked afresh each time a performer is chosen and in checkSyncType, not once per
	 * run.
	 */
	public static final String PROBLEM_SYNC_TYPE = "problemSyncType";
	/**
	 * Notices sent to the resolver before and after sync state is saved. Their answers are
	 * ignored.
	 */
	public static final String PROBLEM_SYNC_CONTACT_SAVE_STATUS_BEGIN = "problemSyncContactSaveStatusBegin";
	public static final String PROBLEM_SYNC_CONTACT_SAVE_STATUS_END = "problemSyncContactSaveStatusEnd";
	/**
	 * Resolver question whose Boolean answer switches the photo stage on or off. With no resolver,
	 * or an answer that is not a Boolean, photos are synced.
	 */
	public static final String PROBLEM_SYNC_CONTACT_PHOTO = "problemSyncContactPhoto";

	/**
	 * Possible answers to PROBLEM_SYNC_TYPE. Any other Integer falls back to the rule-based
	 * two-way performers.
	 */
	public static final int CONTACT_SYNC_TYPE_SYNC = 0;
	public static final int CONTACT_SYNC_TYPE_BACKUP = 1;
	public static final int CONTACT_SYNC_TYPE_RESTORE = 2;

	public static final String CONTACT_LOCAL_MERGE = "CONTACT_LOCAL_MERGE";
    public static final String CONTACT_NAME_LIST = "CONTACT_NAME_LIST";
	/**
	 * Flag a performer may set in its progress params to make onStepProgress resend the last
	 * mocked percent together with those params.
	 */
	public static final String CONTACT_FORCE_NOTIFY = "CONTACT_FORCE_NOTIFY";


	/**
	 * Progress steps. setProgressStep only moves to a larger number, so the numeric order of these
	 * values must match the order the stages run in, starting with ONGOING_BEGIN_SYNC at 2.
	 */
	public static final int ONGOING_C_SYNC_CHECKSUM = 3;
	public static final int ONGOING_G_SYNC_CHECK_LOCAL = 4;
	public static final int ONGOING_G_SYNC_CHECK_SERVER = 5; 
	public static final int ONGOING_P_SYNC_CHECK_LOCAL = 6;
	public static final int ONGOING_P_SYNC_CHECK_SERVER = 7;
	public static final int ONGOING_SYNC_ENCRPYT  = 8;
	public static final int ONGOING_SYNC_GZIP = 9;
	public static final int ONGOING_C_SYNC = 10;
	public static final int ONGOING_GROUP_SYNC = 11;
	public static final int ONGOING_P_SYNC = 12;
	public static final int ONGOING_BEGIN_SYNC = 2;

	/**
	 * Values stored under the CONTACT_SYNC_RULE setting. They select the Local, Cloud or plain
	 * variant of each performer. validateContactRule sets LOCAL or CLOUD when one side is empty,
	 * and saveStatus resets the setting to AUTO after a successful run.
	 */
	public static final int CONTACT_RULE_AUTO = 0;
	public static final int CONTACT_RULE_LOCAL = 1;
	public static final int CONTACT_RULE_CLOUD = 2;

	/**
	 * Checksum answers kept from the checksum phase for the sync stages. The photo answer is only
	 * filled by doPortraitChecksum, so it stays null when photo sync is off.
	 */
	private SyncChecksumResponse contactChecksumResponse;
    private SyncChecksumResponse groupChecksumRespnse;
    private ContactChecksumPerformer checksumPerformer;
    private PhotoChecksumResponse portraitChecksumResponse;

    /**
     * Filled by loadAllGroup from the local group table. findAllContactGroupReq uses it to turn a
     * membership row's group id into the title sent to the server.
     */
    private Map<Integer, String> groupCid2TitleMap = new HashMap<Integer, String>();

    /**
     * Reverse of groupCid2TitleMap, filled in the same pass. When two groups share a title, the
     * cid visited last is kept.
     */
    private Map<String, Integer> groupTitle2CidMap = new HashMap<String, Integer>();
    /**
     * Performers of the current run. Each is set when its stage begins, so cancel() can stop
     * whichever one is running.
     */
    ContactSyncPerformer contactPerformer;
    GroupV2SyncPerformer groupPerformer;
    BasePhotoSyncPerformer photoPerformer;
    /**
     * Result params of each stage. getParams merges them into the task's own bundle and sums their
     * traffic counters.
     */
    private Bundle groupBundle;
    private Bundle contactBundle;
    private Bundle photoBundle;
    private Bundle contactChecksumBundle;
    /**
     * Cloud and local counts as strings, built by queryLocalCloudContactsNumber at the end of the
     * run.
     */
    private Bundle numberBundle;
    /**
     * Set first in validateContactRule. A server reply without a count field gives -1 here.
     */
    private int cloudContactCount;
    private int localContactCount;
    
    /**
     * Turned on once the version check starts and again when checkAndShowMockMessage finds
     * changes. notifyFinish only fetches the counts again while it is true.
     */
    private boolean bNeedToBackuped = false;

    /**
     * Keeps virtualNetWork ticking. startVirtualChecksumTask sets it and stopVirtualChecksumTask
     * clears it from the task thread.
     */
    private boolean doingNetWork = true;
    
    /**
     * Milliseconds spent waiting for the user's answer in checkSyncRule. The finish log subtracts
     * it from the total time.
     */
    private long thinkTime;
    
    private long cost;

    /**
     * Shows progress while the contact checksum is mocked locally. It adds 0.05 every 100 ms, so
     * it reports about twenty fractions over about two seconds and then ends by itself, unless the
     * flag is cleared or the task is cancelled first. Its fractions land in whatever step is
     * current at that moment.
     */
    Runnable virtualNetWork = new Runnable() {
    	
    	float step = 0.05f;
    	
    	public void run(){
    		
		     float curProgress = 0f;
		     while(doingNetWork && !isCancelled()){
		   
		     	 curProgress += step;
		     	 if(curProgress > 1f){
		     		 return;
		     	 }
		     	 notifyStepProgress(curProgress);
		     	 try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
		     }
    	}
	};

    /**
     * Photo checksum data keyed by contact id and by checksum. It is filled while the photo
     * request is built and is then handed to the photo performer.
     */
    private PhotoSyncCache photoSyncCache = new PhotoSyncCache();
	/**
	 * These field initializers run after the CloudTask constructor has returned, so they see
	 * whatever mContext it assigned.
	 */
	private RawContactDao contactDao = BizFactory.newRawContactDao(mContext);
	private GroupDaoImpl groupDao = new GroupDaoImpl(mContext,getUserName(mContext));
	private long start;
	private ProgressMocker progressMocker = new ProgressMocker(mContext,this);
	private int curMockProgress;
	
	/**
	 * Registers the task under the contact sync id.
	 */
	public ContactSyncTask(Context context)
	{
		super(TaskID.SyncTaskID.CONTACT, context);
	}
	/**
	 * Drops the stored contact sid mapping and the raw contact versions of the current user.
	 * validateContactRule calls it when either side has no contacts.
	 */
	private void clearContactPrivateData(){
		PrivateContactData.clearContactSid(mContext,getUserName(mContext));
		PrivateContactData.clearRawContactVersion(mContext, getUserName(mContext));
	}
	/**
	 * Runs the stages in order: counts, server version, checksum, deletion guard, change test,
	 * then contact, group and photo sync. A contact or group stage that leaves result other than
	 * RESULT_OK ends the run there. checkCancelOperation between stages ends it when the user
	 * cancels.
	 */
	@Override
	protected void startTask() throws BusinessException, IOException{
		
	  // The start time is also read by notifyFinish for its timing logs.
	  start = System.currentTimeMillis();
      progressMocker.startProgress();
      //a. 检查建议同步方向是否
      if(validateContactRule()){
           //b. 版本检查
           checkCancelOperation();

           // The photo choice is read once and used for both the photo checksum and the photo
           // stage.
           boolean isAutoSyncContactPhoto = needContactPhotoSync();
           // Set before any network checksum work, so notifyFinish still fetches fresh counts if a
           // later step throws.
           bNeedToBackuped = true;
           long currentCloudVersion = doFetchServerVersion();
           long endFetchVersion = System.currentTimeMillis();
           // This version is the one saveLastestSyncInfo wrote after the last successful run.
           long savedCloudVersion = ContactDButil.readLastServerVersion(mContext);
           checkCancelOperation();

           // Moves progress into the 5 to 10 percent band before a checksum path is chosen. The
           // fast path needs three things: a server version unchanged since the last success, the
           // fast-check flag (which queryLocalCloudContactsNumber sets only when the two counts
           // matched), and a stored sid map for this user.
           setProgressStep(ONGOING_C_SYNC_CHECKSUM);
           //c. 校验和
           if(currentCloudVersion == savedCloudVersion
        		   && SettingTools.readBoolean(mContext,"CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED",false)
                           && PrivateContactData.containsContactSid(mContext,getUserName(mContext))){
        	           checksumWhenCloudNoChange(isAutoSyncContactPhoto);
           }else if(cloudContactCount == 0 && localContactCount > 0 
        		   && ContactSyncTask.CONTACT_RULE_LOCAL == SettingTools.readInt(mContext,"CONTACT_SYNC_RULE", CONTACT_RULE_AUTO)){
        	       // Reached with an empty cloud, local contacts and rule LOCAL.
        	       // validateContactRule saves exactly that rule for this pair of counts, for
        	       // example cloud 0 and local 30.
        	       checksumFirstBackupCloudNoData(isAutoSyncContactPhoto);
           }else{   
 	              // Every other case, including a changed server version, asks the server for the
 	              // contact checksum.
 	              checksumWhenCloudChange(isAutoSyncContactPhoto);
           }
           long endChecksum = System.currentTimeMillis();
           String tag = "DEBUG_TAG";
           Log.d(tag, "endChecksum:" + (endChecksum - endFetchVersion));
           Log.d(tag, "start to endChecksum####:" + (endChecksum - start));

           // A declined deletion, or a missing resolver, ends the run as cancelled. Clearing
           // bNeedToBackuped also skips fetching the counts again in notifyFinish.
           if(!checkSyncRule(contactChecksumResponse)){
        	       result = RESULT_CANCEL;
        	       bNeedToBackuped = false;
                   return;
           }
           //e. 判断是否应该同步
           bNeedToBackuped = checkAndShowMockMessage(isAutoSyncContactPhoto);
           // The run stops quietly when no answer shows a change, when restore is chosen but the
           // cloud is empty, or when backup is chosen but there are no local contacts.
           if(!bNeedToBackuped || !checkSyncType()){
                  return;
           }
           long userchoose = System.currentTimeMillis();
           Log.d(tag, "user choose####:" + (userchoose - endChecksum));
           checkCancelOperation();

           //g. 同步联系ren
           notifyProgressMockerEstimate();
           // The mocker has just been given its estimate from the checksum answers. Contacts
           // transfer first, and their result decides whether groups and photos run at all.
           syncContact();
           if(result != RESULT_OK){
                  return;
           }
           long syncContact = System.currentTimeMillis();
           Log.d(tag, "syncContact####:" + (syncContact - userchoose));
           checkCancelOperation();

           //h. 同步group
           syncGroup(contactChecksumResponse,groupChecksumRespnse);
           if(result != RESULT_OK){
                  return;
           }
           long syncGroup = System.currentTimeMillis();
           Log.d(tag, "syncGroup####:" + (syncGroup - syncContact));
           checkCancelOperation();
           //i. 同步头像
           if(isAutoSyncContactPhoto && portraitChecksumResponse.isPhotoChanged()){
                  // Runs only when photos are enabled, so the photo answer read here is never
                  // null. isPhotoChanged decides whether a transfer is needed.
                  syncPhoto(photoSyncCache,portraitChecksumResponse);
           }
	      long syncPhoto = System.currentTimeMillis();
          Log.d(tag, "syncPhoto####:" + (syncPhoto - syncGroup));
 	          
          // The cost covers the whole run, including any time spent waiting on the user. The
          // contact number reported is cloudContactCount as it stands at this point.
          cost = System.currentTimeMillis() - start;
          reaperRecord("LCPContact","CONTACT_SYNC",getUserName(mContext),result,cost,"2",cloudContactCount);
	  }
	}
		 
    /**
     * Returns false when the chosen direction has nothing to read from. For example, restore with
     * cloudContactCount 0 gives false, and backup with localContactCount 5 gives true. With no
     * resolver answer, the result is always true.
     */
    private boolean checkSyncType() {
    	
    	boolean sync = true;
    	if(this.problemResolver != null && this.problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null) != null){
             int type = (Integer)problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null);
             if(ContactSyncTask.CONTACT_SYNC_TYPE_RESTORE == type){
                  sync = cloudContactCount > 0;
             }else if(ContactSyncTask.CONTACT_SYNC_TYPE_BACKUP == type){
                  sync = localContactCount > 0;
             }
	    }
	    return sync;
    }
	/**
	 * Gives the mocker the contact and photo checksum answers so it can size its simulated
	 * progress before the transfers start.
	 */
	private void notifyProgressMockerEstimate() {
	      
		 progressMocker.setContactChecksum(contactChecksumResponse);
	     progressMocker.setPortraitChecksum(portraitChecksumResponse);
	     progressMocker.estimateProgress();
	}
	
    /**
     * Counts are refreshed first, so the fast-check flag and numberBundle reflect the state after
     * the sync. State is then saved, the mocker stops, and the step jumps to Integer.MAX_VALUE,
     * which pushes progress to 100 percent.
     */
    protected void notifyFinish(){
	
    	 queryLocalCloudContactsNumber();
	     asyncSaveStatus();
	     progressMocker.endProgress();
	     setProgressStep(Integer.MAX_VALUE);
	     Log.d("DEBUG_TAG", "++++++++++++++++++TotalTime:" + (System.currentTimeMillis() - start));
	     Log.d("DEBUG_TAG", "++++++++++++++++++SyncTime = TotalTime - ThinkTime:" + (System.currentTimeMillis() - start - thinkTime));
	     super.notifyFinish();
    }
	/**
	 * Tests the contact answer, then groups, then photos, and stops testing at the first one that
	 * shows changes. On any change it walks progress through the encrypt and gzip steps, which do
	 * no work of their own, and returns true. A false result means there is nothing to sync.
	 */
	private boolean checkAndShowMockMessage(boolean isAutoSyncContactPhoto)  throws UserCancelException{
		
	
		boolean isShowMockEncrpytGzip = false;
		checkCancelOperation();
	    if(isContactChecksumSync(contactChecksumResponse)) {
	    	     isShowMockEncrpytGzip = true;
	    } 
	    checkCancelOperation();
        if(!isShowMockEncrpytGzip && isGroupChecksumSync(groupChecksumRespnse)){
       	     isShowMockEncrpytGzip = true;
        }
        checkCancelOperation(); 
	    if(isAutoSyncContactPhoto && !isShowMockEncrpytGzip
	         && isProtraitChecksumSync(portraitChecksumResponse)){
            	    isShowMockEncrpytGzip = true;
	    }
	    checkCancelOperation();
	    if(isShowMockEncrpytGzip){
          	    mockEncrpyt();
          	    mockGzip();
	    }
	    return isShowMockEncrpytGzip;
	}

	/**
	 * Runs virtualNetWork on a single pooled thread. Calling shutdown straight after execute lets
	 * the queued job finish while the pool accepts no more work, so the thread ends with the job.
	 */
	private void startVirtualChecksumTask(){
		 
    	doingNetWork = true;
    	ExecutorService exec = Executors.newFixedThreadPool(1);
    	exec.execute(virtualNetWork);
    	exec.shutdown();
	    
	   
	}
	
    /**
     * Only clears the flag. The worker sees it at its next 100 ms tick.
     */
    private void stopVirtualChecksumTask(){
	    	
    	doingNetWork = false;
	}
	/**
	 * Fast path for an unchanged server version. The contact answer is mocked from the local
	 * change record, while group and photo checksums still go to the server. Fake progress runs
	 * during the whole path.
	 */
	private void checksumWhenCloudNoChange(boolean isAutoSyncContactPhoto) throws BusinessException, IOException {
	  
		startVirtualChecksumTask();
		long startchecksum = System.currentTimeMillis();
		LocalChange localChange = queryLocalChange();
		//1.contact checksum
	    ContactChecksumMocker mocker = new ContactChecksumMocker();
		// The mocker builds the contact answer from the locally recorded changes instead of asking
		// the server.
		contactChecksumResponse = mocker.checksum(localChange);
		checksumPerformer = new ContactChecksumPerformer(mContext,this);
		// This request carries only the sids of locally deleted contacts. It is set on a performer
		// that is never started here, so that performer only serves as the holder passed to the
		// contact sync performer.
		SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
		for(Long sid : localChange.delList){
				 checksumRequest.addContactLocalDeleteSid(sid);
		}
		checksumPerformer.setChecksumRequest(checksumRequest);
		checksumPerformer.setChecksumResponse(contactChecksumResponse);
		long endcontact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "mock contact checksum:" + (endcontact - startchecksum));
		// Group and photo checksums still need the network, because only contact changes are
		// recorded locally.
		groupPhotoChecksum(isAutoSyncContactPhoto);
		
		stopVirtualChecksumTask();
		Log.d("DEBUG_TAG", "mock group photo checksum:" + (System.currentTimeMillis() - endcontact));
	}

	/**
	 * Reads the latest local change record from the metadata manager singleton.
	 * validateContactRule resets that record when either side is empty.
	 */
	private LocalChange queryLocalChange() {
	     ContactMetadataManager metaManager = ContactMetadataManagerImpl.getInstance();
		 return metaManager.getLastestLocalChange(mContext,this);
	}
	/**
	 * First-backup path for an empty cloud. No contact or group checksum is sent. Both answers are
	 * built from a body whose only field is result 0, and the contact answer is marked as a first
	 * backup so that isContactChecksumSync reports a change.
	 */
	private void checksumFirstBackupCloudNoData(boolean isAutoSyncContactPhoto)
			throws BusinessException, IOException {
		
		long startchecksum = System.currentTimeMillis();
		try{
			  JSONObject respRoot = new JSONObject();
			  respRoot.put("result", 0);
			  //1.contact checksum mock
			  contactChecksumResponse = new SyncChecksumResponse(respRoot.toString());
			  //2.contact sync type
			  contactChecksumResponse.setSyncType(SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP);
			  //3.contact checksum mock
			  checksumPerformer = new ContactChecksumPerformer(mContext,this);
			  // An empty request on a performer that is never started gives the contact performer
			  // a holder for this mocked answer.
			  SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
			  checksumPerformer.setChecksumRequest(checksumRequest);
			  checksumPerformer.setChecksumResponse(contactChecksumResponse);
			  //4.group checksum mock
			  groupChecksumRespnse = new SyncChecksumResponse(respRoot.toString());
			  // The group answer reuses the same result-0 body. Photos are still checked with the
			  // server when enabled, and a failed photo answer marks the task as an error.
			  if(isAutoSyncContactPhoto){
				     //5.portrait checksum
                     doPortraitChecksum();
                     if(isChecksumError(this.portraitChecksumResponse)){
                 	         result = RESULT_ERROR;
                 	         throw new BusinessException();
                     }
			  }
		 }catch(JSONException e){
			    // A JSON failure while building the mocked body surfaces as BusinessException.
			    throw new BusinessException(e);
		}
		long endcontact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "checksumFirstBackupCloudNoData checksum:" + (endcontact - startchecksum));
	}
	/**
	 * Normal path. The server compares the contact checksum, and any failed or missing answer
	 * marks the task as an error before groups are checked.
	 */
	private void checksumWhenCloudChange(boolean isAutoSyncContactPhoto) throws BusinessException, IOException {
	    //1.contact checksum
		doContactChecksum();
        if(isChecksumError(this.contactChecksumResponse)){
   	         result = RESULT_ERROR;
   	         throw new BusinessException();
        }
        //2.group checksum 3.portrait checksum
        groupPhotoChecksum(isAutoSyncContactPhoto);
	}
	/**
	 * Asks the server for group checksums and then, if enabled, photo checksums. A null answer or
	 * a nonzero result sets RESULT_ERROR and throws, so startTask stops before any transfer.
	 */
	private void groupPhotoChecksum(boolean isAutoSyncContactPhoto) throws IOException,BusinessException, UserCancelException {
		
		doGroupChecksum();
        if(isChecksumError(this.groupChecksumRespnse)){
 	         result = RESULT_ERROR;
 	         throw new BusinessException();
        }
        checkCancelOperation();
        if(isAutoSyncContactPhoto){
        	   //3.portrait checksum
               doPortraitChecksum();
		       if(isChecksumError(this.portraitChecksumResponse)){
		     	         result = RESULT_ERROR;
		 	             throw new BusinessException();
		       }    
        }
        checkCancelOperation();
	}
	/**
	 * Defaults to true. Only a Boolean answer from the resolver can switch photo sync off. A null
	 * or non-Boolean answer keeps the default.
	 */
	private boolean needContactPhotoSync() {
		boolean isAutoSyncContactPhoto = true;
		 if(problemResolver != null){
		       	  Object resolve = problemResolver.resolve(PROBLEM_SYNC_CONTACT_PHOTO, null);
		          if(resolve instanceof Boolean){
		           	   isAutoSyncContactPhoto = Boolean.valueOf(resolve.toString());
		           }
		 }
		 return isAutoSyncContactPhoto;
	}
	/**
	 * True when any of the photo change collections is non-empty. For example, one client diff
	 * with empty server add and diff gives 1 > 0, so true. A null answer counts as no change.
	 */
	private boolean isProtraitChecksumSync(PhotoChecksumResponse portraitChecksumResponse) {
		boolean bsync = false;
	    if(null != portraitChecksumResponse){
	    	       int cdiff = portraitChecksumResponse.getPortraitCDiff().size();
	    	       int sadd = portraitChecksumResponse.getPortraitSAdd().length();
	    	       int sdiff = portraitChecksumResponse.getPortraitSDiff().length();
	    	       if(cdiff + sadd + sdiff > 0){
	    	    	      bsync = true;
	    	       }
	    }
	    return bsync;
	}
	/**
	 * True when the group client diff, server add or server diff has any entry. A null answer
	 * counts as no change.
	 */
	private boolean isGroupChecksumSync(SyncChecksumResponse groupChecksumRespnse) {
		
		boolean bsync = false;
		if(null != groupChecksumRespnse){
		       int cdiff = groupChecksumRespnse.getGroupCDiff().size();
		       int sadd  = groupChecksumRespnse.getGroupSAdd().size();
		       int sdiff = groupChecksumRespnse.getGroupSDiff().size();
		       if(cdiff + sadd + sdiff > 0){
		    	      bsync = true;
		       } 
		}
		return bsync;
	}
	
	/**
	 * True for a first backup even when all six lists are empty. Otherwise any added, deleted or
	 * changed contact on either side makes it true.
	 */
	private boolean isContactChecksumSync(SyncChecksumResponse contactChecksumResponse) {
		
		boolean bsync = false;
        if(null != contactChecksumResponse){
        	      int cadd = contactChecksumResponse.getContactCAdd().size();
        	      int cdel = contactChecksumResponse.getContactCDel().size();
        	      int cdiff = contactChecksumResponse.getContactCDiff().size();
        	      int sadd  = contactChecksumResponse.getContactSAdd().size();
        	      int sdel  = contactChecksumResponse.getContactSDel().size();
        	      int sdiff = contactChecksumResponse.getContactSDiff().size();
        	      if(contactChecksumResponse.getSyncType() == SyncChecksumResponse.SYNC_TYPE_FIRST_BACKUP
        	    		  || cadd + cdel + cdiff + sadd + sdel + sdiff > 0){
        		         bsync = true;
        	      }
	    }
		return bsync;
	}
	/**
	 * Guards against mass deletion. With 20 or more deletions on either side, for example 25
	 * server-side deletions, the user must confirm through PROBLEM_SYNC_RULE_CONTINUE, while 19 on
	 * each side passes without asking. The mocker is paused around the question so that waiting
	 * does not advance the shown progress.
	 */
	private boolean checkSyncRule(SyncChecksumResponse contactChecksumResponse) {
		
		boolean bcontinue = true;
		int cDelCount =	contactChecksumResponse.getContactCDel().size();
		int sDelCount =	contactChecksumResponse.getContactSDel().size();
		int DELTATHRESHOLD = 20; 
		if(cDelCount >= DELTATHRESHOLD || sDelCount >= DELTATHRESHOLD){
      	  	      if(null == problemResolver){
      	    	 	   result = RESULT_CANCEL;
      	    	 	   bcontinue = false;
      	  	      }else{
      	  	    	   // Only the time spent in resolve counts as think time.
      	  	    	   progressMocker.pauseProgress();
      	    		   long thinkStart = System.currentTimeMillis();
      		           Object resolve = problemResolver.resolve(PROBLEM_SYNC_RULE_CONTINUE,null);
      		           thinkTime = System.currentTimeMillis() - thinkStart;
      		           progressMocker.resumeProgress();
      		           
      		           if(null != resolve && resolve instanceof Boolean){
      		        	       bcontinue = ((Boolean)resolve).booleanValue();
      		           }else{
      		        	       bcontinue =  false;
      		           }
      	           }
      	 }
		 return bcontinue;
	}
	/**
	 * Treats a missing response, or any nonzero result code, as a checksum failure.
	 */
	private boolean isChecksumError(ContactProtocol contactChecksumResponse) {
		boolean berror = false;
		if(null == contactChecksumResponse){
			   berror = true;
		}else{
	           if(contactChecksumResponse.getResult() != 0){
	         	      berror = true;
	           }
	    }
		return berror;
	}
	/**
	 * Fetches both counts while progress walks 1 to 4 percent. If both sides are empty, it clears
	 * private data and stops the run. If exactly one side is empty, it clears private data, resets
	 * the local change record and saves the rule. For example, cloud 0 and local 30 saves LOCAL,
	 * while local 0 and cloud 12 saves CLOUD.
	 */
	private boolean validateContactRule() throws IOException,BusinessException{
		
		long validateStart = System.currentTimeMillis();
		boolean bcontinue = true;
		setProgressStep(ONGOING_BEGIN_SYNC);
		notifyStepProgress(0.2f);
	    cloudContactCount = doFetchServerContactCount();
	    long fetchcount = System.currentTimeMillis();
	    notifyStepProgress(0.4f);
	    localContactCount = contactDao.queryLocalContactNumber();
	    long fetchLocalCount = System.currentTimeMillis();
	    Log.d("DEBUG_TAG", "fetchLocalCount:" + (fetchLocalCount - fetchcount));
	    notifyStepProgress(0.6f);
	    // localContactCount <= 0 also covers a negative value returned by the local count query.
	    if(cloudContactCount == 0 && localContactCount <= 0){
		       clearContactPrivateData();
		       bcontinue = false;
		}else{
		    	   if(cloudContactCount == 0 || localContactCount == 0){
		    	          this.clearContactPrivateData();
		    	          ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
		    	          SettingTools.saveInt(mContext, "CONTACT_SYNC_RULE", (localContactCount == 0 ? ContactSyncTask.CONTACT_RULE_CLOUD : ContactSyncTask.CONTACT_RULE_LOCAL));
		           }	    	
		    	   notifyStepProgress(0.8f);
		    	   Log.d("DEBUG_TAG", "validate time:" + (System.currentTimeMillis() - validateStart));
	    }
		return bcontinue;
	}
	
	/**
	 * Cancels every performer that exists so far, then the task itself. Performers of stages that
	 * have not started yet are still null and are skipped.
	 */
	public void cancel(){
		
		if(null != checksumPerformer){
			    checksumPerformer.cancel();
		}
		if(null != contactPerformer){
			    contactPerformer.cancel();
		}
		if(null != groupPerformer){
			    groupPerformer.cancel();
		}
		if(null != photoPerformer){
			    photoPerformer.cancel();
		}
		super.cancel();
	}

	/**
	 * Runs the real contact checksum through a new performer, then reads its params (for traffic
	 * totals) and its response. The performer is kept in a field because the contact sync
	 * performer receives it later.
	 */
	private void doContactChecksum() {

		checksumPerformer = new ContactChecksumPerformer(mContext,this);
	    // The fast-check setting is what gets passed to setAsyncComputeChecksum.
	    boolean fastCheckLocalAllowed = SettingTools.readBoolean(mContext,"CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED",false);
	    checksumPerformer.setAsyncComputeChecksum(fastCheckLocalAllowed);
		checksumPerformer.start();
		contactChecksumBundle = checksumPerformer.getParams();
		contactChecksumResponse = checksumPerformer.getChecksumResponse();
	}
	
	/**
	 * Builds the group request locally under step 4, posts it to v5/checksum.action under step 5,
	 * and parses the reply. A malformed reply marks the task as an error.
	 */
	private void doGroupChecksum() throws IOException, BusinessException {
     	
        setProgressStep(ONGOING_G_SYNC_CHECK_LOCAL);
        long groupstart = System.currentTimeMillis();
        SyncChecksumRequest requestBody = buildGroupCheckSumRequest();
        long buildGroupEnd = System.currentTimeMillis();
        String tag = "DEBUG_TAG";
        Log.d(tag, "buildGroupEnd:" + (buildGroupEnd - groupstart));
		BizURIRoller roller = getURIRoller("v5/checksum.action");
		setProgressStep(ONGOING_G_SYNC_CHECK_SERVER);
		String json = postForText(roller, requestBody.toBytes(), true);
		try {
			 groupChecksumRespnse = new SyncChecksumResponse(json);
		} catch (JSONException e) {
		     result =  RESULT_ERROR;
			 throw new BusinessException(e);
		}
		Log.d(tag, "group ChecksumResponse:" + (System.currentTimeMillis() - buildGroupEnd));
	}

	/**
	 * The contact performer's result becomes the task result, which startTask checks before moving
	 * on to groups.
	 */
	private void syncContact() {
    	    	  
		setProgressStep(ONGOING_C_SYNC);
		contactPerformer = createContactPerformer(checksumPerformer);
        contactPerformer.start();
        contactBundle = contactPerformer.getParams();
        result = contactPerformer.getResult();
	}
	/**
	 * The group performer's result replaces the task result. startTask checks it before photos.
	 */
	private void syncGroup(SyncChecksumResponse contactChecksumResponse,SyncChecksumResponse groupChecksumRespnse) {
		   
		setProgressStep(ONGOING_GROUP_SYNC);
		groupPerformer = createGroupPerformer(contactChecksumResponse,groupChecksumRespnse);
        groupPerformer.start();
        groupBundle = groupPerformer.getParams();
        result = groupPerformer.getResult();
	}
	
	
	 /**
	  * Restore and backup answers get dedicated performers. Any other answer, or no resolver,
	  * falls back to the rule-based two-way performer.
	  */
	 private GroupV2SyncPerformer createGroupPerformer(SyncChecksumResponse contactChecksumResponse,SyncChecksumResponse groupChecksumRespnse){
	    	 
		 GroupV2SyncPerformer groupPerformer = null;
	     if(this.problemResolver != null && this.problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null) != null){
	                 int type = (Integer)problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null);
	                 if(ContactSyncTask.CONTACT_SYNC_TYPE_RESTORE == type){
	                     groupPerformer = createGroupRestorePerformer(contactChecksumResponse,groupChecksumRespnse);
	                 }else if(ContactSyncTask.CONTACT_SYNC_TYPE_BACKUP == type){
	                	 groupPerformer = createGroupBackupPerformer(contactChecksumResponse,groupChecksumRespnse);
	                 }else{
	                	 groupPerformer = createGroupSyncPerformer(contactChecksumResponse,groupChecksumRespnse);
	                 }
	     }else{
            	      groupPerformer = createGroupSyncPerformer(contactChecksumResponse,groupChecksumRespnse);
	     }
	     return groupPerformer;
	}
	private GroupV2SyncPerformer createGroupRestorePerformer(SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse groupChecksumRespnse) {
		 
		return new GroupRestorePerformer(this.mContext,this,contactChecksumResponse,groupChecksumRespnse);
	}

	private GroupV2SyncPerformer createGroupBackupPerformer(SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse groupChecksumRespnse) {
		
         return new GroupBackupPerformer(this.mContext,this,contactChecksumResponse,groupChecksumRespnse);
	}
	/**
	 * Picks the Local, Cloud or plain two-way group performer from the stored rule. It also writes
	 * the choice into the groupPerformer field, so cancel() can reach it even before syncGroup
	 * assigns it.
	 */
	private GroupV2SyncPerformer createGroupSyncPerformer(SyncChecksumResponse contactChecksumResponse, SyncChecksumResponse groupChecksumRespnse) {
	    	 
		 int syncRule = SettingTools.readInt(mContext, "CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
		 switch(syncRule){
	                   case ContactSyncTask.CONTACT_RULE_LOCAL:
	                	    groupPerformer = new GroupV2SyncLocalPerformer(this.mContext,this,contactChecksumResponse,groupChecksumRespnse);
	                       break;
	                   case ContactSyncTask.CONTACT_RULE_CLOUD:
		        	        groupPerformer = new GroupV2SyncCloudPerformer(this.mContext,this,contactChecksumResponse,groupChecksumRespnse);
	                       break;
	                   default:
	                	    groupPerformer = new GroupV2SyncPerformer(this.mContext,this,contactChecksumResponse,groupChecksumRespnse);
	                       break;
	         }
		 return groupPerformer;
	}
	/**
	 * The group request carries the last saved server version and, for each contact sid, the
	 * titles of its groups.
	 */
	private SyncChecksumRequest buildGroupCheckSumRequest() {
		

		Map<String,List<String>> groupSid2TitlesMap = null;
	    
	    
		SyncChecksumRequest checksumRequest = new SyncChecksumRequest();
		checksumRequest.checkInitContactGroupReq();
		checksumRequest.setVersion(ContactDButil.readLastServerVersion(mContext));
		groupSid2TitlesMap = findAllContactGroupReq();
		checksumRequest.addGroupByAllGroupsMap(groupSid2TitlesMap);
		return checksumRequest;
	}
    /**
     * Walks every group-membership data row that has a group id. The progress fraction counts
     * rows, so 3 of 10 visited reports 0.3 of the current step.
     */
    private Map<String,List<String>> findAllContactGroupReq(){
    	   
       	    String where = "mimetype = ? and data1 is not null ";
    		String[] whereArg = new String[] {"vnd.android.cursor.item/group_membership"};
    		
    		// Groups must be loaded first so that the group ids in membership rows can be turned
    		// into titles.
    		loadAllGroup();
    		final Map<String,List<String>> allContactGroupReq = new HashMap<String, List<String>>();

    		
    		contactDao.traverseContactData( new RawContactDao.DataVisitor() {
    			
    			public boolean onVisit(Data data, int cur, int total) {
    				 
    				buildGroupCheckSum(data);
    				notifyStepProgress((cur + 1.0f) / total);
    				return true;
    			}
				private void buildGroupCheckSum(Data data) {
						
    				// Rows whose raw contact has no stored sid are left out, because the request
    				// is keyed by sid.
    				String sid = PrivateContactData.getContactSid(mContext,data.rawContactId,getUserName(mContext));
    				if(!TextUtils.isEmpty(sid)){
    					     putSidAndGroup(allContactGroupReq, data, sid);
    				}	
				}
				private void putSidAndGroup(final Map<String, List<String>> allContactGroupReq, Data data, String sid) {
					
	       			 String groupId = data.data1;
	       			 // Only all-digit ids are used. For example, data1 "5" becomes cid 5 and its
	       			 // title is added to that sid's list. A cid missing from groupCid2TitleMap
	       			 // puts a null title in the list, and a contact in two groups gets two
	       			 // entries.
	       			 if(!TextUtils.isEmpty(groupId) && TextUtils.isDigitsOnly(groupId)){
					          Integer cid = Integer.valueOf(groupId);
					          String title = groupCid2TitleMap.get(cid);
					          
					          List<String> titlesBySid = allContactGroupReq.get(sid);
					          if(titlesBySid == null){
							       titlesBySid = new ArrayList<String>();
	       			 	  }
	       			 	  titlesBySid.add(title);
	       			 	  allContactGroupReq.put(sid, titlesBySid);
    			 	   }
				}
			 },where, whereArg,null);
    		return allContactGroupReq;
    	
    }
	/**
	 * Loads every local group into both lookup maps. The traversal stops early once the task is
	 * cancelled, because the visitor then returns false.
	 */
	private void loadAllGroup() {
	        
		groupDao.traverseAllGroup(new GroupDao.GroupVisitor(){
	    		
	    	    public boolean onVisit(Group group, int cur, int total){
				     groupCid2TitleMap.put(group.cid, group.title);
				     groupTitle2CidMap.put(group.title, group.cid);
				     return !ContactSyncTask.this.isCancelled();
	    	    }
    	  });
		
    }
	
	/**
	 * Chooses the contact performer the same way groups and photos are chosen: dedicated restore
	 * and backup performers, otherwise the rule-based two-way one.
	 */
	private ContactSyncPerformer createContactPerformer(ContactChecksumPerformer checksumPerformer) {
        	
		ContactSyncPerformer contactSyncPerformer = null;
		if(this.problemResolver != null && this.problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null) != null){
			 int type = (Integer)problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null);
		     if(ContactSyncTask.CONTACT_SYNC_TYPE_RESTORE == type){
		               contactSyncPerformer = createContactRestorePerformer(checksumPerformer);
		     }else if(ContactSyncTask.CONTACT_SYNC_TYPE_BACKUP == type){
		    	       contactSyncPerformer = createContactBackupPerformer(checksumPerformer);
		     }else{
		    	       contactSyncPerformer = createContactSyncPerformer(checksumPerformer);
		     }
		}else{
         	    contactSyncPerformer = createContactSyncPerformer(checksumPerformer);
		}
	    return contactSyncPerformer;
	}
	private ContactSyncPerformer createContactRestorePerformer(ContactChecksumPerformer checksumPerformer) {
		
		return new ContactRestorePerformer(this.mContext,this,checksumPerformer);
	}

	private ContactSyncPerformer createContactBackupPerformer(ContactChecksumPerformer checksumPerformer) {
		
		return new ContactBackupPerformer(this.mContext,this,checksumPerformer);
	}

	/**
	 * Picks the Local, Cloud or plain two-way contact performer from the stored rule. It also
	 * stores the choice in the contactPerformer field, which syncContact then sets again.
	 */
	private ContactSyncPerformer createContactSyncPerformer(ContactChecksumPerformer checksumPerformer) {
    	
		int syncRule = SettingTools.readInt(mContext, "CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
		switch(syncRule){
	                  case ContactSyncTask.CONTACT_RULE_LOCAL:
        	           contactPerformer = new ContactSyncLocalPerformer(this.mContext,this,checksumPerformer);
	                      break;
	                  case ContactSyncTask.CONTACT_RULE_CLOUD:
	    	               contactPerformer = new ContactSyncCloudPerformer(this.mContext,this,checksumPerformer);
	                      break;
	                  default:
	                	   contactPerformer = new ContactSyncPerformer(this.mContext,this,checksumPerformer);
	                      break;
	        }
		return contactPerformer;
	}
	
	/**
	 * Runs the photo performer with the cache built during the photo checksum. Its result becomes
	 * the task result.
	 */
	private void syncPhoto(PhotoSyncCache photoSyncCache,
			PhotoChecksumResponse portraitChecksumResponse) throws BusinessException,IOException {
		
		setProgressStep(ONGOING_P_SYNC);
		photoPerformer = createPhotoPerformer(photoSyncCache,portraitChecksumResponse);
		photoPerformer.start();
		photoBundle = photoPerformer.getParams();
		result = photoPerformer.getResult();
	}
	
	 /**
	  * Same selection scheme as for contacts and groups. Restore and backup get dedicated
	  * performers, and everything else falls back to the rule-based two-way performer.
	  */
	 private BasePhotoSyncPerformer createPhotoPerformer(PhotoSyncCache photoSyncCache, PhotoChecksumResponse portraitChecksumResponse){
		 
	    BasePhotoSyncPerformer performer = null;
		if(this.problemResolver != null && this.problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null) != null){
			      int type = (Integer)problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_TYPE, null);
			      if(ContactSyncTask.CONTACT_SYNC_TYPE_RESTORE == type){
			    	       performer = createPhotoRestorePerformer(photoSyncCache,portraitChecksumResponse);
			      }else if(ContactSyncTask.CONTACT_SYNC_TYPE_BACKUP == type){
					       performer = createPhotoBackupPerformer(photoSyncCache,portraitChecksumResponse);
			      }else{
			    	       performer = createPhotoSyncPerformer(photoSyncCache,portraitChecksumResponse);
			      }
	    }else{
           	 performer = createPhotoSyncPerformer(photoSyncCache,portraitChecksumResponse);
	    }
		return performer;
	}
	private BasePhotoSyncPerformer createPhotoRestorePerformer(PhotoSyncCache photoSyncCache, PhotoChecksumResponse portraitChecksumResponse) {
	     
	 		return new PhotoRestorePerformer(this.mContext,this,photoSyncCache,portraitChecksumResponse);
	}

	private BasePhotoSyncPerformer createPhotoBackupPerformer(PhotoSyncCache photoSyncCache, PhotoChecksumResponse portraitChecksumResponse) {

		return new PhotoBackupPerformer(this.mContext,this,photoSyncCache,portraitChecksumResponse);
	}
	/**
	 * Picks the Local, Cloud or plain photo performer from the stored rule. It stores the choice
	 * in the photoPerformer field and returns that field.
	 */
	private BasePhotoSyncPerformer createPhotoSyncPerformer(PhotoSyncCache photoSyncCache, PhotoChecksumResponse portraitChecksumResponse) {
	    //1.get sync performer
		
		int syncRule = SettingTools.readInt(mContext, "CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
		switch(syncRule){
	                  case ContactSyncTask.CONTACT_RULE_LOCAL:
	                      photoPerformer  = new PhotoSyncLocalPerformerForDistinctNfs(this.mContext,this,photoSyncCache,portraitChecksumResponse);
	                      break;
	                  case ContactSyncTask.CONTACT_RULE_CLOUD:
		                  photoPerformer = new PhotoSyncCloudPerformerForDistinctNfs(this.mContext,this,photoSyncCache,portraitChecksumResponse);
	                      break;
	                  default:
	                	  photoPerformer =  new PhotoSyncPerformerForDistinctNfs(this.mContext,this,photoSyncCache,portraitChecksumResponse);
	        }
		return this.photoPerformer;
	}
	/**
	 * Fetches both counts again when the run reached a sync, keeping the old cloud count if the
	 * fetch fails. Equal counts, for example 40 and 40, allow the fast checksum path next time.
	 * Any difference turns it off.
	 */
	private void queryLocalCloudContactsNumber() {
		
		if(bNeedToBackuped){
            try {
            	   cloudContactCount =	doFetchServerContactCount();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BusinessException e) {
			  e. printStackTrace();
			}
			localContactCount = contactDao.queryLocalContactNumber();
		}
		if(cloudContactCount != localContactCount){
			  SettingTools.saveBoolean(mContext, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED",false);
	    }else{
		      SettingTools.saveBoolean(mContext, "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED",true);
		}
		numberBundle = new Bundle();
		numberBundle.putString("cloud_number", String.valueOf(cloudContactCount));
		numberBundle.putString("local_number", String.valueOf(localContactCount));
	
	}
    /**
     * The BEGIN notice goes to the resolver before saving. A CONTACT_SYNC_TASK_TYPE of 2, which is
     * also the default, saves on the calling thread. Any other value saves on a new thread.
     */
    private void asyncSaveStatus() {
    	
    	if(problemResolver != null){
 	        problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_CONTACT_SAVE_STATUS_BEGIN,null);
        }
    	int taskType = SettingTools.readInt(mContext,"CONTACT_SYNC_TASK_TYPE",2);
		if(taskType != 2){
			 saveStatusInBackground();
		 }else{
			 saveStatus();
		 } 
}
	
	/**
	 * Saves on a plain new thread. The calling thread does not wait, so the END notice arrives
	 * after notifyFinish has moved on.
	 */
	private void saveStatusInBackground() {
		
		new Thread(new Runnable() {
			public void run() {
				saveStatus();
			}
		}).start();
    }
	/**
	 * Sync snapshots, the rule reset, the server version and the checksums are only saved after a
	 * successful run. The local change record and the private data are saved every time, and the
	 * resolver hears END last.
	 */
	private void saveStatus() {
		
		if(result == RESULT_OK){
	   //1.snapshot cloud raw contact sid and version
		    doSnapshotRawContact();
           //2.reset sync rule
		    SettingTools.saveInt(mContext, "CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
		    SettingTools.saveBoolean(mContext, "CONTACT_SYNC_NOTIFY_USER_CHOOSE", false);
            //3.save contact server version
		    saveLastestSyncInfo();
            //4.save contact checksum
		    saveContactChecksumValue();
		}
	        //5.save local change
		ContactMetadataManagerImpl.getInstance().queryLocalChangeByVersion(mContext,this);
            //6.persist contact private data
		PrivateContactData.persist(mContext);
		if(problemResolver != null){
		        problemResolver.resolve(ContactSyncTask.PROBLEM_SYNC_CONTACT_SAVE_STATUS_END,null);
		}
	}
	/**
	 * Rebuilds the stored raw contact versions from scratch. Only non-deleted contacts that carry
	 * a source id get a version entry.
	 */
	private void doSnapshotRawContact() {
			
			
			PrivateContactData.clearRawContactVersion(mContext,getUserName(mContext));
			final Map<Integer,String> contactMap = PrivateContactData.getClonedContactData(mContext,getUserName(mContext)).keyMap();
			final Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());
			
			contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
					
				public boolean onVisit(RawContact contact, int cur, int total) {
					     
					     checkContactSync(contact);
					     return true;
				}
				private void checkContactSync(RawContact contact) {
					
					 if(!TextUtils.isEmpty(contact.sourceid)){
					      PrivateContactData.setRawContactVersion(mContext,contact.cid,contact.version,getUserName(mContext));
					      tempCIds.remove(contact.cid);
					 }	  
				}
			},"deleted = 0",null);
	}
	/**
	 * Records the user of this sync and the current server version. A missing version is read as 0
	 * and is not written, so the previously saved version stays. Network or parse failures are
	 * only logged.
	 */
	private void saveLastestSyncInfo() {
		
		SettingTools.saveString(mContext, "CONTACT_LAST_SYNC_USER", getUserName(mContext));
		try{
			    Long version = doFetchServerVersion();
				if(version > 0){
				    ContactDButil.writeLastServerVersion(mContext, version);
				}
		}catch (IOException e) {
				     e.printStackTrace();
		} catch (BusinessException e) {
					 e.printStackTrace();
		}	
	}
	
	/**
	 * Recomputes checksums of all local contacts after the sync and stores them per contact for
	 * the current user. The local variable named result shadows the task's result field within
	 * this method.
	 */
	protected void saveContactChecksumValue() {
		
		ContactChangeVerifyChecksumBuilder checksum = new ContactChangeVerifyChecksumBuilder(mContext,this);
	    ContactChecksumBuilder.ChecksumResult result = checksum.buidChecksum();
	    Map<Integer, CheckSumVO> checksumMap = result.allContactChecksumObjectMap;
	    PrivateContactData.setContactChecksumMap(mContext,getUserName(mContext),checksumMap);
	}
	
	
	/**
	 * Builds the photo request under step 6, posts it to v5/photo/checksum.action under step 7,
	 * and parses the reply. A malformed reply marks the task as an error.
	 */
	private void doPortraitChecksum() throws IOException, BusinessException {
     	
	        setProgressStep(ONGOING_P_SYNC_CHECK_LOCAL);
	        long groupstart = System.currentTimeMillis();
	        PhotoChecksumRequest requestBody = buildPortraitCheckSumRequest();
	        long buildPortraitEnd = System.currentTimeMillis();
	        String tag = "DEBUG_TAG";
	        Log.d(tag, "buildPortraitEnd:" + (buildPortraitEnd - groupstart));
			BizURIRoller roller = getURIRoller("v5/photo/checksum.action");
			setProgressStep(ONGOING_P_SYNC_CHECK_SERVER);
			String json = postForText(roller, requestBody.toBytes(), true);
			try {
				 portraitChecksumResponse = new PhotoChecksumResponse(json);
			} catch (JSONException e) {
				 result =  RESULT_ERROR;
				 throw new BusinessException(e);
			}
			Log.d(tag, "portrait ChecksumResponse:" + (System.currentTimeMillis() - buildPortraitEnd));
		}
    /**
     * Two queries are used: first all photo rows with blob data, then the raw contacts that own
     * them, fetched in a single id list. Each photo row then adds one checksum to the request and
     * fills the photo cache.
     */
    private PhotoChecksumRequest buildPortraitCheckSumRequest() throws IOException {
    	 
    	PhotoChecksumRequest checksumRequest = new PhotoChecksumRequest();
	    checksumRequest.checkInitPortraitReq();
        checksumRequest.checkInitContactGroupReq();
        checksumRequest.setVersion(ContactDButil.readLastServerVersion(mContext));
		final Map<Integer,RawContact> rawContactMap = new HashMap<Integer, RawContact>();
			
		String where= "mimetype = ? and data15 is not null ";
	    String[] whereArg =	new String[]{"vnd.android.cursor.item/photo"};
     	final StringBuilder portraitContactIdBuilder = new StringBuilder();
     	final List<Data> portraitDataList = new ArrayList<Data>();
     	
     	long start = System.currentTimeMillis();
     	contactDao.traverseContactData( new RawContactDao.DataVisitor() {
			
			public boolean onVisit(Data data, int cur, int total) {
				 
				      
				        // Every id gets a leading comma, so the first character is removed later.
				        portraitContactIdBuilder.append(",").append(data.rawContactId);
				        portraitDataList.add(data);
			            return true;
			}
		},where,whereArg,null);
     	long endQueryPortrait = System.currentTimeMillis();
     	Log.d("DEBUG_TAG", "query contact protrait :" + (endQueryPortrait - start));
    if(portraitContactIdBuilder.length() > 0){
        	
		
		// For rows of raw contacts 7 and 12, the builder holds ",7,12", and removing the first
		// character gives the query "_id in (7,12)".
		portraitContactIdBuilder.deleteCharAt(0);
		this.contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int cur, int total) {
				rawContactMap.put(contact.cid, contact);
				return true;
			}
		}, "_id in (" + portraitContactIdBuilder.toString()
				+ ")", null);
		long endQueryRawContact = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "query endQueryRawContact :" + (endQueryRawContact- endQueryPortrait));
		// Progress counts processed photo rows. The 2nd of 4 rows reports 0.5 of the current step.
		int cur = 0;
		int total = portraitDataList.size();
		for(Data data:portraitDataList){
			buildPortraitCheckSum(checksumRequest, data, rawContactMap);
			notifyStepProgress((cur + 1.0f) / total);
			cur++;
		}
		
		long endBuild = System.currentTimeMillis();
		Log.d("DEBUG_TAG", "query endBuild :" + (endBuild-endQueryRawContact));
	}
	return checksumRequest;
}
	/**
	 * Computes the Adler-32 of the stored photo blob as the client value. The server value is
	 * taken from the saved portrait when that client value still matches. Otherwise it is computed
	 * from the contact's photo stream and saved. Contacts with a sid are keyed by sid in the
	 * request, and the others by raw contact id.
	 */
	private void buildPortraitCheckSum(PhotoChecksumRequest checksumRequest,
			Data data, Map<Integer, RawContact> rawContactMap)
			throws IOException {
		
		String sid = PrivateContactData.getContactSid(mContext,data.rawContactId,getUserName(mContext));
		RawContact rawcontact = rawContactMap.get(data.rawContactId);
		byte[] b = data.data15;
		// Rows with an empty blob, or whose raw contact was not found in the second query, add
		// nothing to the request.
		if(b != null && b.length > 0 && rawcontact != null){
		       String serverAdler,clientAdler;
		       int cid = data.rawContactId;
		       clientAdler = String.valueOf(CrcAdlerUtil.computeAdler32(b));
		       ContactPortrait portrait = PrivateContactData.getContactPortrait(mContext,data.rawContactId,getUserName(mContext));
		       if(portrait != null && clientAdler.equals(portrait.clientAdler)){
			         serverAdler = portrait.serverAdler;
			   }else{
				    Log.d("DEBUG_TAG", "invoke ContactPhotoProxy.getContactPhotoLength");
					// This stream is opened by the contact id, not the raw contact id. Its
					// checksum can differ from the blob's.
					InputStream portraitInputStream = ContactPhotoProxy.openContactPhotoInputStream(mContext, rawcontact.contactId);
					if(portraitInputStream != null){
					        try{
					               serverAdler = String.valueOf(CrcAdlerUtil.computeAdler32(portraitInputStream));
					        }finally{
					               portraitInputStream.close();
					        }
					}else{
						    // With no stream available, the server value equals the client value.
						    serverAdler = clientAdler;
				    }
				    ContactPortrait cportrait = ContactPortrait.build(cid, serverAdler, clientAdler);
				    PrivateContactData.saveContactPortrait(mContext, cportrait,getUserName(mContext));
		    }
		   	if(TextUtils.isEmpty(sid)){
			        checksumRequest.addClientPortrait(data.rawContactId, serverAdler);
			}else{
			       checksumRequest.addPortrait(sid, serverAdler);
			}
			//cache cid2Adler
			addPortraitSyncCache(clientAdler,serverAdler,cid,sid,data);
		}
		// The data object stays in portraitDataList, so the blob is cleared once it has been
		// checksummed.
		data.data15 = null;
	}
	
	/**
	 * Records both checksums per contact, and the data row id per contact that has a sid. Contacts
	 * sharing a photo share a key: if contacts 3 and 9 have the same client Adler, that key maps
	 * to {3, 9}.
	 */
	private void addPortraitSyncCache(String clientAdler,String serverAdler,int cid,String sid,Data data){
		
		photoSyncCache.getCid2AdlerMap().put(cid, clientAdler);
		photoSyncCache.getCid2ServerAdlerMap().put(cid, serverAdler);
		//cache cid2fieldId
		if(!TextUtils.isEmpty(sid)){
	   	       photoSyncCache.getCid2fieldIdMap().put(cid, data.cid);
		}
		//cache adler2Cids and use adler for key
		Set<Integer> cids = photoSyncCache.getAdler2CidsMap().get(clientAdler);
		if(cids == null){
		       cids = new HashSet<Integer>();
		}
		cids.add(cid);
		photoSyncCache.getAdler2CidsMap().put(clientAdler, cids);
	}
	/**
	 * Returns the server's contact count, or -1 when the reply has no count field. A body that is
	 * not JSON becomes BusinessException.
	 */
	protected int doFetchServerContactCount() throws IOException,BusinessException {
	   
		
		BizURIRoller roller = getURIRoller("v4/count.action");
		long startcount = System.currentTimeMillis();
	    String respString = getHttpMachine().getForText(roller);
	    JSONObject response;
	    try {
		       response = new JSONObject(respString);
	    } catch (JSONException e) {
		       throw new BusinessException(e);
	    }
	    long fetchcount = System.currentTimeMillis();
	    Log.d("DEBUG_TAG","fetchCount:" + (fetchcount - startcount));
	    return response.optInt("count", -1);
   }
	
	/**
	 * Returns the server contact version. A reply without a version field gives 0, which
	 * saveLastestSyncInfo skips when saving.
	 */
	protected Long doFetchServerVersion() throws IOException, BusinessException {
        
		BizURIRoller roller = getURIRoller("v4/version.action");
        long beforeFetchVersion = System.currentTimeMillis();
        String respString = getForText(roller,true);
        JSONObject response;
        try {
               response = new JSONObject(respString);
        } catch (JSONException e) {
               throw new BusinessException(e);
        }
        long endFetchVersion = System.currentTimeMillis();
        Log.d("DEBUG_TAG", "endFetchVersion:" + (endFetchVersion - beforeFetchVersion));
        return response.optLong("version");
	}
	/**
	 * Builds the URI roller for a service path through ContactUtil with this task's context.
	 */
	protected BizURIRoller getURIRoller(String buzzURL) {
		
		return ContactUtil.getURIRoller(mContext, buzzURL);
	}
	
	/**
	 * Starts from the base bundle, copies in each stage's bundle, and sets real_flow and gzip_flow
	 * to the sum over the group, contact, photo and contact checksum bundles. For example, 100,
	 * 200, 0 and 50 give 350, replacing any sums left by addOther2Bundle. The result code is added
	 * only when it is not RESULT_OK.
	 */
	@Override
	public Bundle getParams() {
		
		
		Bundle syncBundle = super.getParams();
		long totalFlow = 0;
		long totalZipFlow = 0;
		if(groupBundle != null){
			 addOther2Bundle(syncBundle,groupBundle);
		     totalFlow += groupBundle.getLong("real_flow",0);
		     totalZipFlow += groupBundle.getLong("gzip_flow",0);    	
		}
		if(contactBundle != null){
			 addOther2Bundle(syncBundle, contactBundle);
			 totalFlow += contactBundle.getLong("real_flow",0);
		     totalZipFlow += contactBundle.getLong("gzip_flow",0);  
		}
		if(photoBundle != null){
			 addOther2Bundle(syncBundle, photoBundle);
		     totalFlow += photoBundle.getLong("real_flow",0);
		     totalZipFlow += photoBundle.getLong("gzip_flow",0);  
		}
	    if(contactChecksumBundle != null){
	    	 totalFlow += contactChecksumBundle.getLong("real_flow",0);
	     	 totalZipFlow += contactChecksumBundle.getLong("gzip_flow",0);  
	    }
		syncBundle.putLong("real_flow", totalFlow);
		syncBundle.putLong("gzip_flow", totalZipFlow);
		if(numberBundle != null){
			 syncBundle.putAll(numberBundle);
		}
			 syncBundle.putInt("progressstate",getProgressStep());
			 if(result != RESULT_OK){
		           syncBundle.putInt("result",getResult());
			 }
       	 
		 return syncBundle;
	}
	/**
	 * Copies the other bundle's keys over the target and adds back the traffic counters the target
	 * had before. For example, a target at 100 merged with a bundle at 200 ends at 300.
	 */
	private void addOther2Bundle(Bundle syncBundle, Bundle otherBundle) {
		 
		long beginRealFlow = syncBundle.getLong("real_flow",0);
		long beginGzipFlow = syncBundle.getLong("gzip_flow",0);
		syncBundle.putAll(otherBundle);
		long endRealFlow = syncBundle.getLong("real_flow",0);
		long endGzipFlow = syncBundle.getLong("gzip_flow",0);
		endRealFlow = endRealFlow + beginRealFlow;
		endGzipFlow = endGzipFlow + beginGzipFlow;
		syncBundle.putLong("real_flow",endRealFlow);
		syncBundle.putLong("gzip_flow",endGzipFlow);
	}
	/**
	 * Reacts to a performer's progress. A progressstate in the params larger than the current step
	 * advances the step. A forced notice resends the last mocked percent with the params.
	 * Otherwise cur/total becomes the fraction of the current step, so 3 of 12 gives 0.25.
	 */
	@Override
	public boolean onStepProgress(int cur, int total,Bundle params) {
		
		int step = params == null ? -1 : params.getInt("progressstate", -1); 
		if(step != -1 && curProgressStep != step){
	   	    setProgressStep(params.getInt("progressstate"));
		}
		if(params != null && params.getBoolean(CONTACT_FORCE_NOTIFY, false)){
			params.putInt("progressstate", getProgressStep());
			notifyProgress(this.curMockProgress, params);
		}else{
		   	notifyStepProgress(1.0f*cur/total);
		}
		return true;
	}
	/**
	 * Steps only move forward. Moving from 3 to 4 first reports the old step as complete (10
	 * percent), then switches. Reaching Integer.MAX_VALUE also reports 100 percent, and a smaller
	 * or equal step is ignored.
	 */
	protected void setProgressStep(int progressStep) {
		
		
		if(progressStep > curProgressStep){
	   	     notifyStepProgress(1.0f);
	   	     curProgressStep = progressStep;
	   	     if(curProgressStep == Integer.MAX_VALUE){
	   	    	   notifyStepProgress(1.0f);
	   	     }
		}	
	}
    /**
     * The encrypt and gzip steps only advance the progress bar. Each one completes the step before
     * it.
     */
    private void mockEncrpyt(){
		
        setProgressStep(ONGOING_SYNC_ENCRPYT);	 
    }
	
	private void mockGzip(){
		
		setProgressStep(ONGOING_SYNC_GZIP);
	}
	
	/**
	 * Maps a fraction of the current step into that step's percent band. For example, 0.5 during
	 * ONGOING_C_SYNC gives 24 + 18 = 42, and 0.5 during ONGOING_C_SYNC_CHECKSUM gives 5 + 2 = 7.
	 * Only positive percents go to the mocker, while the start and final steps report 0 and 100
	 * directly.
	 */
	public void notifyStepProgress(float progress){
		  
		int currentTaskProgress = 0;
		switch (getProgressStep()) {
			case PROGRESS_STATUS_START: {
				notifyProgress(0f);
			}
			break;
			case ONGOING_BEGIN_SYNC:{//1--5
				currentTaskProgress = (int)(1 + progress*(5-1));
			}
				break;
			case ONGOING_C_SYNC_CHECKSUM: {//5---10
				currentTaskProgress = 5 + (int)(progress*(10-5));
			}
				break;
			case ONGOING_G_SYNC_CHECK_LOCAL:{//10--12
				currentTaskProgress = 10 + (int)(progress*(12 - 10));
			}
				  break;
				case ONGOING_G_SYNC_CHECK_SERVER:{//12--14
					currentTaskProgress = 12 + (int)(progress*(14-12));
				}
				  break;
				case ONGOING_P_SYNC_CHECK_LOCAL:{//14--20
					currentTaskProgress = 14 + (int)(progress*(20-14));
				}
				   break;
				case ONGOING_P_SYNC_CHECK_SERVER:{//20--22
					currentTaskProgress = 20 + (int)(progress*(22-20));
				}
				   break;
				case ONGOING_SYNC_ENCRPYT:{//22--23
					currentTaskProgress = 22 + (int)(progress*(23-22));
				}
				   break;
				case ONGOING_SYNC_GZIP:{//23--24
					currentTaskProgress = 23 + (int)(progress*(24-23));
				}
				   break;
				case ONGOING_C_SYNC:{//24--60
					currentTaskProgress = 24 + (int)(progress*(60-24));
				}
				   break;
				case ONGOING_GROUP_SYNC:{//60--65
					currentTaskProgress = 60 + (int)(progress*(65-60));
				}
				   break;
				case ONGOING_P_SYNC:{//65--100
					currentTaskProgress = (int) (65+progress*(100-65));
				}
				   break;
			case Integer.MAX_VALUE:
				notifyProgress(100f);
				break;
			default:
				break;
		}
		if(currentTaskProgress > 0){
			    progressMocker.onTaskUpdateProgress(currentTaskProgress);
		}	     
	}
	
    /**
     * Sends a tracking event with the result as text and the cost truncated to int. The params
     * carry the user name and the contact number, which startTask passes as the cloud count.
     */
    protected void reaperRecord(final String category,final String action,final String userName,int result,long cost,  String operateType, int changeNum)
	{
		
		ParamMap params = new ParamMap();
		params.put(1, "userName", userName);
		params.put(2, "contactNum", changeNum+"");
		params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
		TrackServiceImpl.getInstance().trackEvent(category, action,String.valueOf(result),Long.valueOf(cost).intValue(),params);
	}
	
	/**
	 * Forwards the mocker's smoothed percent as the task progress and keeps it so that forced
	 * notices from onStepProgress can repeat it.
	 */
	@Override
	public void onMockProgress(int curProgress, int totalProgress) {
	       
		notifyProgress(curProgress);
	    this.curMockProgress = curProgress;
	}
}
