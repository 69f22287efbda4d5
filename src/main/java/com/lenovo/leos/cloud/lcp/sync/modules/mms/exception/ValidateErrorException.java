/*
 * Unchecked exception that carries an integer result code and a separate error message; the
 * message is not passed to RuntimeException, so getMessage() returns null and callers read
 * getErrorMsg() instead.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.exception;

public class ValidateErrorException extends RuntimeException {
    private static final long serialVersionUID = -1816073676349552292L;
    private int result;
    private String errorMsg;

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
