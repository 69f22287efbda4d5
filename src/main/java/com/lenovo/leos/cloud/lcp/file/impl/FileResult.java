/*
 * Integer codes for the outcome of file operations: 0 for success, -1 for failure, and positive
 * values from 1 to 5 that name the kind of exception.
 */
package com.lenovo.leos.cloud.lcp.file.impl;

/**
 * 结果的封装
 *
 */
public interface FileResult {
	/**
	 * The name under which a result code goes.
	 */
	public static final String KEY_RESULT_CODE = "result";
	//操作结果
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;
    
    //异常类型
    public static final int RESULT_EXCEPTION_SERVICE = 1;
    public static final int RESULT_EXCEPTION_NETWORK = 2;
    public static final int RESULT_EXCEPTION_AUTHENTICATION = 3;
    public static final int RESULT_EXCEPTION_CANCEL = 4;
    public static final int RESULT_EXCEPTION_FILENOTFOUNT = 5;
}
