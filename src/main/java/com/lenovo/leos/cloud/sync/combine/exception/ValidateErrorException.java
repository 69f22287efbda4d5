/*
 * Unchecked exception that carries an integer result code and an error message, each set once by
 * the constructor and read back through its getters.
 */
package com.lenovo.leos.cloud.sync.combine.exception;

public class ValidateErrorException extends RuntimeException{
	private static final long serialVersionUID = -1816073676349552292L;
	
	private int result;
	private String errorMsg;
	
	/**
	 * The message is kept only in errorMsg; it is not passed to RuntimeException, so getMessage()
	 * returns null.
	 */
	public ValidateErrorException(int result, String errorMsg) {
		this.result = result;
		this.errorMsg = errorMsg;
	}
	
	public int getResult() {
		return result;
	}
	public String getErrorMsg() {
		return errorMsg;
	}

}
