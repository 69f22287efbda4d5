package com.lenovo.leos.cloud.sync.contact.icc.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.task.helper.IccContactChecksumBuilderImpl;
import com.lenovo.leos.cloud.sync.contact.icc.util.IccChecksumUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Copies SIM contacts into the phone's contacts. A SIM contact whose name and numbers a phone
 * contact already has (compared by IccChecksumUtil's checksum) is skipped, so importing twice adds
 * nothing the second time. The finish bundle carries the number added under "countOfAdd".
 */
public class IccContactImportTask extends TaskAdapter {

	private static final int DB_COMMIT_SIZE = 100;

	/** Share of the progress the look at the phone's contacts takes. */
	private static final int CHECK_PROGRESS = 20;

	private final List<IccContact> iccContacts;

	public IccContactImportTask(Context context, List<IccContact> iccContacts) {
		super(context);
		this.iccContacts = iccContacts == null ? new ArrayList<IccContact>() : iccContacts;
	}

	@Override
	public int start() {
		progressStatus = STATUS_START;
		notifyProgress(0);
		try {
			Map<CheckSumVO, Integer> existing = new IccContactChecksumBuilderImpl(context, this)
					.buildIccChecksum(new StepProgressListener() {
						@Override
						public void onStepProgress(int index, int total, Bundle bundle) {
							notifyProgress(total == 0 ? 0 : CHECK_PROGRESS * (index + 1) / total);
						}
					});
			progressStatus = STATUS_ONGOING;
			RawContactDao contactDao = BizFactory.newRawContactDao(context);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			int total = iccContacts.size();
			for (int i = 0; i < total; i++) {
				if (isCancelled()) {
					throw new UserCancelException();
				}
				IccContact iccContact = iccContacts.get(i);
				List<Field> core = toFields(iccContact, false);
				CheckSumVO checksum = core.isEmpty() ? null : IccChecksumUtil.buildIccChecksumVo(core);
				if (checksum != null && !existing.containsKey(checksum)) {
					existing.put(checksum, 0);
					Contact c = new Contact();
					c.fields.addAll(toFields(iccContact, true));
					contactDao.buildCreateContactOpertions(ops, c);
					opAddCount++;
					if (ops.size() > DB_COMMIT_SIZE) {
						digestDBBatchOperation(ops);
					}
				}
				notifyProgress(CHECK_PROGRESS + (100 - CHECK_PROGRESS) * (i + 1) / total);
			}
			digestDBBatchOperation(ops);
			result = Task.RESULT_OK;
		} catch (UserCancelException e) {
			result = Task.RESULT_CANCEL;
		} catch (Exception e) {
			e.printStackTrace();
			result = Task.RESULT_EXCEPTION;
		}
		notifyFinish();
		return result;
	}

	@Override
	protected void addOtherFinishParam(Bundle params) {
		params.putInt(Task.KEY_RESULT_ADD_COUNT, opAddCount);
	}

	@Override
	public String getStatusDiscription(int status) {
		return null;
	}

	/**
	 * The fields a SIM contact becomes: its name (see nameValue), the first number as a
	 * mobile number, the second as another number and, with emails, each of its e-mails. Without
	 * emails these are the fields the SIM checksum is computed from, every number a mobile one.
	 */
	static List<Field> toFields(IccContact iccContact, boolean emails) throws JSONException {
		List<Field> fields = new ArrayList<Field>();
		if (!TextUtils.isEmpty(iccContact.getName())) {
			Field name = Field.newInstance("NAME");
			name.value = nameValue(iccContact.getName().trim());
			fields.add(name);
		}
		addPhone(fields, iccContact.getNumber(), "MOBILE");
		// The phone's side of the SIM checksum takes every number as a mobile one.
		addPhone(fields, iccContact.getNumber2(), emails ? "OTHER" : "MOBILE");
		if (emails && !TextUtils.isEmpty(iccContact.getEmails())) {
			for (String email : iccContact.getEmails().split(",")) {
				if (email.trim().length() > 0) {
					Field f = Field.newInstance("EMAIL");
					f.flag = "OTHER";
					f.value = email.trim();
					fields.add(f);
				}
			}
		}
		return fields;
	}

	/**
	 * The name as the phone's contacts keep a name typed as one line: the display name, and its
	 * words split into given name (the first), family name (the last) and middle name (those
	 * between), so the SIM contact compares equal to the phone's own contact of that name.
	 */
	private static JSONObject nameValue(String name) throws JSONException {
		JSONObject value = new JSONObject();
		value.put("displayName", name);
		String[] words = name.split("\\s+");
		value.put("givenName", words[0]);
		if (words.length > 1) {
			value.put("familyName", words[words.length - 1]);
		}
		if (words.length > 2) {
			value.put("middleName", TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
		}
		return value;
	}

	private static void addPhone(List<Field> fields, String number, String flag) {
		if (!TextUtils.isEmpty(number)) {
			Field f = Field.newInstance("PHONE");
			f.flag = flag;
			f.value = number;
			fields.add(f);
		}
	}
}
