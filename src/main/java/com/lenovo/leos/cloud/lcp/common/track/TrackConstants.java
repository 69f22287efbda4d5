/*
 * Holds the constants used for analytics tracking: category names, action names, parameter keys,
 * operation-type codes and result flags. Nested interfaces group them, so callers write qualified
 * names such as TrackConstants.ACTION.SMS_BACKUP. The final class has no state and no methods.
 * Interface fields are implicitly public, static and final, and every value here is a compile-time
 * constant, so it is inlined into the classes that use it; a changed value takes effect only after
 * those classes are recompiled.
 */
package com.lenovo.leos.cloud.lcp.common.track;

public final class TrackConstants {

	/**
	 * APP_TOKEN is a key name and APP_TOKEN_VALUE is the value paired with it; both sit at the top
	 * level rather than in a group.
	 */
	public static final String APP_TOKEN = "APPTOKEN";
	public static final String APP_TOKEN_VALUE = "YOUR_APP_TOKEN";

	/**
	 * Category names are plain strings, so the compiler cannot catch a misspelled literal written
	 * elsewhere; refer to these fields instead of repeating the text.
	 */
	public interface CATEGORY {

		public static final String CONTACT = "LCPContact";
		public static final String SMS = "LCPSms";
		public static final String MMS = "LCPMms";
		public static final String PHOTO = "LCPPhoto";
		public static final String SETTING = "LCPSetting";
		public static final String CALLLOG = "LCPCalllog";
		public static final String APP = "LCPApp";
		public static final String SDCARD = "LCPSDcard";
		public static final String DOC = "LCPDoc";
		public static final String BOOKMARK = "LCPBookmark";
		public static final String FILE = "LCPFile";
		public static final String PCMONEKEY = "LCPOnekey";
		public static final String SDCARDCALLLOG = "LCPSDcardCalllog";
		public static final String SDCARDCONTACT = "LCPSDcardContact";
		public static final String SDCARDAPP = "LCPSDcardApp";
		public static final String SDCARDSMS = "LCPSDcardSMS";
		public static final String CALENDAR = "Calendar";
	}

	/**
	 * Each action value equals its own field name, so a recorded action can be traced straight
	 * back to its constant; upload and download each keep a batch form separate from the
	 * single-file form.
	 */
	public interface ACTION {

		/*upload模块*/
		public static final String FILE_BATCH_UPLOAD = "FILE_BATCH_UPLOAD";
		public static final String FILE_UPLOAD = "FILE_UPLOAD";
		/*download模块*/
		public static final String FILE_BATCH_DOWNLOAD = "FILE_BATCH_DOWNLOAD";
		public static final String FILE_DOWNLOAD = "FILE_DOWNLOAD";

		public static final String CONTACT_BACKUP = "CONTACT_BACKUP";
		public static final String CONTACT_RESTORE = "CONTACT_RESTORE";
		public static final String CONTACT_SYNC = "CONTACT_SYNC";
		public static final String CONTACT_PHOTO_BACKUP = "CONTACT_PHOTO_BACKUP";
		public static final String CONTACT_PHOTO_RESTORE = "CONTACT_PHOTO_RESTORE";
		public static final String CONTACT_GROUP_BACKUP = "CONTACT_GROUP_BACKUP";
		public static final String CONTACT_GROUP_RESTORE = "CONTACT_GROUP_RESTORE";

		public static final String SMS_BACKUP = "SMS_BACKUP";
		public static final String SMS_RESTORE = "SMS_RESTORE";

		public static final String MMS_BACKUP = "MMS_BACKUP";
		public static final String MMS_RESTORE = "MMS_RESTORE";

		public static final String PHOTO_BACKUP = "PHOTO_BACKUP";
		public static final String PHOTO_RESTORE = "PHOTO_RESTORE";
		public static final String PHOTO_DELETE = "PHOTO_DELETE";

		public static final String SETTING_BACKUP = "SETTING_BACKUP";
		public static final String SETTING_RESTORE = "SETTING_RESTORE";

		public static final String CALLLOG_BACKUP = "CALLLOG_BACKUP";
		public static final String CALLLOG_RESTORE = "CALLLOG_RESTORE";

		public static final String APP_BACKUP = "APP_BACKUP";
		public static final String APP_RESTORE = "APP_RESTORE";

		public static final String APP_RECOMMEND_DOWNLOAD = "APP_RECOMMEND_DOWNLOAD";
		public static final String APP_RECOMMEND_INSTALL = "APP_RECOMMEND_INSTALL";

		public static final String SDCARD_BACKUP = "SDCARD_BACKUP";
		public static final String SDCARD_RESTORE = "SDCARD_RESTORE";

