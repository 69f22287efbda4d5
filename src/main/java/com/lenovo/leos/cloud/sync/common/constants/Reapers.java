/*
 * Gathers the codes and string keys used when recording operations and user behaviour. Top-level
 * fields give String codes for operation kind and subtype and int codes for progress, switches,
 * result flags and manual or automatic runs. Nested interfaces, whose fields are implicitly public
 * static final, hold page names (UIPage), event names (UserAction), short action codes (ACTION),
 * counter names with a "PCM" prefix (CATEGORY), per-operation parameter keys (COMMON) and
 * per-data-type tag keys, five of which carry numeric IDs. There are no methods and no mutable
 * state, so nothing here depends on call order.
 */
package com.lenovo.leos.cloud.sync.common.constants;

/**
 * @todo 播种者模块常量类
 */
public class Reapers {
	/**
	 * Subtype codes are Strings, so they must be compared with equals rather than ==; "1" for all
	 * and "2" for increment share their text with several type codes below, so a stored value only
	 * has meaning together with the field it came from.
	 */
	public static final String OPERATE_SUBTYPE_ALL = "1";
	/**
	 * Increment's "2" is the same text as OPERATE_TYPE_RECOVERY and OPERATE_TYPE_EDIT, so equals
	 * alone cannot tell which of the three a bare "2" means.
	 */
	public static final String OPERATE_SUBTYPE_INCREMENT = "2";
	/**
	 * Backup and recovery reuse the "1"/"2" pair of the subtypes; a full backup therefore records
	 * "1" as its type and "1" as its subtype, and an incremental recovery records "2" for both.
	 */
	public static final String OPERATE_TYPE_BACKUP = "1";
	/**
	 * Recovery takes "2", the only other value of this pair, so a type field holding anything but
	 * "1" or "2" matches neither operation.
	 */
	public static final String OPERATE_TYPE_RECOVERY = "2";
	/**
	 * Add, edit and delete run "1", "2", "3"; "3" is the only String code in this class with that
	 * text, so it alone identifies its meaning without knowing the field.
	 */
	public static final String OPERATE_TYPE_ADD = "1";
	/**
	 * Edit at "2" sits between add and delete; the codes are Strings and compare lexically, but
	 * for these single digits "1" < "2" < "3" holds either way.
	 */
	public static final String OPERATE_TYPE_EDIT = "2";
	public static final String OPERATE_TYPE_DELETE = "3";
	/**
	 * Batch delete is "1", not the "3" of OPERATE_TYPE_DELETE, so "1".equals("3") is false and a
	 * check for single deletes never matches batch deletes by value; "1" instead equals the add
	 * code.
	 */
	public static final String OPERATE_TYPE_BATCH_DELETE = "1";
	/**
	 * Lottery is "1" as well, making five String constants in this class with that text: the full
	 * subtype, backup, add, batch delete and lottery.
	 */
	public static final String OPERATE_TYPE_LOTTERY = "1";
	/**
	 * Progress states switch to int and span 0 to 2 for start, finish and cancelled, with failure
	 * kept outside that range at -1; these ints are unrelated to the String codes above even where
	 * the digits match.
	 */
	public static final int OPERATE_TYPE_START = 0;
	/**
	 * Finish is 1, the same int as FLAG_SUCCESS and OPERATE_TYPE_INSTALL, so a finished state maps
	 * onto the success flag unchanged.
	 */
	public static final int OPERATE_TYPE_FINISH = 1;
	/**
	 * Cancelled is 2, equal to FLAG_CANCEL, so this state and that flag also agree by value;
	 * OPERATE_TYPE_UPDATE is 2 too.
	 */
	public static final int OPERATE_TYPE_CANCELLED = 2;
	/**
	 * Install and update reuse 1 and 2 from the finish and cancelled states, so an int field has
	 * to be known to carry install/update codes before these names apply to it.
	 */
	public static final int OPERATE_TYPE_INSTALL = 1;
	/**
	 * Update is 2, so install/update values pass a range check of 1 to 2, but so do finish and
	 * cancelled, which use the same numbers.
	 */
	public static final int OPERATE_TYPE_UPDATE = 2;
	/**
	 * Failure is the only negative top-level code in this class, so a test such as value < 0
	 * singles it out from start, finish and cancelled; it differs from FLAG_FAIL, which is 0.
	 */
	public static final int OPERATE_TYPE_FAILED = -1;
	/**
	 * Switch values are 0 for off and 1 for on; any other int matches neither constant, so a check
	 * written as value == SWITCHER_ON treats every unknown value as off.
	 */
	public static final int SWITCHER_OFF = 0;
	public static final int SWITCHER_ON = 1;
	/**
	 * Switch types start at 1, not 0: photo upload 1, SMS backup 2, call-log backup 3; 0 therefore
	 * names no switch type.
	 */
	public static final int SWITCHER_TYPE_UPLOAD_PHOTO = 1;
	/**
	 * SMS backup is one above photo upload, so the three types form a contiguous 1-to-3 run that a
	 * single bounds check can validate.
	 */
	public static final int SWITCHER_TYPE_BACKUP_SMS = 2;
	/**
	 * Call-log backup ends the run at 3; a new type at 4 keeps the sequence contiguous.
	 */
	public static final int SWITCHER_TYPE_BACKUP_CALLLOG = 3;
	
