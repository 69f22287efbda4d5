/*
 * Wraps a File as an upload entity. The stream, length and name are taken from the file on every
 * call. The content type and meta info are plain fields, left null by the constructors that don't
 * take them, and can be changed through the setters.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileEntity<T extends MetaInfo> implements Entity<T> {
    private File file;
    private T metaInfo;
    private String contentType;
	
	/**
	 * Every other constructor goes through this one, so the file is never null.
	 */
	public FileEntity(File file){
	    if(file == null){
	        throw new IllegalArgumentException("File parameter can not be null");
	    }
	    this.file = file;
	}
	
	public FileEntity(File file, String contentType){
        this(file);
	    this.contentType = contentType;
	}
	

    public FileEntity(File file, T metaInfo){
        this(file);
        this.metaInfo = metaInfo;
    }
    
    public FileEntity(File file, T metaInfo, String contentType){
        this(file);
        this.metaInfo = metaInfo;
        this.contentType = contentType;
    }
	
	@Override
	public InputStream inputStream(){
	    InputStream is = null;
	    try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // 已经判断为非null，所以这里抛出一个RuntimeException
            throw new IllegalStateException("Unexcepted FileNotFoundException", e);
        }
		return is;
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public String name() {
		return file.getName();
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public T getMetaInfo() {
		return metaInfo;
	}

    @Override
    public void setMetaInfo(T metaInfo) {
        this.metaInfo = metaInfo;
    }

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}
	

}
