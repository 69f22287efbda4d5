package com.lenovo.leos.cloud.lcp.file.entity;

import java.io.InputStream;

/**
 * 上传时使用的文件实体，带有content_type和元数据
 */

public interface Entity<T extends MetaInfo> {

	
	/**
	 * 获取实体的流
	 * 
	 * @return 实体内容的输入流.
	 */
	InputStream inputStream();

	/**
	 * 获取文件实体的长度.
	 * 
	 * @return 文件的字节大小或流的大小.
	 */
    long length();

	/**
	 * 获取文件实体名称.
	 * 
	 * @return 文件名称.
	 */
	String name();
	
	/**
	 * 获取文件实体的类型
	 * 
	 * @return 文件的类型.
	 */
    String getContentType();
    
	/**
	 * 获取文件实体的元数据
	 * 
	 * @return 文件的元数据.
	 */
    T getMetaInfo();
    
    /**
     * Metadata and content type can be set after construction, because constructors may leave them
     * null.
     */
    void setMetaInfo(T metaInfo);
    
    void setContentType(String contentType);
}
