/*
 * Answers contact-count and version queries from the cloud server, the local raw-contact store,
 * the SIM card and the contacts provider, and builds display names from JSON name objects. Both
 * cloud queries follow one path: get a user ticket without querying the server, send a GET,
 * un-gzip and parse the JSON body, and accept only result 0. Any failure there gives "" or -1
 * instead of an exception. The local counts delegate to RawContactDao or the ICC service, and the
 * two version sums walk every raw contact through the content resolver.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsService;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

/**
 * 描述：联系人相关工具类 
 */
public class ContactUtil {

	private static final String TAG = "ContactUtil";
	
	/**
	 * Service key passed to Utility.getServiceTicket by both getContactUserTicket overloads.
	 */
	private static final String SERVER_ADDRESS = "contact.sync.example";

	/**
	 * Matches one character in the CJK Unified Ideographs range U+4E00 to U+9FA5, which decides
	 * the name order in parseContactDisplayName.
	 */
	private static final Pattern ZH_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");
	
	/**
	 * 查询云端联系人数量
	 * @param context
	 * @return
	 */
	public static String doQueryCloudContactNumber(Context context) {
		try {
			String lpsust = getContactUserTicket(context, false);
			// Without a ticket no request is sent.
			if (lpsust == null) {
				return "";
			}
			ThreadUtil.logThreadSignature();
			String uri = "v4/count.action";
			HttpURIMaker maker = Utility.getContactURIMaker(context, uri);
			HttpResponse response = BaseNetWorker.doGetResponse(context, maker);
			StatusLine statusLine = response.getStatusLine();
			// A status other than 200 falls through to the final empty-string return.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				String content = StreamUtil.read(AndroidHttpClient
						.getUngzippedContent(response.getEntity()));
				JSONObject json = new JSONObject(content);
				int result = json.optInt("result");
				if (result == 0) {
					// optString returns "" when "count" is absent, so a missing field looks the
					// same as a failure.
					return json.optString("count");
				} else {
					Log.e(TAG, "返回结果错误,result:" + result);
					return "";
				}
			} 
		} catch (Exception e) {
			// 如果异常，直接返回
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Works like doQueryCloudContactNumber but returns -1 on every failure path. optLong gives 0
	 * if "version" is absent.
	 */
	public static Long doQueryContactVersion(Context context) {
		try {
			String lpsust = getContactUserTicket(context, false);
			if (lpsust == null) {
				return -1L;
			}
			ThreadUtil.logThreadSignature();
			String uri = "v4/version.action";
			HttpURIMaker maker = Utility.getContactURIMaker(context, uri);
			HttpResponse response = BaseNetWorker.doGetResponse(context, maker);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				String content = StreamUtil.read(AndroidHttpClient
						.getUngzippedContent(response.getEntity()));
				JSONObject json = new JSONObject(content);
				int result = json.optInt("result");
				if (result == 0) {
					return json.optLong("version");
				} else {
					Log.e(TAG, "返回结果错误,result:" + result);
					return -1L;
				}
			} 
		} catch (Exception e) {
			// 如果异常，直接返回
			e.printStackTrace();
		}
		return -1L;
	}
	
	/**
	 * 查询本地联系人数量
	 * @param context
	 * @return
	 */
	public static String doQueryLocalContactNumber(Context context) {
		RawContactDao contactDao = BizFactory.newRawContactDao(context);
		return String.valueOf(contactDao.queryLocalContactNumber());
	}
	
	/**
	 * 查询SIM卡联系人数量
	 * @param context
	 * @return
	 */
	public static String doQuerySimContactNumber(Context context) {
		IccContactsService iccService = new IccContactsServiceImpl(context);
		// Loads every SIM contact only to take the list size.
		return String.valueOf(iccService.queryAllIccContacts().size());
	}
	
	/**
	 * Swallows close errors so callers can close without their own try block.
	 */
	private static void closeCursor(Cursor cur){
        if(cur != null) {
        	try {
        		cur.close();
        	} catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
	
	/**
	 * 查询手机通讯录联系人数量，条件由设置中的可排除帐号生成（跳过SIM卡帐号）
	 * @param context
	 * @return
	 */
	public static String doQueryTripleContactNumber(Context context) {
		RawContactDao contactDao = BizFactory.newRawContactDao(context);
		
		String accountType = "account_type";
		String excludableAccounts = SettingTools.readString(context,
				"CONTACT_SYNC_EXCLUDABLE_ACCOUNTS",
				"sim,com.tencent.mm.account");
		// Stays null until an entry is accepted. Null means there is no filter, and the method
		// returns "0" without running a query.
		String examples = null;
		if(!TextUtils.isEmpty(excludableAccounts)){
			String[] excludableAccount = excludableAccounts.split(",");
			for(String account:excludableAccount){
				// Blank entries and any entry containing "sim" anywhere are skipped.
				if(!TextUtils.isEmpty(account.trim()) && account.indexOf("sim")==-1){
					if(TextUtils.isEmpty(examples)){
						examples = " 1 = 1 ";
					}
					// Doubling single quotes keeps the entry a literal inside the SQL string. For
					// a setting of "sim,foo" the clause becomes " 1 = 1  and lower(account_type)
					// like '%foo%'". Several accepted entries are joined with AND, so a raw
					// contact's type must contain all of them to be counted.
					examples += " and lower(" + accountType + ") like '%" + account.replace("'", "''") + "%'";  
				}
			}
		}
		return examples == null? "0" : String.valueOf(contactDao.queryLocalContactNumber(examples, null));
	}
	
	/**
	 * 获取联系人用户ticket
	 * 
	 * @param context
	 * @return
	 */
	public static String getContactUserTicket(Context context) {
		// Same as the two-argument overload with queryServer false.
		return Utility.getServiceTicket(context, SERVER_ADDRESS, false);
	}
	
	/**
	 * 获取联系人用户ticket
	 * 
	 * @param context
	 * @return
	 */
	public static String getContactUserTicket(Context context, boolean queryServer) {
		return Utility.getServiceTicket(context, SERVER_ADDRESS, queryServer);
	}
	
	public static void clearDeletedContact(Context mContext){
		// CALLER_IS_SYNCADAPTER=true makes the provider remove the rows outright instead of only
		// flagging them as deleted.
		Uri deleteUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
		
		// Targets only raw contacts already marked deleted, which stay in the table until a sync
		// adapter removes them.
		int deletedNum = mContext.getContentResolver().delete(deleteUri, " deleted = 1", null);
		Log.d(TAG, "clean deleted contacts number:" + deletedNum);
	}
	
	/**
	 * Adds up the version column of every raw contact and skips rows whose _id is null. A null
	 * version reads as 0.
	 */
	public static int computeContactVersions(Context mContext) {
		int countVersion = 0;
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI, new String[] {
						"_id", "version" }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					countVersion += c.getInt(1);
				}
			}
			closeCursor(c);
		}
		return countVersion;
	}

	public static int computeContactSnapshotVersions(Context mContext) {
		int countVersion = 0;
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI, new String[] {
						"_id", "sync4" }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					String sync4 = c.getString(1);
					// Empty or non-digit sync4 values are skipped, so only plain digit strings are
					// parsed and added.
					if(!TextUtils.isEmpty(sync4) && TextUtils.isDigitsOnly(sync4)){
						countVersion += Integer.parseInt(sync4);
					}
				}
			}
			closeCursor(c);
		}
		return countVersion;
	}
	
	/**
	 * A null object gives "". Chinese detection scans the whole JSON text, so a CJK character in
	 * any field selects family-first order with no spaces. For example, familyName "王" and
	 * givenName "小明" give "王小明", and a prefix is then added in front with one space.
	 */
	public static String parseContactDisplayName(JSONObject jsonName) {
		String displayName;
		if (jsonName == null) {
			displayName = "";
		} else if(ZH_PATTERN.matcher(jsonName.toString()).find()){
			// 含有中文
			displayName = jsonName.optString("familyName")
					+ jsonName.optString("middleName")
					+ jsonName.optString("givenName")
					+ jsonName.optString("suffix");
			if (!TextUtils.isEmpty(jsonName.optString("prefix"))) {
				displayName = jsonName.optString("prefix") + " " +displayName;
			}
		} else{
			// The parts are joined with spaces, so givenName "John" and familyName "Smith" give
			// "John Smith".
			displayName = TextUtils.join(" ", nonEmpty(jsonName.optString("givenName"),
					jsonName.optString("middleName"), jsonName.optString("familyName")));
			if (!TextUtils.isEmpty(jsonName.optString("prefix"))) {
				displayName = jsonName.optString("prefix") + " " +displayName;
			}
			// The suffix goes last, after a space, in the non-Chinese order.
			if (!TextUtils.isEmpty(jsonName.optString("suffix"))) {
				displayName += " " + jsonName.optString("suffix");
			}
		}
		return displayName;
	}

	/**
	 * Drops null and empty parts so the join adds no extra spaces. ("John", "", "Smith") becomes
	 * ["John", "Smith"].
	 */
	private static List<String> nonEmpty(String... parts) {
		List<String> list = new ArrayList<String>();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				list.add(part);
			}
		}
		return list;
	}
}
