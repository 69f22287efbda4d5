package com.lenovo.leos.cloud.sync.common.auto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the phone's contacts differ from the last backup, as ILesyncService.getContactDiff hands it
 * to other apps: whether this user never backed up, and how many contacts were added, changed and
 * deleted since.
 */
public class BackupDiffInfo implements Parcelable {

	private boolean neverBackup;

	public int opAdd;

	public int opUpdate;

	public int opDelete;

	public BackupDiffInfo() {
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	public BackupDiffInfo(Parcel in) {
		neverBackup = in.readInt() != 0;
		opAdd = in.readInt();
		opUpdate = in.readInt();
		opDelete = in.readInt();
	}

	public static final Parcelable.Creator<BackupDiffInfo> CREATOR = new Parcelable.Creator<BackupDiffInfo>() {
		@Override
		public BackupDiffInfo createFromParcel(Parcel in) {
			return new BackupDiffInfo(in);
		}

		@Override
		public BackupDiffInfo[] newArray(int size) {
			return new BackupDiffInfo[size];
		}
	};

	public boolean isNeverBackup() {
		return neverBackup;
	}

	public void setNeverBackup(boolean neverBackup) {
		this.neverBackup = neverBackup;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(neverBackup ? 1 : 0);
		out.writeInt(opAdd);
		out.writeInt(opUpdate);
		out.writeInt(opDelete);
	}

	@Override
	public String toString() {
		return "BackupDiffInfo[neverBackup:" + neverBackup + ",add:" + opAdd + ",update:" + opUpdate + ",delete:"
				+ opDelete + "]";
	}
}