	/**
	 * Result flags put failure at 0, which is also the value of OPERATE_TYPE_START; copying a
	 * progress state straight into a flag would record a just-started operation as failed, while
	 * finish 1 and cancelled 2 carry over as success and cancel.
	 */
	public static final int FLAG_FAIL = 0;
	/**
	 * Success is 1, the same value as SWITCHER_ON and OPERATION_TYPE_AUTO, so these ints are told
	 * apart only by the field they are stored in.
	 */
	public static final int FLAG_SUCCESS = 1;
	/**
	 * Cancel as 2 makes the flag range 0 to 2 with no negative value, unlike the progress states,
	 * which report failure as -1.
	 */
	public static final int FLAG_CANCEL = 2;
	
	/**
	 * Operation origin is 0 for manual and 1 for automatic; these equal SWITCHER_OFF and
	 * SWITCHER_ON by number only.
	 */
	public static final int OPERATION_TYPE_MANUAL = 0;
	/**
	 * With manual at 0 and auto at 1 the field reads like a boolean int, where any value other
	 * than 0 or 1 matches neither constant.
	 */
	public static final int OPERATION_TYPE_AUTO = 1;
	
	/** 页面调用标示 */
	public interface UIPage{
		/** 一键首页调用标示 */
		String ONEKEY_MAIN_PAGE = "onekeyMain";
		/** 联系人首页调用标示 */
		String CONTACT_MAIN_PAGE = "contactMain";
		/** 联系人切换页面调用标示 */
		String CONTACT_CHANGE_PAGE = "contactChangeMain";
		/** 短信首页调用标示 */
		String SMS_MAIN_PAGE = "smsMain";
		/** 彩信首页调用标示 */
		String MMS_MAIN_PAGE = "mmsMain";
		/** 通话记录首页调用标示 */
		String CALLLOG_MAIN_PAGE = "calllogMain";
		/** 资料首页调用标示 */
		String DOC_MAIN_PAGE = "docMain";
		/** 应用首页调用标示 */
		String APP_MAIN_PAGE = "appMain";
		/** 备份应用选择页面调用标示 */
		String APP_BACKUP_SELECT_PAGE = "appBackupSelect";
		/** 恢复应用选择页面调用标示 */
		String APP_RESTORE_SELECT_PAGE = "appRestoreSelect";
		/** 应用管理页面调用标示 */
		String APP_OPERATE_SELECT_PAGE = "appOperateSelect";
		/** 应用推荐列表页面调用标示 */
		String APP_RECOMMEND_LIST_PAGE = "appRecommendList";
		/** 应用推荐详情页面调用标示 */
		String APP_RECOMMEND_DETAIL_PAGE = "appRecommendDetail";
		/** 应用数据中心首页调用标示 */
		String APP_DATA_MAIN_PAGE = "appDataMain";
		/** 盒子首页调用标示 */
		String BOX_MAIN_PAGE = "boxMain";
		/** 合并界面 UI 标示 */
		String COMBINE_PAGE = "combine";
		/** 合联系人选择标示 */
		String COMBINE_SELECT_PAGE = "combineSelect";
		/** 日历 UI 标示 */
		String CALENDAR_MAIN_PAGE = "calendarMain";
		/** 设置联系人 SIM 卡导入页面调用标示 */
		String CONTACT_SIM_PAGE = "contactSim";
		/** 一键备份选择页面调用标示 */
		String ONEKEY_BACKUP_PAGE = "onekeyBackupSelect";
		/** 一键恢复选择页面调用标示 */
		String ONEKEY_RESTORE_PAGE = "onekeyRestoreSelect";
		/** 短信备份选择页面调用标示 */
		String SMS_BACKUP_SELECT_PAGE = "smsBackupSelect";
		/** 短信恢复选择页面调用标示 */
		String SMS_RESTORE_SELECT_PAGE = "smsRestoreSelect";
		/** 短信管理页面调用标示 */
		String SMS_OPERATE_SELECT_PAGE = "smsOperateSelect";
		/** 彩信备份选择页面调用标示 */
		String MMS_BACKUP_SELECT_PAGE = "mmsBackupSelect";
		/** 彩信恢复选择页面调用标示 */
		String MMS_RESTORE_SELECT_PAGE = "mmsRestoreSelect";
		/** 资料备份选择页面调用标示 */
		String DOC_BACKUP_SELECT_PAGE = "docBackupSelect";
		/** 资料恢复选择页面调用标示 */
		String DOC_RESTORE_SELECT_PAGE = "docRestoreSelect";
		/** 照片首页调用标示 */
		String PHOTO_MAIN_PAGE = "photoMain";
		/** 照片备份选择页面调用标示 */
		String PHOTO_BACKUP_PAGE = "photoBackupSelect";
		/** 照片册滑动页页面调用标示 */
		String PHOTO_CLOUD_SLIDE_PAGE = "photoCloudSlide";
		/** 照片恢复选择页面调用标示 */
		String PHOTO_RESTORE_PAGE = "photoRestoreSelect";
		/** SD 卡首页调用标示 */
		String SDCARD_MAIN_PAGE = "sdcardMain";
		/** SD 卡备份选择页面调用标示 */
		String SDCARD_BACKUP_PAGE = "sdcardBackupSelect";
		/** SD 卡恢复选择页面调用标示 */
		String SDCARD_RESTORE_PAGE = "sdcardRestoreSelect";
		/** 素材首页调用标示 */
		String MATERIAL_MAIN_PAGE = "materialMain";
		/** 设置主页调用标示 */
		String SET_MAIN_PAGE = "setMain";
		/** 关于UI调用标示 */
		String SET_ABOUT_PAGE = "setAbout";
		/** 反馈UI调用标示 */
		String SET_FEEDBACK_PAGE = "setFeedback";
		/** 分享UI调用标示 */
		String SET_SHARE_PAGE = "setShare";
		/** 备份引导UI调用标示 */
		String AUTO_BACKUP_PAGE = "autobackup";
		/** 历史记录UI调用标示 */
		String SET_OPERATE_LOG_PAGE = "setOperateLog";
		/** 照片云首页调用标示*/
		String PHOTO_CLOUD_MAIN_PAGE="photoCloudMain";
		/** 照片册页页面调用标示 */
		String PHOTO_CLOUD_ALBUM_PAGE = "photoCloudAlbum";
		
	}
	
