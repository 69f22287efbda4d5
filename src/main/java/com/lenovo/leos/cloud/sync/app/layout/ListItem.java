/*
 * Holds the per-row state used by the app lists: selection flags, an operation status, progress
 * counters, a UI mode number that the row layout reads, and an optional data size. Concrete
 * subclasses supply the app details through the AppInfo and Parcelable contracts, and the row view
 * reads these fields to choose which widgets to show.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.os.Parcelable;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;

import java.io.Serializable;

public abstract class ListItem implements Serializable, AppInfo, Parcelable {
	private static final long serialVersionUID = 7598610907484724677L;

	private boolean selectable = false;

	private boolean selected = false;

	/**
	 * New items start in WATTING until an operation moves them on.
	 */
	private OperateStatus operate = OperateStatus.WATTING;

	public int id;

	public int progress;

	public int max;

	protected Status status;

	private int mode;

	public boolean installing = false;
	
	protected Long appDataSize;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Returns the item to its idle state: progress 0 of 100, and neither selectable nor selected.
	 */
	public void restore() {
		restoreProgress();
		this.selected = false;
		this.selectable = false;
	}

	public void restoreProgress() {
		max = 100;
		progress = 0;
	}

	/**
	 * Turning selection off also clears the selected flag, while turning it on leaves the flag as
	 * it was.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		if (!selectable) {
			setSelected(false);
		}
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setUiMode(int mode) {
		this.mode = mode;
	}

	public int uiMode() {
		return this.mode;
	}

	public void setOperateStatus(OperateStatus operate) {
		this.operate = operate;
	}

	public OperateStatus getOperateStatus() {
		return operate;
	}

	/**
	 * A null size reads as 0, so callers get a number without a null check.
	 */
	public Long getAppDataSize() {
		return appDataSize == null ? 0 : appDataSize;
	}

	public void setAppDataSize(Long appDataSize) {
		this.appDataSize = appDataSize;
	}

	@Override
	public String toString() {
		return "ListItem [selectable=" + selectable + ", selected=" + selected + ", operate=" + operate + ", mode="
				+ mode + ", installing=" + installing + ", id=" + id + ", progress=" + progress + ", max="
				+ max + ", appDataSize=" + appDataSize + "]";
	}
	
}
