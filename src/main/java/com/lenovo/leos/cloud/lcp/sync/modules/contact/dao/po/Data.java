package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import java.io.Serializable;

/**
 * One row of the contacts data table: the generic columns data1 to data15 whose meaning depends
 * on mimetype.
 */
public class Data implements Serializable {

	private static final long serialVersionUID = -6178513309254187642L;

	/** The data row's _id. */
	public int cid;

	public int rawContactId;

	public String mimetype;

	public String data1;
	public String data2;
	public String data3;
	public String data4;
	public String data5;
	public String data6;
	public String data7;
	public String data8;
	public String data9;
	public String data10;
	public String data11;
	public String data12;
	public String data13;
	public String data14;
	/** The blob column: a photo's thumbnail bytes. */
	public byte[] data15;

	/** The starred flag of the raw contact the row belongs to. */
	public int stared;

	@Override
	public String toString() {
		return "Data[id:" + cid + ",rawContactId:" + rawContactId + ",mimetype:" + mimetype + ",data1:" + data1
				+ ",data2:" + data2 + ",data3:" + data3 + "]";
	}
}
