package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

import java.util.HashMap;
import java.util.Map;

/**
 * What the calendar checksum builders, request builders and response handlers share: the cache
 * keys of one kind of item, the direction rules and progress reporting.
 *
 * Direction rules, from the checksum answer:
 * - backup sends c_add and c_diff, deletes c_del in the cloud; when it is not part of a two-way
 *   sync it also sends s_diff (the phone's copy wins) and sends s_del items again as new;
 * - restore fetches s_add and s_diff; when it is not part of a two-way sync it also fetches
 *   c_diff and c_del (the cloud's copy wins); in a two-way sync it deletes s_del items on the
 *   phone.
 */
final class SyncSupport {

	private SyncSupport() {
	}

	static String localKey(String type) {
		return type + ".local";
	}

	static String checksumKey(String type) {
		return type + ".checksum";
	}

	static String deletedKey(String type) {
		return type + ".deleted";
	}

	static boolean isTwoWay(Task task) {
		return task != null && task.getTaskId() instanceof TaskID.SyncTaskID;
	}

	static String user(Context context) {
		return CalendarUtils.getUserName(context);
	}

	/** The phone's items of the kind as the checksum builder read them, by id. */
	static <T> Map<Long, T> local(String type) {
		Map<Long, T> items = TaskCache.get(localKey(type));
		return items == null ? new HashMap<Long, T>() : items;
	}

	static Map<Long, String> checksums(String type) {
		Map<Long, String> sums = TaskCache.get(checksumKey(type));
		return sums == null ? new HashMap<Long, String>() : sums;
	}

	/** The cloud id of the phone's calendar, 0 when it has none. */
	static long calendarSid(Context context, String user, Long calendarId) {
		PrivateDBHelper.Item item = PrivateDBHelper.findByCid(context, user, PrivateDBHelper.TYPE_CALENDAR, calendarId);
		return item == null ? 0 : item.sid;
	}

	/**
	 * Records what the cloud did with the backed up items of the kind: the cloud ids it gave them,
	 * or the ones it deleted, counted into the result.
	 */
	static MainEventBackupResponse.EventBackupVisitor backupRecorder(final Context context, final Task task,
			final String type, final TaskResult result) {
		final String user = user(context);
		final Map<Long, String> sums = checksums(type);
		return new MainEventBackupResponse.EventBackupVisitor() {
			@Override
			public boolean onVisit(Long cid, Long sid, String op) {
				if ("delete".equals(op)) {
					PrivateDBHelper.removeBySid(context, user, type, sid);
					result.opDelete++;
				} else if (sums.containsKey(cid)) {
					PrivateDBHelper.put(context, user, type, cid, sid, sums.get(cid));
					if ("add".equals(op)) {
						result.opAdd++;
					} else {
						result.opUpdate++;
					}
				}
				return !task.isCancelled();
			}
		};
	}

	static void progress(StepProgressListener listener, int current, int total) {
		if (listener != null) {
			listener.onStepProgress(current, total, null);
		}
	}
}
