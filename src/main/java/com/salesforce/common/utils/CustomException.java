/*
 * Same shape as the security package's exception: an unchecked exception with an integer code, set
 * to -1 by the message-only and cause-only constructors.
 */
package com.salesforce.common.utils;

public class CustomException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final Integer exceptionCode;
	
	/**
	 * With this constructor the message and the cause stay null.
	 */
	public CustomException(Integer exceptionCode) {
		this.exceptionCode = exceptionCode;
	}
	
	public CustomException(Integer exceptionCode, String message, Throwable cause) {
		super(message, cause);
		this.exceptionCode = exceptionCode;
	}

	public CustomException(String message) {
		super(message);
		exceptionCode = -1;
	}
	
	public CustomException(Throwable cause) {
		super(cause);
		exceptionCode = -1;
	}

	public Integer getExceptionCode() {
		return exceptionCode;
	}
}
