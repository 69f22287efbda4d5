package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SMS conversation as the lists show it: the thread, its address, the latest body and how
 * many messages it holds, plus the contact name and the name's pinyin (the raw contact's
 * sort_key) used for display and sorting. Local conversations come from the SMS provider; cloud
 * ones have no thread (0).
 */
public class SmsConversation implements Parcelable, Comparable<SmsConversation> {

	private int threadId;
	private String address;
	private String content;
	private int count;
	private String name;
	private String pinyin;

	public SmsConversation() {
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	/**
	 * Orders by pinyin, ignoring case, then by name; a missing value sorts last.
	 */
	@Override
	public int compareTo(SmsConversation another) {
		int c = compareText(pinyin, another.pinyin);
		return c != 0 ? c : compareText(name, another.name);
	}

	private static int compareText(String a, String b) {
		if (a == null) {
			return b == null ? 0 : 1;
		}
		return b == null ? -1 : a.compareToIgnoreCase(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(threadId);
		dest.writeString(address);
		dest.writeString(content);
		dest.writeInt(count);
		dest.writeString(name);
		dest.writeString(pinyin);
	}

	public static final Parcelable.Creator<SmsConversation> CREATOR = new Parcelable.Creator<SmsConversation>() {
		public SmsConversation createFromParcel(Parcel source) {
			SmsConversation conversation = new SmsConversation();
			conversation.threadId = source.readInt();
			conversation.address = source.readString();
			conversation.content = source.readString();
			conversation.count = source.readInt();
			conversation.name = source.readString();
			conversation.pinyin = source.readString();
			return conversation;
		}

		public SmsConversation[] newArray(int size) {
			return new SmsConversation[size];
		}
	};

	@Override
	public String toString() {
		return "SmsConversation [threadId=" + threadId + ", address=" + address + ", count=" + count + "]";
	}
}
