/*
 * Pages SMS records from SmsManage into a sliding in-memory window for a list view. smsList holds
 * the loaded rows and offset is the absolute position of its first row, so getSms maps list
 * positions into the window and returns null outside it. updateData appends the next 200 rows and
 * recoverData prepends up to 200 earlier ones. Both run on new threads, trim the window to
 * SMS_LIST_CACHE_LIMIT and report through DataUpdatedCallback. updateDataLock allows one load at a
 * time, and a load requested while another runs is dropped.
 */
package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsConstant;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmsListProxy {
	private String keyword = null;
	private List<Sms> smsList;
	private int offset;
	public static final String TAG = "SmsListProxy";
	private Integer allCount = null;
	private DataUpdatedCallback callback;
	private String lastKeyword = null;
	private Lock updateDataLock;
	private Long startTime = null, endTime = null;
	private SmsManage smsService;
	private boolean isQueryData = false;

	public SmsListProxy(long smsChooseType, DataUpdatedCallback callback,
			SmsManage smsService) {
		smsList = new ArrayList<Sms>();
		this.smsService = smsService;
		if (smsChooseType == SmsConstant.SMS_CHOOSE_MODE_KEYWORD) {// 关键字
			endTime = null;
			startTime = null;
			// An empty keyword rather than null marks keyword mode, so getAllCount treats a search
			// as active.
			keyword = "";
		} else if (smsChooseType == SmsConstant.SMS_CHOOSE_MODE_ALL) {
			endTime = null;
			startTime = null;
			keyword = null;
		} else {// 按时间
			// Time mode fixes the window at construction to the last smsChooseType milliseconds up
			// to now.
			endTime = System.currentTimeMillis();
			startTime = endTime - smsChooseType;
		}
		this.callback = callback;
		updateDataLock = new ReentrantLock();
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setKeyword(String keyword) {
		// The previous keyword lets getAllCount notice that the search changed.
		this.lastKeyword = this.keyword;
		this.keyword = keyword;
	}

	public int doSearch(String keyword) {
		setKeyword(keyword);
		refreshData();
		// The count is queried synchronously on the caller's thread, while the rows load in the
		// background.
		return this.getAllCount();
	}

	public Sms getSms(int position) {
		int curPosition = position - offset;
		if (curPosition < 0 || curPosition >= smsList.size()) {
			return null;
		}
		return smsList.get(curPosition);
	}

	public int getAllCount() {
		// The total is refetched when unknown or when a non-null keyword differs from the previous
		// one. Setting 0 first means an IOException leaves 0 rather than a stale count.
		if (allCount == null
				|| (keyword != null && !keyword.equals(lastKeyword))) {
			try {
				allCount = 0;
				allCount = smsService.querySmsSize(startTime, endTime, keyword);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return allCount;
	}

	public boolean hasQueryData() {
		return allCount != null && isQueryData;
	}

	public int getCurrentCount() {
		return offset + smsList.size();
	}

	public void refreshData() {
		updateDataLock.lock();
		try {
			// Clearing under the lock avoids racing a running load; updateData then reloads from
			// offset 0.
			smsList.clear();
			offset = 0;
		} finally {
			updateDataLock.unlock();
		}
		updateData();
	}

	public void recoverData() {
		new Thread(new Runnable() {
			public void run() {
				// tryLock drops this request instead of waiting if another load is in progress.
				if (updateDataLock.tryLock()) {
					callback.dataBegin();
					List<Sms> addList = new ArrayList<Sms>();
					int pre_sweet = 200;
					// For example, offset 350 gives temp_offset 150 and fetches the 200 rows
					// before the window, while offset 120 gives 0 and fetches 120.
					int temp_offset = (offset - pre_sweet) < 0 ? 0 : offset
							- pre_sweet;
					// 0: success, 3: IO failure, 2: other failure
					int result = 0;
					try {
						addList = smsService.querySms(startTime, endTime,
								keyword, offset - temp_offset, temp_offset);
					} catch (IOException e1) {
						result = 3;
					} catch (Exception e1) {
						result = 2;
					}
					// Earlier rows come first, so trimming keeps the head and drops rows from the
					// far end of the window.
					addList.addAll(smsList);
					if (addList.size() > SmsConstant.SMS_LIST_CACHE_LIMIT) {
						addList = new ArrayList<Sms>(addList.subList(0, SmsConstant.SMS_LIST_CACHE_LIMIT));
					}
					offset = temp_offset;
					smsList = addList;
					callback.dataUpdated(result);
					updateDataLock.unlock();
				}
			}
		}).start();
	}

	public void updateData() {
		Thread updateDataThread = new Thread(new Runnable() {
			public void run() {
				if (updateDataLock.tryLock()) {
					callback.dataBegin();
					List<Sms> addList = new ArrayList<Sms>();
					// The next unread absolute position is the end of the current window.
					int temp_offset = smsList.size() + offset;
					// 0: success, 3: IO failure, 2: other failure
					int result = 0;
					try {
						addList = smsService.querySms(startTime, endTime,
								keyword, 200, temp_offset);
					} catch (IOException e) {
						result = 3;
					} catch (Exception e1) {
						result = 2;
					}
					// On failure addList stays empty, so the window is unchanged while result
					// reports the error.
					smsList.addAll(addList);
					// Trimming keeps the newest tail and advances offset by the number dropped,
					// keeping positions absolute. With limit L and L+200 rows, the first 200 go
					// and offset grows by 200.
					if (smsList.size() > SmsConstant.SMS_LIST_CACHE_LIMIT) {
						int offsetIncrease = smsList.size() - SmsConstant.SMS_LIST_CACHE_LIMIT;
						smsList = new ArrayList<Sms>(smsList.subList(
								smsList.size() - SmsConstant.SMS_LIST_CACHE_LIMIT, smsList.size()));
						offset += offsetIncrease;
					}
					isQueryData = true;
					callback.dataUpdated(result);
					callback.onCountChanged(0);
					updateDataLock.unlock();
				}
			}
		});
		updateDataThread.start();
	}

}