	/** 用户行为调用标示 */
	public interface UserAction{
		/** 账户登陆 */
		String ACCOUNT_LOGIN = "accountLogin";
		/** 账户登出 */
		String ACCOUNT_LOGOUT = "accountLogout";
		/** 一键按钮 */
		String ONEKEY_BTN = "onekeyBtn";
		/** 一键备份开始 */
		String ONEKEY_BACKUP_Start = "onekeyBackupStart";
		/** 一键备份取消 */
		String ONEKEY_BACKUP_CANCEL = "onekeyBackupCancel";
		/** 一键备份完成 */
		String ONEKEY_BACKUP_FINISH = "onekeyBackupFinish";
		/** 一键备份按钮 */
		String ONEKEY_BACKUP_BTN = "onekeyBackupBtn";
		/** 一键恢复开始 */
		String ONEKEY_RESTORE_Start = "onekeyRestoreStart";
		/** 一键恢复取消 */
		String ONEKEY_RESTORE_CANCEL = "onekeyRestoreCancel";
		/** 一键恢复完成 */
		String ONEKEY_RESTORE_FINISH = "onekeyRestoreFinish";
		/** 一键恢复按钮 */
		String ONEKEY_RESTORE_BTN = "onekeyRestoreBtn";
		/** 联系人备份按钮 */
		String CONTACT_BACKUP_BTN = "contactBackupBtn";
		/** 联系人备份开始 */
		String CONTACT_BACKUP_START = "contactBackupStart";
		/** 联系人备份取消 */
		String CONTACT_BACKUP_CANCEL = "contactBackupCancel";
		/** 联系人备份完成 */
		String CONTACT_BACKUP_FINISH = "contactBackupFinish";
		/** 联系人恢复按钮 */
		String CONTACT_RESTORE_BTN = "contactRestoreBtn";
		/** 联系人恢复开始 */
		String CONTACT_RESTORE_START = "contactRestoreStart";
		/** 联系人恢复取消 */
		String CONTACT_RESTORE_CANCEL = "contactRestoreCancel";
		/** 联系人恢复完成 */
		String CONTACT_RESTORE_FINISH = "contactRestoreFinish";
		/** 多台设备间联系人切换按钮 */
		String CONTACT_CLOUD_CHANGE_BTN = "contactCloudChangeBtn";
		/** 本地联系人切换按钮 */
		String CONTACT_LOCAL_CHANGE_BTN = "contactLocalChangeBtn";
		/** SIM 卡导入联系人按钮 */
		String SIM_CARD_BTN = "simCardBtn";
		/** 设置页面联系人导入按钮 */
		String SIM_CARD_IMPORT_BTN = "simCardImportBtn";
		/** SIM 卡导入联系人取消 */
		String SIM_CARD_IMPORT_CANCEL = "simCardImportCancel";
		/** SIM 卡导入联系人完成 */
		String SIM_CARD_IMPORT_FINISH = "simCardImportFinish";
		/** 联系人盒子按钮 */
		String CONTACT_BOX_OPERATE_BTN = "contactBoxOperateBtn";
		/** 联系人盒子恢复删除联系人按钮 */
		String CONTACT_BOX_RECYCLE_BTN = "contactBoxRecycleBtn";
		/** 联系人盒子合并联系人按钮 */
		String CONTACT_BOX_MERGE_BTN = "contactBoxMergeBtn";
		/** 联系人盒子本地清除联系人按钮 */
		String CONTACT_BOX_CLEAR_BTN = "contactBoxClearBtn";
		/** 联系人盒子同步手机与SIM卡联系人按钮 */
		String CONTACT_BOX_SYNC_BTN = "contactBoxSyncBtn";
		/** 联系人盒子SIM导入联系人按钮 */
		String CONTACT_BOX_SIM_CARD_BTN = "contactBoxSimCardBtn";
		/** 应用备份按钮 */
		String APP_BACKUP_BTN = "appBackupButton";
		/** 应用备份开始 */
		String APP_BACKUP_START = "appBackupStart";
		/** 应用备份取消 */
		String APP_BACKUP_CANCEL = "appBackupCancel";
		/** 应用备份完成 */
		String APP_BACKUP_FINISH = "appBackupFinish";
		/** 应用备份页面返回按钮 */
		String APP_BACKUP_RETURN = "appBackupReturn";
		/** 应用恢复按钮 */
		String APP_RESTORE_BTN = "appRestoreButton";
		/** 应用恢复开始 */
		String APP_RESTORE_START = "appRestoreStart";
		/** 应用恢复取消 */
		String APP_RESTORE_CANCEL = "appRestoreCancel";
		/** 应用恢复完成 */
		String APP_RESTORE_FINISH = "appRestoreFinish";
		/** 应用恢复页面返回按钮 */
		String APP_RESTORE_RETURN = "appRestoreReturn";
		/** 应用管理按钮 */
		String APP_OPERATE_BTN = "appOperateBtn";
		/** 应用推荐按钮 */
		String APP_RECOMMEND_BTN = "appRecommendButton";
		/** 应用推荐下载按钮 */
		String APP_RECOMMEND_DOWNLOAD_BTN = "appRecommendDownloadBtn";
		/** 应用推荐取消下载 */
		String APP_RECOMMEND_DOWNLOAD_CANCEL = "appRecommendDownloadCancel";
		/** 应用数据中心按钮 */
		String APP_DATA_OPERATE_BTN = "appDataOperateButton";
		/** 应用数据备份开始 */
		String APP_DATA_BACKUP_START = "appDataBackupStart";
		/** 应用数据备份取消 */
		String APP_DATA_BACKUP_CANCEL = "appDataBackupCancel";
		/** 应用数据备份完成 */
		String APP_DATA_BACKUP_FINISH = "appBackupFinish";
		/** 应用数据备份返回按钮 */
		String APP_DATA_BACKUP_RETURN = "appDataBackupReturn";
		/** 应用数据恢复按钮 */
		String APP_DATA_RESTORE_BTN = "appDataRestoreButton";
		/** 应用数据恢复开始 */
		String APP_DATA_RESTORE_START = "appDataRestoreStart";
		/** 应用数据恢复取消 */
		String APP_DATA_RESTORE_CANCEL = "appDataRestoreCancel";
		/** 应用数据恢复完成 */
		String APP_DATA_RESTORE_FINISH = "appRestoreFinish";
		/** 应用数据恢复返回按钮 */
		String APP_DATA_RESTORE_RETURN = "appDataRestoreReturn";
		/** 通话记录备份按钮 */
		String CALLLOG_BACKUP_BTN = "calllogBackupBtn";
		/** 通话记录备份取消 */
		String CALLLOG_BACKUP_CANCEL = "calllogBackupCancel";
		/** 通话记录备份完成 */
		String CALLLOG_BACKUP_FINISH = "calllogBackupFinish";
		/** 通话记录恢复按钮 */
		String CALLLOG_RESTORE_BTN = "calllogRestoreBtn";
		/** 通话记录恢复取消 */
		String CALLLOG_RESTORE_CANCEL = "calllogRestoreCancel";
		/** 通话记录恢复完成 */
		String CALLLOG_RESTORE_FINISH = "calllogRestoreFinish";
		/** 通话记录按钮 */
		String CALLLOG_BTN = "calllogBtn";
		/** 短信备份按钮 */
		String SMS_BACKUP_BTN = "smsBackupBtn";
		/** 短信备份开始 */
		String SMS_BACKUP_START = "smsBackupStart";
		/** 短信备份取消 */
		String SMS_BACKUP_CANCEL = "smsBackupCancel";
		/** 短信备份完成 */
		String SMS_BACKUP_FINISH = "smsBackupFinish";
		/** 短信备份页面返回按钮 */
		String SMS_BACKUP_RETURN = "smsBackupReturn";
		/** 短信恢复按钮 */
		String SMS_RESTORE_BTN = "smsRestoreBtn";
		/** 短信恢复开始 */
		String SMS_RESTORE_START = "smsRestoreStart";
		/** 短信恢复取消 */
		String SMS_RESTORE_CANCEL = "smsRestoreCancel";
		/** 短信恢复完成 */
		String SMS_RESTORE_FINISH = "smsRestoreFinish";
		/** 短信恢复页面返回按钮 */
		String SMS_RESTORE_RETURN = "smsRestoreReturn";
		/** 短信管理按钮 */
		String SMS_OPERATE_BTN = "smsOperateBtn";
		/** 短信管理页面返回按钮*/
		String SMS_OPERATE_RETURN = "smsOperateReturn";
		/** 短信按钮 */
		String SMS_BTN = "smsBtn";
		/** 彩信备份 */
		String MMS_BACKUP_BTN = "mmsBackupBtn";
		/** 彩信备份开始 */
		String MMS_BACKUP_START = "mmsBackupStart";
		/** 彩信备份取消 */
		String MMS_BACKUP_CANCEL = "mmsBackupCancel";
		/** 彩信备份完成 */
		String MMS_BACKUP_FINISH = "mmsBackupFinish";
		/** 彩信备份页面返回 */
		String MMS_BACKUP_RETURN = "mmsBackupReturn";
		/** 彩信恢复开始 */
		String MMS_RESTORE_START = "mmsRestoreStart";
		/** 彩信恢复按钮  */
		String MMS_RESTORE_BTN = "mmsRestoreBtn";
		/** 彩信恢复取消 */
		String MMS_RESTORE_CANCEL = "mmsRestoreCancel";
		/** 彩信恢复完成 */
		String MMS_RESTORE_FINISH = "mmsRestoreFinish";
		/** 彩信恢复页面返回按钮 */
		String MMS_RESTORE_RETURN = "mmsRestoreReturn";
		/** 彩信按钮 */
		String MMS_BTN = "mmsBtn";
		/** 日历备份按钮 */
		String CALENDAR_BACKUP_BTN = "calendarBackupBtn";
		/** 日历备份取消 */
		String CALENDAR_BACKUP_CANCEL= "calendarBackupCancel";
		/** 日历备份完成 */
		String CALENDAR_BACKUP_FINISH = "calendarBackupFinish";
		/** 日历恢复按钮 */
		String CALENDAR_RESTORE_BTN = "calendarRestoreBtn";
		/** 日历恢复取消 */
		String CALENDAR_RESTORE_CANCEL = "calendarRestoreCancel";
		/** 日历恢复完成 */
		String CALENDAR_RESTORE_FINISH = "calendarRestoreFinish";
		/** 资料备份按钮 */
		String DOC_BACKUP_BTN = "docBackupBtn";
		/** 资料备份开始 */
		String DOC_BACKUP_START = "docBackupStart";
		/** 资料备份取消 */
		String DOC_BACKUP_CANCEL = "docBackupCancel";
		/** 资料备份完成 */
		String DOC_BACKUP_FINISH = "docBackupFinish";
		/** 资料备份页面返回 */
		String DOC_BACKUP_RETURN = "docBackupReturn";
		/** 资料恢复按钮 */
		String DOC_RESTORE_BTN = "docRestoreBtn";
		/** 资料恢复开始 */
		String DOC_RESTORE_START = "docRestoreStart";
		/** 资料恢复取消 */
		String DOC_RESTORE_CANCEL = "docRestoreCancel";
		/** 资料恢复完成 */
		String DOC_RESTORE_FINISH = "docRestoreFinish";
		/** 资料恢复页面返回按钮 */
		String DOC_RESTORE_RETURN = "docRestoreReturn";
		/** 资料按钮 */
		String DOC_BTN = "docBtn";
		/** 照片备份按钮 */
		String PHOTO_BACKUP_BTN = "photoBackupBtn";
		/** 照片备份开始 */
		String PHOTO_BACKUP_Start = "photoBackupStart";
		/** 照片备份取消 */
		String PHOTO_BACKUP_CANCEL = "photoBackupCancel";
		/** 照片备份完成 */
		String PHOTO_BACKUP_FINISH = "photoBackupFinish";
		/** 照片恢复按钮 */
		String PHOTO_RESTORE_BTN = "photoRestoreBtn";
		/** 照片恢复开始 */
		String PHOTO_RESTORE_Start = "photoRestoreStart";
		/** 照片恢复取消 */
		String PHOTO_RESTORE_CANCEL = "photoRestoreCancel";
		/** 照片恢复完成  */
		String PHOTO_RESTORE_FINISH = "photoRestoreFinish";
		/** 照片按钮 */
		String PHOTO_CLOUD_BTN = "photoCloudBtn";
		/** 照片删除按钮 */
		String PHOTO_CLOUD_DELETE = "photoCloudDelete";
		/** 照片下载按钮 */
		String PHOTO_CLOUD_DOWNLOAD = "photoCloudDownload";
		/** 设置备份手机联系人 */
		String SET_CONTACT_SYNC_BTN = "setContactSyncBtn";
		/** 设置备份手机联系人完成 */
		String SET_CONTACT_SYNC_FINISH = "setContactSyncFinish";
		/** 设置联系人照片显示按钮*/
		String SET_CONTACT_PHOTO_BTN = "setContactPhotoBtn";
		/** 设置联系人照片显示按钮完成*/
		String SET_CONTACT_PHOTO_FINISH = "setContactPhotoFinish";
		/** 设置清除我的云空间数据按钮 */
		String SET_CLOUD_DATA_BTN = "setCloudDataBtn";
		/**设置短信备份按钮*/
		String SET_SMS_BACKUP_BTN = "setSMSBackupBtn";
		/**设置短信备份完成*/
		String SET_SMS_BACKUP_FINISH = "setSMSBackupFinish";
		/**设置通话记录备份按钮*/
		String SET_CALLLOG_BACKUP_BTN = "setCalllogBackupBtn";
		/**设置照片锁屏画质按钮*/
		String SET_PHOTO_QUALITY_BTN = "setPhotoQualityBtn";
		/**设置照片锁屏画质完成*/
		String SET_PHOTO_QUALITY_FINISH = "setPhotoQualityFinish";
		/**设置文档备份按钮*/
		String SET_DOC_BTN = "setDocBtn";
		/**每日抽奖*/
		String DAILY_LOTTERY_BTN = "dailyLotteryBtn";
		/**自动登录提示框确定按钮*/
		String AUTO_LOGIN_BACKUP_OK = "autoLoginBackupOk";
		/**自动登录提示框取消按钮*/
		String AUTO_LOGIN_BACKUP_CANCEL = "autoLoginBackupCancel";
		/**自动登录备份UI显示*/
		String AUTO_LOGIN_BACKUP_PAGE = "autoLoginBackupPage";
		/**同步个人通讯录开始*/
		String AUTO_SYNC_CONTACT = "autoSyncContact";
		/**同步个人通讯录完成*/
		String AUTO_SYNC_CONTACT_FINISH = "autoSyncContactFinish";
		/**备份短信开始*/
		String AUTO_BACKUP_SMS = "autoBackupSms";
		/**备份短信完成*/
		String AUTO_BACKUP_SMS_FINISH = "autoBackupSmsFinish";
		/**备份通话记录开始*/
		String AUTO_BACKUP_CALLLOG = "autoBackupCalllog";
		/**备份通话记录完成*/
		String AUTO_BACKUP_CALLLOG_FINISH = "autoBackupCalllogFinish";
		/**合并联系人忽略按钮*/
		String COMBINE_CONTACT_SELECTE_IGNORE = "combineContactSelecteIgnore";
		/**合并联系人选择与本地相同的按钮*/
		String COMBINE_CONTACT_SELECTE_COMBINE = "combineContactSelecteCombine";
		/**联系人同步按钮*/
		String CONTACT_SYNC_BTN = "contactSyncBtn";
		/**联系人同步开始*/
		String CONTACT_SYNC_START = "contactSyncStart";
		/**联系人同步取消*/
		String CONTACT_SYNC_CANCLE = "contactSyncCancle";
		/**联系人同步完成*/
		String CONTACT_SYNC_FINISH = "contactSyncFinish";
		/** 进入合联系人页 */
		String COMBINE_CONTACT_COMBINE = "combineContactCombine";
		/** 合联系人完成 */
		String COMBINE_CONTACT_COMBINE_FINISH = "combineContactCombineFinish";
		/**联系人去重按钮*/
		String COMBINE_CONTACT_RTN = "combineContactBtn";
		/**联系人去重返回按钮*/
		String COMBINE_CONTACT_RETURN = "combineContactReturn";
		/**联系人合并的返回按钮*/
		String COMBINE_CONTACT_COMBINE_RETURN = "combineContactCombineReturn";
		/** 批量操作UI */
		String COMBINE_CONTACT_BATCH = "combineContactbatch";
		/** 大量联系人合并完成 */
		String COMBINE_CONTACT_BATCH_FINISH = "combineContactbatchFinish";
		/** 盒子检查更新按钮 */
		String BOX_CHECK_UPDATE_BTN = "boxCheckUpdateBtn";
		/** 资料管理按钮 */
		String DOC_OPERATE_BTN = "docOperateBtn";
		/** SD卡按钮 */
		String SDCARD_BTN = "sdcardBtn";
		/** SD卡备份按钮 */
		String SDCARD_BACKUP_BTN = "sdcardBackupBtn";
		/** SD卡备份开始 */
		String SDCARD_BACKUP_Start = "sdcardBackupStart";
		/** SD卡备份取消 */
		String SDCARD_BACKUP_CANCEL = "sdcardBackupCancel";
		/** SD卡备份完成 */
		String SDCARD_BACKUP_FINISH = "sdcardBackupFinish";
		/** SD卡恢复按钮*/
		String SDCARD_RESTORE_BTN = "sdcardRestoreBtn";
		/** SD卡恢复开始 */
		String SDCARD_RESTORE_Start = "sdcardRestoreStart";
		/** SD卡恢复完成 */
		String SDCARD_RESTORE_FINISH = "sdcardRestoreFinish";
		/** SD卡恢复取消 */
		String SDCARD_RESTORE_CANCEL = "sdcardRestoreCancel";
		/** 同步反馈提交 */
		String SET_FEEDBACK_SUBMIT= "setFeedbackSubmit";
		/** 同步反馈取消 */
		String SET_FEEDBACK_RETURN= "setFeedbackReturn";
		/** 同步反馈确定 */
		String SET_FEEDBACK_FINISH= "setFeedbackFinish";
		
