package com.lenovo.leos.cloud.lcp.file.entity;

/**
 * Metadata attached to an entity, written one named column at a time.
 */
public interface MetaInfo{
    
    /**
     * 设置字段值
     * @param column
     * @param value
     */
	public void set(String column, Object value);
}
