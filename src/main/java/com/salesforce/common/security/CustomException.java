/*
 * Unchecked exception that carries an integer code along with the usual message and cause, and the
 * ErrorCode values supply those codes.
 */
package com.salesforce.common.security;

public class CustomException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final Integer exceptionCode;
	
	/**
	 * Only the code is kept, so the message and the cause stay null.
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
		// Constructors that take no code record -1 as the code.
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
