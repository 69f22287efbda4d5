/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class ResourceNotFoundException extends Exception {
    private static final long serialVersionUID = 1492518917118423838L;

}