	    /** 进入分享界面 */
	    String SET_SHARE_BTN = "setShareBtn";
	    /** 通过微信分享 */
	    String SET_SHARE_WEIXIN = "setShareWeixin";
	    /** 通过QQ空间分享 */
	    String SET_SHARE_QZONE = "setShareQzone";
	    /** 通过微薄分享 */
	    String SET_SHARE_WEIBO = "setShareWeibo";
	    /** 通过短信分享 */
	    String SET_SHARE_SMS = "setShareSms";
	    /** 提交分享号码 */
	    String SET_SHARE_SUBMIT = "setShareSubmit";
	    /** 取消share */
	    String SET_SHARE_RETURN = "setShareReturn";
	    
	    /**
	     * Event name for a remote contact backup; unlike most backup events in UserAction it has
	     * no companion start, cancel or finish name.
	     */
	    String REMOTE_CONTACT_BACKUP = "remoteContactBackup";
		
		/** 历史记录返回 */
		String SET_OPERATE_LOG_RETURN = "setOperateLogReturn";
		/** 清除记录 */
		String SET_OPERATE_LOG_CLEAR = "setOperateLogClear";
	}
	
	/** 行为调用标示,结合上面列出的用户行为来使用 */
	public interface ACTION{
		/** 一键备份 */
		String ONEKEY_BACKUP = "OKB";
		/** 一键恢复 */
		String ONEKEY_RESTORE = "OKR";
		/** 账户登陆 */
		String LOGIN = "LOGIN";
		/** 联系人备份 */
		String CONTACT_BACKUP = "CTB";
		/** 联系人恢复 */
		String CONTACT_RESTORE = "CTR";
		/** 短信备份 */
		String SMS_BACKUP = "SMB";
		/** 短信恢复 */
		String SMS_RESTORE = "SMR";
		/** 彩信备份 */
		String MMS_BACKUP = "MMB";
		/** 彩信恢复 */
		String MMS_RESTORE = "MMR";
		/** 通话记录备份 */
		String CALLLOG_BACKUP = "CAB";
		/** 通话记录恢复 */
		String CALLLOG_RESTORE = "CAR";
		/** 资料备份 */
		String DOC_BACKUP = "DOCB";
		/** 资料恢复 */
		String DOC_RESTORE = "DOCR";
		/** 照片备份 */
		String PHOTO_BACKUP = "PTB";
		/** 照片恢复 */
		String PHOTO_RESTORE = "PTR";
		/** 照片册照片删除 */
		String PHOTO_DELETE = "PTD";
		/** 照片册 */
		String PHOTO_ALBUM = "PTA";
		/** 应用备份 */
		String APP_BACKUP = "APB";
		/** 应用恢复 */
		String APP_RESTORE = "APR";
		/** 发送反馈 */
		String FEED_BACK = "FK";
		/** 更新设置信息 */
		String SET = "SET";
		/** 更新推荐的应用的安装状态 */
		String APP_RECOMMEND_INSTALL = "API";
		/** 统计推荐的应用的下载量 */
		String APP_RECOMMEND_DOWNLOAD = "APD";
		/** 每日登陆行为 */
		String DAILY = "G03";
		/** 开机抽奖行为 */
		String FIRST_BOOT = "G02";
		/** 活动行为 */
		String ACTIVITIES = "AT";
		/** SD卡备份 */
		String SDCARD_BACKUP = "SDB";
		/** SD卡恢复 */
		String SDCARD_RESTORE = "SDR";
		
