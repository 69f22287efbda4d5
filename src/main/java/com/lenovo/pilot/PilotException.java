package com.lenovo.pilot;

/**
 * A failed object store operation. getErrCode() is the HTTP status the store answered with, -1
 * when the store could not be reached or answered nothing usable, 0 when no request was made.
 */
public class PilotException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errCode;

	public PilotException(String message) {
		super(message);
	}

	/**
	 * Takes the error code from the first OssManager status error in the cause chain; any other
	 * I/O failure there means the store was not reached.
	 */
	public PilotException(String message, Throwable cause) {
		super(message, cause);
		for (Throwable t = cause; t != null; t = t.getCause()) {
			if (t instanceof OssManager.StatusException) {
				errCode = ((OssManager.StatusException) t).getStatus();
				return;
			}
			if (t instanceof PilotException) {
				errCode = ((PilotException) t).getErrCode();
				return;
			}
		}
		for (Throwable t = cause; t != null; t = t.getCause()) {
			if (t instanceof java.io.IOException) {
				errCode = -1;
				return;
			}
		}
	}

	public int getErrCode() {
		return errCode;
	}
}
