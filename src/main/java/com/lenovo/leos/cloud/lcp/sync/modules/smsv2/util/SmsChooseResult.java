/*
 * Holds one SMS selection (a select-all flag, an optional time window, a copy of the chosen
 * messages, an optional keyword and the full list size) and carries it through Android parcels.
 * writeToParcel writes the fields in a fixed order and CREATOR.createFromParcel reads them back in
 * that same order, so the two must always change together. Only the keyword and list size can be
 * changed after construction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import java.util.ArrayList;
import java.util.List;

public class SmsChooseResult implements Parcelable {
	private Boolean isSelectedAll;
	private ArrayList<Sms> smsList;
	private Long startTime;
	private Long endTime;
	private String keyword;
	private int allSmsListSize;

	public SmsChooseResult(boolean isSelectedAll, Long startTime, Long endTime, List<Sms> smsList, int allSmsListSize) {
		this.isSelectedAll = isSelectedAll;
		this.startTime = startTime;
		this.endTime = endTime;
		// Copies the given list, so later changes to the caller's list do not show here; a null
		// list throws NullPointerException.
		this.smsList = new ArrayList<Sms>(smsList);
		this.allSmsListSize = allSmsListSize;
	}

	public SmsChooseResult(boolean isSelectedAll, Long startTime, Long endTime, List<Sms> smsList, String keyword,
			int allSmsListSize) {
		this.isSelectedAll = isSelectedAll;
		this.startTime = startTime;
		this.endTime = endTime;
		this.smsList = new ArrayList<Sms>(smsList);
		this.keyword = keyword;
		this.allSmsListSize = allSmsListSize;
	}

	public int getAllSmsListSize() {
		return allSmsListSize;
	}

	public void setAllSmsListSize(int allSmsListSize) {
		this.allSmsListSize = allSmsListSize;
	}

	public boolean isSelectedAll() {
		return isSelectedAll;
	}

	public List<Sms> getSmsList() {
		return smsList;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public static final Parcelable.Creator<SmsChooseResult> CREATOR = new Parcelable.Creator<SmsChooseResult>() {
		public SmsChooseResult createFromParcel(Parcel source) {
			// Reads the fields in the order writeToParcel wrote them and always uses the keyword
			// constructor, so an unpacked result carries "" rather than null when no keyword was
			// set.
			return new SmsChooseResult((Boolean) source.readSerializable(),
					source.readLong(), source.readLong(),
					source.readArrayList(SmsChooseResult.class.getClassLoader()),
					source.readString(), source.readInt());
		}

		public SmsChooseResult[] newArray(int size) {
			return new SmsChooseResult[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(isSelectedAll);
		// A null time is written as 0, so it comes back as 0L rather than null;
		// buildTimeAndKeywordWhere treats 0 as no bound.
		if (startTime == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(startTime);
		}
		if (endTime == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(endTime);
		}
		dest.writeList(smsList);
		// A null keyword is written as "", which buildNearSmsListReq treats differently from null:
		// it sends sortby_important "true" instead of "false".
		if (keyword == null) {
			dest.writeString("");
		} else {
			dest.writeString(keyword);
		}
		dest.writeInt(allSmsListSize);

	}
}
