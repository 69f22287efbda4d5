/*
 * Tracks which messages the user has picked in an SMS list and turns that choice into an
 * SmsChooseResult for a sync task. Selection is stored inverted: while isSelectedAll is false,
 * selectedSms holds the picked messages, and while it is true, it holds the ones the user
 * unticked. The choose mode decides whether the result carries a keyword, nothing extra, or a time
 * window.
 */
package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsConstant;

import java.util.ArrayList;
import java.util.List;

public class SmsChooser {
	private boolean isSelectedAll = false;

	private int allSmsListSize = 0;

	private List<Sms> selectedSms = new ArrayList<Sms>();

	private String keyword;

	private long chooseMode;

	/**
	 * Window end used only in time mode, where it must be non-null because getChooseResult unboxes
	 * it.
	 */
	private Long listEndTime;

	public SmsChooser(int allSmsListSize, long smsChooseType, Long listEndTime) {
		super();
		this.allSmsListSize = allSmsListSize;
		this.chooseMode = smsChooseType;
		this.listEndTime = listEndTime;
	}

	/**
	 * Whether a message is in selectedSms means picked or unpicked, depending on isSelectedAll.
	 */
	public boolean isSmsSelected(Sms sms) {
		return !isSelectedAll ? selectedSms.contains(sms) : !selectedSms
				.contains(sms);
	}

	public void setAllSmsListSize(int allSmsListSize) {
		this.allSmsListSize = allSmsListSize;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public SmsChooseResult getChooseResult() {
		SmsChooseResult result;
		// -1: choose by keyword, 0: choose from all, otherwise a time span in ms
		if (chooseMode == SmsConstant.SMS_CHOOSE_MODE_KEYWORD) {
			result = new SmsChooseResult(isSelectedAll, null, null,
					selectedSms, keyword, allSmsListSize);
		} else if (chooseMode == SmsConstant.SMS_CHOOSE_MODE_ALL) {
			result = new SmsChooseResult(isSelectedAll, null, null,
					selectedSms, null, allSmsListSize);
		} else {
			Long endTime = listEndTime;
			// Time mode covers the last chooseMode milliseconds ending when the list was loaded;
			// e.g. 86400000 covers the past day.
			Long startTime = endTime - chooseMode;
			result = new SmsChooseResult(isSelectedAll, startTime, endTime,
					selectedSms, allSmsListSize);
		}
		return result;
	}

	/**
	 * The list is cleared because its meaning flips with the mode.
	 */
	public void selectAll(boolean flag) {
		isSelectedAll = flag;
		selectedSms.clear();
	}

	/**
	 * In select-all mode, ticking removes an exclusion and unticking adds one.
	 */
	public void select(Sms sms, boolean selected) {
		if (!isSelectedAll) {
			if (selected) {
				selectedSms.add(sms);
			} else {
				selectedSms.remove(sms);
			}
		} else {
			if (selected) {
				selectedSms.remove(sms);
			} else {
				selectedSms.add(sms);
			}
		}
	}

	public int getSelectedCount() {
		// For example, 500 messages with all selected and 3 unticked gives 497, so allSmsListSize
		// must be kept current through setAllSmsListSize.
		return !isSelectedAll ? selectedSms.size() : allSmsListSize
				- selectedSms.size();
	}

	public boolean isSelctedPart() {
		return getSelectedCount() > 0;
	}
}