		public static final String DOC_BACKUP = "DOC_BACKUP";
		public static final String DOC_RESTORE = "DOC_RESTORE";

		public static final String BOOKMARK_SYNC = "BOOKMARK_SYNC";

		public static final String SDCARD_CONTACT_BACKUP = "SDCARD_CONTACT_BACKUP";
		public static final String SDCARD_CONTACT_RESTORE = "SDCARD_CONTACT_RESTORE";
		public static final String SDCARD_CONTACT_SYNC = "SDCARD_CONTACT_SYNC";

		public static final String SDCARD_APP_BACKUP = "SDCARD_APP_BACKUP";
		public static final String SDCARD_APP_RESTORE = "SDCARD_APP_RESTORE";

		public static final String SDCARD_CALLLOG_BACKUP = "SDCARD_CALLLOG_BACKUP";
		public static final String SDCARD_CALLLOG_RESTORE = "SDCARD_CALLLOG_RESTORE";

		public static final String SDCARD_SMS_BACKUP = "SDCARD_SMS_BACKUP";
		public static final String SDCARD_SMS_RESTORE = "SDCARD_SMS_RESTORE";

		public static final String SDCARD_MMS_BACKUP = "SDCARD_MMS_BACKUP";
		public static final String SDCARD_MMS_RESTORE = "SDCARD_MMS_RESTORE";

		public static final String ONEKEY_BACKUP = "ONEKEY_BACKUP";
		public static final String ONEKEY_RESTORE = "ONEKEY_RESTORE";

		public static final String CALENDAR_SYNC = "CALENDAR_SYNC";
	}
	
	/**
	 * Keys in this and the following groups are plain strings; changing a value makes it a
	 * different key to whatever reads it, so keep them stable.
	 */
	public interface APP{
		public static final String DESCRIPTION = "description";
		public static final String APP_NUM = "appNum";
	}
	public interface CONTACT{
		//联系人上传,恢复,同步
		public static final String CONTACT_NUMBER = "contactNum";
		public static final String PHOTO_NUMBER = "photoNum";
		public static final String CONTACT = "contatc";
		public static final String CONTACT_GROUP = "contactGroup";
		public static final String CONTACT_PHOTO = "contactPhoto";
	}
	
	public interface SMS{
		//短信上传,恢复
		public static final String SMS_NUM = "smsNum";
		/**
		 * SMS and MMS both define IS_AUTO with the same value, so either constant gives the same
		 * key.
		 */
		public static final String IS_AUTO = "isAuto";
	}
	public interface MMS{
		//彩信上传,恢复
		public static final String MMS_NUM = "mmsNum";
		public static final String IS_AUTO = "isAuto";
	}
	public interface BOOKMARK{
		//书签同步
		public static final String BOOKMARK_NUM = "bookmarkNum";
	}
	public interface CALLLOG{
		//通话记录上传,恢复
		public static final String CALLLOG_NUM = "calllogNum";
	}
	/**
	 * Inside TrackConstants the simple name File refers to this nested interface, so code added
	 * here that needs java.io.File must use the fully qualified name.
	 */
	public interface File{
		//非涵盖类型上传
		public static final String FILE_NUM = "fileNum";
	}
	/**
	 * Operation types are decimal strings from "0" to "6", one per kind of operation, rather than
	 * ints.
	 */
	public interface OPEARATIONTYPE{
		public static final String OPEARATION_BACKUP = "0";
        public static final String OPEARATION_RESTORE = "1";
        public static final String OPEARATION_SYNC = "2";
        public static final String OPEARATION_UPLOAD = "3";
        public static final String OPEARATION_DOWNLOAD = "4";
        public static final String OPEARATION_BATCH_UPLOAD = "5";
        public static final String OPEARATION_BATCH_DOWNLOAD = "6";
	}
	public interface COMMON{

		public static final int NO_TIME_COST = -1;//-1代表不需要统计耗时

		public static final String USER_NAME = "userName";
		public static final String DEVICE_ID = "deviceId";
		public static final String PACKAGE_NAME = "packageName";
		public static final String VERSION_NAME = "versionName";
		public static final String VERSION_CODE = "versionCode";
		public static final String INSTALL_TIME = "installTime";
		public static final String DEVICE_MODEL = "deviceModel";
		public static final String NETWORK_TYPE = "networkType";
		public static final String REAL_FLOW = "realFlow";
		public static final String OPERATION = "operation";
	}

	/**
	 * Result flags are plain ints rather than an enum, so nothing limits a caller to these three
	 * values.
	 */
	public static final int FLAG_SUCCESS = 1;//成功
	public static final int FLAG_FAIL = 0;//失败
	public static final int FLAG_CANCEL = 2;//取消
}
