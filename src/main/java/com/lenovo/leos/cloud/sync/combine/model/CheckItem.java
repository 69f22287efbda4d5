package com.lenovo.leos.cloud.sync.combine.model;

/**
 * One contact of a group of duplicates on the merge screen: its raw contact id, the name, number
 * and photo shown, whether it is ticked (1) or not (0), and whether its group was merged already.
 */
public class CheckItem {

	private Integer checkItemId;

	private String userName;

	private String phoneNumber;

	private byte[] image;

	private int isCheacked;

	private boolean finish;

	public Integer getCheckItemId() {
		return checkItemId;
	}

	public void setCheckItemId(Integer checkItemId) {
		this.checkItemId = checkItemId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public int getIsCheacked() {
		return isCheacked;
	}

	public void setIsCheacked(int isCheacked) {
		this.isCheacked = isCheacked;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
}
