/*
 * Carries a result code and six contact counts (added, modified and deleted, each on the device
 * and in the cloud) for the remote service's getContactDiff call. It is a plain Parcelable value.
 * writeToParcel and the Parcel constructor move the seven ints in one fixed order, and CREATOR
 * lets binder code rebuild an instance from a reply.
 */
package com.lenovo.leos.cloud.sync.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactChangeData implements Parcelable {
	
	/**
	 * RESULT_OK is 0; the two other result codes are negative.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NOT_LOGIN = -2;
	public static final int RESULT_WIFI_NOT_CONNECTED = -1;
	
	
	/**
	 * Defaults to 0, which equals RESULT_OK, so a freshly constructed object reads as a success
	 * with all counts zero.
	 */
	private int result;
	//newCount 本地新增联系人数
	private int localAddCount;
	//mdfCount本地修改联系人数
	private int localDiffCount;
	//delCount 本地删除联系人数
	private int localDelCount;
	//云端新增联系人数
	private int cloudAddCount;
	//云端修改联系人数
	private int cloudDiffCount;
	//云端删除联系人数
	private int cloudDelCount;
	
	public ContactChangeData() {
		super();
	}
	
	/**
	 * Reads in the same order writeToParcel writes: result, the three local counts, then the three
	 * cloud counts. A change to either side must be mirrored on the other.
	 */
	public ContactChangeData(Parcel in) {
		result = in.readInt();
		localAddCount = in.readInt();
		localDiffCount = in.readInt();
		localDelCount = in.readInt();
		cloudAddCount = in.readInt();
		cloudDiffCount = in.readInt();
		cloudDelCount = in.readInt();
	}
	
	

	public static final Parcelable.Creator<ContactChangeData> CREATOR = new Parcelable.Creator<ContactChangeData>() {
		@Override
		public ContactChangeData createFromParcel(Parcel in) {
			return new ContactChangeData(in);
		}

		@Override
		public ContactChangeData[] newArray(int size) {
			return new ContactChangeData[size];
		}
		
	};

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getLocalAddCount() {
		return localAddCount;
	}

	public void setLocalAddCount(int localAddCount) {
		this.localAddCount = localAddCount;
	}

	public int getLocalDiffCount() {
		return localDiffCount;
	}

	public void setLocalDiffCount(int localDiffCount) {
		this.localDiffCount = localDiffCount;
	}

	public int getLocalDelCount() {
		return localDelCount;
	}

	public void setLocalDelCount(int localDelCount) {
		this.localDelCount = localDelCount;
	}

	public int getCloudAddCount() {
		return cloudAddCount;
	}

	public void setCloudAddCount(int cloudAddCount) {
		this.cloudAddCount = cloudAddCount;
	}

	public int getCloudDiffCount() {
		return cloudDiffCount;
	}

	public void setCloudDiffCount(int cloudDiffCount) {
		this.cloudDiffCount = cloudDiffCount;
	}

	public int getCloudDelCount() {
		return cloudDelCount;
	}

	public void setCloudDelCount(int cloudDelCount) {
		this.cloudDelCount = cloudDelCount;
	}

	/**
	 * Zero because only ints are written and no file descriptors are involved.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(result);
		out.writeInt(localAddCount);
		out.writeInt(localDiffCount);
		out.writeInt(localDelCount);

		out.writeInt(cloudAddCount);
		out.writeInt(cloudDiffCount);
		out.writeInt(cloudDelCount);
	}
	

}