		/** SD卡应用备份 */
		String SDCARD_APP_BACKUP = "SAPB";
		/** SD卡应用恢复 */
		String SDCARD_APP_RESTORE = "SAPR";
		
		/** SD卡联系人备份 */
		String SDCARD_CONTACT_BACKUP = "SCTB";
		/** SD卡联系人恢复 */
		String SDCARD_CONTACT_RESTORE = "SCTR";
		
		/** SD卡通话记录备份 */
		String SDCARD_CALLLOG_BACKUP = "SCAB";
		/** SD卡通话记录恢复 */
		String SDCARD_CALLLOG_RESTORE = "SCAR";
		
		/** SD卡短信备份 */
		String SDCARD_SMS_BACKUP = "SSMB";
		/** SD卡短信恢复 */
		String SDCARD_SMS_RESTORE = "SSMR";
	}

	/** 次数统计标识,前缀为 PCM */
	public interface CATEGORY {
		/** 联系人 */
		String CONTACT = "PCMContact";
		/** 短信 */
		String SMS = "PCMSms";
		/** 通话记录 */
		String CALLLOG = "PCMCalllog";
		/** 应用 */
		String APP = "PCMApp";
		/** 照片 */
		String PHOTO = "PCMPhoto";
		/** 彩信 */
		String MMS = "PCMMms";
		/** 资料 */
		String DOC = "PCMDoc";
		/** 公共 */
		String COMMON = "PCMGen";
		/** 一键备份 */
		String PCMONEKEY = "PCMOnekey";
		/** SD卡动作 */
		String SDCARD = "PCMSDcard";
		/** SD卡应用动作 */
		String SDCARDAPP = "PCMSDcardApp";
		
