package com.lenovo.leos.cloud.lcp.sync.modules.appv2.exception;

/**
 * An APK file could not be read as a package. Unchecked: readers that list backed up apps let it
 * pass to their caller.
 */
public class ApkParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApkParseException(Throwable cause) {
		super(cause);
	}
}
