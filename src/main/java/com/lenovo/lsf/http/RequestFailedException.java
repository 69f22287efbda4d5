/*
 * Checked exception for failed HTTP requests whose message joins its own text and its cause's, so
 * a cause with message "reset" under "Read failed" reports "Read failed:reset".
 */
package com.lenovo.lsf.http;

public class RequestFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	@Override
	public String getMessage() {
		// Exceptions built without a cause only carry their own message
		if (getCause() == null) {
			return super.getMessage();
		}
		return super.getMessage() + ":" + getCause().getMessage();
	}

	@Override
	public String getLocalizedMessage() {

		// Goes through getMessage so the localized form also carries the cause's text.
		return getMessage();
	}

	public RequestFailedException() {
		super();
	}

	public RequestFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RequestFailedException(String detailMessage) {
		super(detailMessage);
	}

	public RequestFailedException(Throwable throwable) {
		super(throwable);
	}

}