		/** SD卡联系人动作 */
		String SDCARDCONTACT = "PCMSDcardContact";
		
		/** SD卡通话记录动作 */
		String SDCARDCALLLOG = "PCMSDcardCalllog";
		
		/** SD卡SMS动作 */
		String SDCARDSMS = "PCMSDcardSMS";
		
		/** 活动 */
		String ACTIVITIES = "PCMActivities";
	}
	
	/** 每次操作所关联的参数 */
	public interface COMMON {
		/** 操作(备份还是恢复) */
		String OPERATION = "operation";
		/** 用户名 */
		String USER_NAME = "userName";
		/** 版本号 */
		String VERSION_CODE = "versionCode";
		/** 版本名字 */
		String VERSION_NAME = "versionName";
		/** 包名 */
		String PACKAGE_NAME = "packageName";
		/** 首装 */
		String INSTALL_TIME = "installTime";
		/** 设备ID  */
		String DEVICE_ID = "deviceId";
		/** 设备型号 */
		String DEVICE_MODEL = "deviceModel";
		/** 网络类型 */
		String NETWORK_TYPE = "networkType";
		/** 实际流量 */
		String REAL_FLOW = "realFlow";
		/** 未确认耗时 */
		public static final int NO_TIME_COST = -1;
	}
	
