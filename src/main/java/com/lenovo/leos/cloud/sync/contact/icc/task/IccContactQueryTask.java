package com.lenovo.leos.cloud.sync.contact.icc.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl;

import java.util.List;

/**
 * Reads the SIM card's contacts on a worker thread and hands them to the callback there: result 0
 * with the list, or an error result with null.
 */
public class IccContactQueryTask {

	public interface IccContactQueryCallback {
		void onCallback(int result, List<IccContact> iccContacts);
	}

	public void queryIccContacts(final Context context, final IccContactQueryCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<IccContact> contacts;
				try {
					contacts = new IccContactsServiceImpl(context).queryAllIccContacts();
				} catch (Exception e) {
					LogUtil.e(e);
					callback.onCallback(Task.RESULT_EXCEPTION, null);
					return;
				}
				callback.onCallback(Task.RESULT_OK, contacts);
			}
		}).start();
	}
}
