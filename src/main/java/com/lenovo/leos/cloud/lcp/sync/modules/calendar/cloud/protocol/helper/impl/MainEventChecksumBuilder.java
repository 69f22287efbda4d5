package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;

import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checksums of the phone's single (not repeating) events; an event's calendar counts by its
 * cloud id, so the calendars must have been synced first.
 */
public class MainEventChecksumBuilder implements ChecksumBuilder {
	protected final Context context;
	protected final Task task;

	public MainEventChecksumBuilder(Context context, Task task) {
		this.context = context;
		this.task = task;
	}

	/** The kind of events this builder covers. */
	protected String type() {
		return PrivateDBHelper.TYPE_EVENT;
	}

	protected boolean covers(Event event) {
		return !CalendarUtils.isPartEvent(event);
	}

	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener listener) throws JSONException {
		String type = type();
		String user = SyncSupport.user(context);
		List<Event> events = CalendarUtils.getDao(context).queryEvents();
		Map<Long, PrivateDBHelper.Item> records = PrivateDBHelper.load(context, user, type);
		Map<Long, Event> local = new HashMap<Long, Event>();
		Map<Long, String> sums = new HashMap<Long, String>();
		EventChecksumRequest request = new EventChecksumRequest(type);
		int i = 0;
		for (Event event : events) {
			SyncSupport.progress(listener, ++i, events.size());
			if (!covers(event)) {
				continue;
			}
			String sum = CalendarUtils.checksum(event, SyncSupport.calendarSid(context, user, event.getCalendarId()));
			PrivateDBHelper.Item record = records.remove(event.get_id());
			request.addItem(event.get_id(), record == null ? null : record.sid, sum,
					record == null ? null : record.checksum);
			local.put(event.get_id(), event);
			sums.put(event.get_id(), sum);
		}
		for (PrivateDBHelper.Item gone : records.values()) {
			request.addDeleted(gone.sid);
		}
		TaskCache.put(SyncSupport.localKey(type), local);
		TaskCache.put(SyncSupport.checksumKey(type), sums);
		return request;
	}
}