	/** 每次按钮点击时所关联的标签参数 */
	public interface CONTACT {
		/** ID */
		int ID = 1;
		/** 联系人数量 */
		String CONTACT_NUMBER = "contactNum";
		/** 照片数量 */
		String PHOTO_NUMBER = "photoNum";
		/** 选择项 */
		String CHECK_ITEMS = "checkItems";
		/** 操作描述 */
		String DESCRIPTION = "detail";
	}
	/** 一键备份 */
	public interface ONEKEY {
		/** 选择项*/
		String CHECK_ITEMS = "checkItems";
	}
	/** 每次按钮点击时所关联的标签参数 */
	public interface SMS {
		/** ID */
		int ID = 2;
		/** 短信数量 */
		String SMS_NUM = "smsNum";
		/** 开关 */
		String IS_AUTO = "isAauto";
	}
	/** 每次按钮点击时所关联的标签参数 */
	public interface MMS {
		/** 彩信数量 */
		String MMS_NUM = "mmsNum";
		/** 开关 */
		String IS_AUTO = "isAuto";
	}
	/** 每次按钮点击时所关联的标签参数 */
	public interface DOC {
		/**
		 * Tag key for a document count, the DOC counterpart of smsNum, mmsNum and calllogNum; DOC,
		 * like MMS, ONEKEY and SWITCH, declares no numeric ID, while CONTACT, SMS, CALLLOG, PHOTO
		 * and APP hold the distinct IDs 1 to 5 that the PHOTO comment requires not to clash.
		 */
		String DOC_NUM = "docNum";
	}
	/** 每次按钮点击时所关联的标签参数 */
	public interface CALLLOG {
		/** ID */
		int ID = 3;
		/** 通话记录数量 */
		String CALLLOG_NUM = "calllogNum";
	}
	/** 每次按钮点击时所关联的标签参数 与 联系人和短信  ID 不能一样*/
	public interface PHOTO {
		/** ID */
		public static final int ID = 4;
		/** 照片画质 */
		String QUALITY = "quality";
		/** 原因 */
		String REASON = "reason";
		/** 网络类型*/
		String NETWORKTYPE = "NetworkType";
		/** 执行时间 */
		String TIMECOST = "timeCost";
		/** 操作状态 */
		String OPERATE_STATUS = "status";
		/** 照片ID */
		String PHOTO_ID = "photoid";
		/** 照片个数 */
		String PHOTO_NUMBER = "photoNum";
		/** 照片失败个数 */
		String FAIL_NUMBER = "failNum";
		/** 详情 */
		String DESCRIPTION = "description";
		/** 用户名 */
		String USER_NAME = "userName";
	}
	/** 每次按钮点击时所关联的标签参数*/
	public interface APP {
		/** ID */
		public static final int ID = 5;
		/** 详情 */
		String DESCRIPTION = "description";
		/** app 数量 */
		String APP_NUM = "appNum";
	}
	/** 每次在主UI打开或者关闭开关关联的标签参数*/
	public interface SWITCH {
		/** 开关状态 */
		String SWITCHERVALUE = "switcherValue";
		/** 开关类型 */
		String SWITCHERTYPE = "switcherType"; 
	}
}
