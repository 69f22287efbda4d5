/*
 * Static helpers that apply contact provider batches and keep the last pulled server version in
 * settings. commitOperations copies the given operations into a fresh ArrayList and applies them
 * under the contacts authority. It logs any failure and rethrows it as BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import java.util.ArrayList;
import java.util.List;

public final class ContactDButil {

	public static final int DB_COMMIT_SIZE = 50;

	/**
	 * 禁止外面newInstance
	 */
	private ContactDButil() {
	}

	public static ContentProviderResult[] commitOperations(Context context, List<ContentProviderOperation> operations) throws BusinessException {
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(operations);
			return context.getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			LogUtil.e(e);
			throw new BusinessException(e);
		} catch (OperationApplicationException e) {
			LogUtil.e(e);
			throw new BusinessException(e);
		} catch (Exception e) {
			LogUtil.e(e);
			throw new BusinessException(e);
		} finally {
			// Runs on success and on failure alike, so the caller's list is always emptied after
			// the call.
			operations.clear();
		}
	}

	/**
	 * 通过SharedPreferences将最后一次远端联系人的version记录起来
	 *
	 * @param context
	 * @param lastExtVersion 记录最后一次拉取的version
	 */
	public static void writeLastServerVersion(Context context, long lastExtVersion) {
		// The stored value is the one readLastServerVersion returns under the same key.
		SettingTools.saveLong(context, "CONTACT_LAST_SYNC_SERVER_VERSION2", lastExtVersion);
	}

	/**
	 * 通过SharedPreferences读取最后一次远端联系人的version
	 *
	 * @param context
	 * @return 返回服务器端的version
	 */
	public static long readLastServerVersion(Context context) {
		// Gives 0 when no version has been written yet.
		return SettingTools.readLong(context, "CONTACT_LAST_SYNC_SERVER_VERSION2", 0L);
	}

}
