package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cache.TaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;

import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checksums of the phone's calendars, with the cloud ids and last agreed checksums on record.
 */
public class CalendarChecksumBuilder implements ChecksumBuilder {
	private final Context context;

	public CalendarChecksumBuilder(Context context) {
		this.context = context;
	}

	@Override
	public EventChecksumRequest buildChecksumRequest(StepProgressListener listener) throws JSONException {
		String type = PrivateDBHelper.TYPE_CALENDAR;
		String user = SyncSupport.user(context);
		List<Calendar> calendars = CalendarUtils.getDao(context).queryCalendars();
		Map<Long, PrivateDBHelper.Item> records = PrivateDBHelper.load(context, user, type);
		Map<Long, Calendar> local = new HashMap<Long, Calendar>();
		Map<Long, String> sums = new HashMap<Long, String>();
		EventChecksumRequest request = new EventChecksumRequest(type);
		int i = 0;
		for (Calendar calendar : calendars) {
			String sum = CalendarUtils.checksum(calendar);
			PrivateDBHelper.Item record = records.remove(calendar.get_id());
			request.addItem(calendar.get_id(), record == null ? null : record.sid, sum,
					record == null ? null : record.checksum);
			local.put(calendar.get_id(), calendar);
			sums.put(calendar.get_id(), sum);
			SyncSupport.progress(listener, ++i, calendars.size());
		}
		for (PrivateDBHelper.Item gone : records.values()) {
			request.addDeleted(gone.sid);
		}
		TaskCache.put(SyncSupport.localKey(type), local);
		TaskCache.put(SyncSupport.checksumKey(type), sums);
		return request;
	}
}
