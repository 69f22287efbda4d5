/*
 * Contract for objects that turn themselves into a byte array.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface Protocol {
	public byte[] toBytes();
}
