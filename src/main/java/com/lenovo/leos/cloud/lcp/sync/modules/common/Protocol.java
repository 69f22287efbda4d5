package com.lenovo.leos.cloud.lcp.sync.modules.common;

import java.io.UnsupportedEncodingException;

/**
 * 定义各接口通信传递数据的协议
 * 
 */
public interface Protocol {
	/**
	 * 将协议对象转换为传输的bytes
	 * 
	 * @return 存放协议对象信息的bytes
	 */
	public byte[] toBytes() throws UnsupportedEncodingException;
}
