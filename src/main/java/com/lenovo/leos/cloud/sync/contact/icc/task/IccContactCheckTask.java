package com.lenovo.leos.cloud.sync.contact.icc.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl;
import com.lenovo.leos.cloud.sync.contact.icc.task.helper.IccContactChecksumBuilderImpl;
import com.lenovo.leos.cloud.sync.contact.icc.util.IccChecksumUtil;

import org.json.JSONException;

import java.util.List;
import java.util.Map;

/**
 * Tells whether the SIM card holds a contact the phone's contacts do not have yet, compared the
 * way the import compares them.
 */
public class IccContactCheckTask {

	private final Context context;

	public IccContactCheckTask(Context context) {
		this.context = context;
	}

	public boolean checkSimContactNeedImport() throws JSONException, UserCancelException {
		List<IccContact> iccContacts = new IccContactsServiceImpl(context).queryAllIccContacts();
		if (iccContacts.isEmpty()) {
			return false;
		}
		Map<CheckSumVO, Integer> existing = new IccContactChecksumBuilderImpl(context, new Task() {
			@Override
			public int start() {
				return RESULT_OK;
			}

			@Override
			public void cancel() {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public int getResult() {
				return RESULT_OK;
			}
		}).buildIccChecksum(new StepProgressListener() {
			@Override
			public void onStepProgress(int stepIndex, int processedNum, Bundle bundle) {
			}
		});
		for (IccContact iccContact : iccContacts) {
			List<Field> core = IccContactImportTask.toFields(iccContact, false);
			CheckSumVO checksum = core.isEmpty() ? null : IccChecksumUtil.buildIccChecksumVo(core);
			if (checksum != null && !existing.containsKey(checksum)) {
				return true;
			}
		}
		return false;
	}
}
