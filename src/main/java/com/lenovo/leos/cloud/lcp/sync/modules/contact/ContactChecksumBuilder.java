package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes the checksums of the phone's visible contacts, the ones the cloud compares with its
 * own.
 *
 * A contact's checksum text is one line "mimetype:flag:text" per field, in field order, leaving out
 * group and photo fields and fields without text, then the line "star:true" or "star:false"; its
 * checksums are the adler32 and crc32 of that text (see ChecksumUtil). The core checksum uses only
 * the name, phone and email lines, without flags and without the star line: two contacts with the
 * same core checksum are the same person, which is how a cloud contact finds its local copy and
 * how the duplicates that could be merged are counted.
 */
public class ContactChecksumBuilder {

	protected Context context;

	protected Task parentTask;

	protected RawContactDao contactDao;

	private StepProgressListener stepProgressListener;

	/** Core checksum to the first local contact that has it, from the last build. */
	private Map<String, Integer> coreChecksum2Cid = new HashMap<String, Integer>();

	/**
	 * @param parentTask the task whose cancel stops a build; may be null
	 */
	public ContactChecksumBuilder(Context context, Task parentTask) {
		this.context = context;
		this.parentTask = parentTask;
		this.contactDao = BizFactory.newRawContactDao(context);
	}

	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}

	/**
	 * Every visible contact, with the duplicates that could be merged.
	 */
	public ChecksumResult buidChecksum() {
		return buidChecksum(true);
	}

	/**
	 * Every visible contact; the duplicates are looked for only when findMergeable is true.
	 */
	public ChecksumResult buidChecksum(boolean findMergeable) {
		final ChecksumResult result = new ChecksumResult();
		coreChecksum2Cid.clear();
		final Map<String, List<CheckSumVO>> byCore = findMergeable
				? new LinkedHashMap<String, List<CheckSumVO>>() : null;
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int pos, int size) {
				return visit(result, byCore, contact, datas, pos, size);
			}
		});
		checkCancel();
		if (byCore != null) {
			result.canBeMergedContactChecksumList = new ArrayList<List<CheckSumVO>>();
			for (List<CheckSumVO> same : byCore.values()) {
				if (same.size() > 1) {
					result.canBeMergedContactChecksumList.add(same);
				}
			}
		}
		return result;
	}

	/**
	 * Only the visible contacts whose raw contact ids the comma-separated list names, such as
	 * "3,7".
	 */
	public ChecksumResult buidChecksum(String cids) {
		final ChecksumResult result = new ChecksumResult();
		coreChecksum2Cid.clear();
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int pos, int size) {
				return visit(result, null, contact, datas, pos, size);
			}
		}, cids);
		checkCancel();
		return result;
	}

	private boolean visit(ChecksumResult result, Map<String, List<CheckSumVO>> byCore, RawContact contact,
			List<Data> datas, int pos, int size) {
		if (isCancelled()) {
			return false;
		}
		List<Field> fields = new ArrayList<Field>();
		int photos = 0;
		for (Data data : datas) {
			Field f = Field.newInstance(data);
			if (f == null) {
				continue;
			}
			if ("IMAGE".equals(f.mimetype)) {
				photos++;
			}
			fields.add(f);
		}
		String coreChecksum = computeCoreChecksum(fields);
		String[] checksum = computeChecksum(contact, fields);
		CheckSumVO vo = new CheckSumVO();
		vo.cid = contact.cid;
		vo.sid = contact.sourceid;
		vo.alger = checksum[0];
		vo.crc = checksum[1];
		vo.photos = photos;
		result.allContactChecksumObjectMap.put(contact.cid, vo);
		if (coreChecksum != null) {
			if (!coreChecksum2Cid.containsKey(coreChecksum)) {
				coreChecksum2Cid.put(coreChecksum, contact.cid);
			}
			if (byCore != null) {
				List<CheckSumVO> same = byCore.get(coreChecksum);
				if (same == null) {
					same = new ArrayList<CheckSumVO>();
					byCore.put(coreChecksum, same);
				}
				same.add(vo);
			}
		}
		if (stepProgressListener != null) {
			stepProgressListener.onStepProgress(pos, size, null);
		}
		return true;
	}

	/**
	 * The adler32 and crc32 checksums of the contact's checksum text. Sorts fieldList.
	 */
	public String[] computeChecksum(RawContact rawContact, List<Field> fieldList) {
		Collections.sort(fieldList);
		StringBuilder text = new StringBuilder();
		for (Field f : fieldList) {
			if ("GROUP".equals(f.mimetype) || "IMAGE".equals(f.mimetype)) {
				continue;
			}
			String fv = f.toString();
			if (isBlank(fv) || JSONUtil.isEmpty(f.value)) {
				continue;
			}
			text.append(f.mimetype).append(':').append(f.flag).append(':').append(fv).append('\n');
		}
		text.append("star:").append(rawContact.starred == 1 ? "true" : "false").append('\n');
		return ChecksumUtil.computeChecksum(text.toString());
	}

	/**
	 * The core checksum of the fields, "adler32_crc32", or null when they have no name, phone or
	 * email.
	 */
	public String computeCoreChecksum(List<Field> fields) {
		List<Field> core = new ArrayList<Field>();
		for (Field f : fields) {
			if (f != null && ("NAME".equals(f.mimetype) || "PHONE".equals(f.mimetype)
					|| "EMAIL".equals(f.mimetype)) && !isBlank(f.toString())) {
				core.add(f);
			}
		}
		if (core.isEmpty()) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		for (Field f : core) {
			lines.add(f.mimetype + ":" + f.toString());
		}
		Collections.sort(lines);
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append('\n');
		}
		String[] checksum = ChecksumUtil.computeChecksum(text.toString());
		return checksum[0] + "_" + checksum[1];
	}

	/**
	 * The local contact of the last build whose core checksum this is, or null.
	 */
	public Integer getCidByCoreChecksumKey(String coreChecksum) {
		if (TextUtils.isEmpty(coreChecksum)) {
			return null;
		}
		return coreChecksum2Cid.get(coreChecksum);
	}

	protected boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	private boolean isCancelled() {
		return parentTask != null && parentTask.isCancelled();
	}

	private void checkCancel() {
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * What a build found: each contact's checksums by raw contact id, and the groups of contacts
	 * that are the same person (null when not looked for).
	 */
	public static class ChecksumResult {

		public Map<Integer, CheckSumVO> allContactChecksumObjectMap = new HashMap<Integer, CheckSumVO>();

		public List<List<CheckSumVO>> canBeMergedContactChecksumList;
	}
}
