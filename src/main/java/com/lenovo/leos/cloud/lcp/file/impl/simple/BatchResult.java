/*
 * Holds the outcome of a batch operation: one overall result code plus a per-file list of name,
 * path and length entries. It also declares the callback a batch download uses to hand over each
 * key's bytes.
 */
package com.lenovo.leos.cloud.lcp.file.impl.simple;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.file.impl.FileResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BatchResult implements FileResult {
	private int result;
	/**
	 * Starts as an empty list, so a result whose list was never set returns an empty list rather
	 * than null.
	 */
	private List<ResultObject> resultList = new ArrayList<ResultObject>();
	
	public void setResultObjectList(List<ResultObject> resultList) {
		this.resultList = resultList;
	}
	
	public static class ResultObject {
		private String name;
		private String path;
		private long length;
		public ResultObject(String name, String path, long length) {
			this.name = name;
			this.path = path;
			this.length = length;
		}
		
		public String getName(){
			return name;
		}
		
		public long getLength() {
			return length;
		}
		
		public String getPath() {
			return path;
		}
		
	}

	public void setResult(int resultCode) {
		this.result = resultCode;
	}

	public int getResult() {
		return result;
	}
	
	public List<ResultObject> getResultList() {
		return this.resultList;
	}

	public interface BatchDownloadVisitor{
		void onVisit(String key, byte[] bytes)  throws IOException, BusinessException;
	}
	
}
