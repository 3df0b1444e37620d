/*
 * Failure codes used in CustomException, each with a readable message from toString. SUCCESS falls
 * to the default branch and gives an empty string.
 */
package com.salesforce.common.security;

public enum ErrorCode {

	SUCCESS(1), GET_SSL_CONTEXT_FOR_STATIC_STORE_FAILED(50001), GET_SSL_CONTEXT_FOR_DYNAMIC_STORE_FAILED(50002);

	private final int code;

	ErrorCode(int code) {
		this.code = code;
	}

	/**
	 * Boxed to Integer to match CustomException's constructor.
	 */
	public Integer getCode() {
		return this.code;
	}

	@Override
	public String toString() {
		switch (this) {
		case GET_SSL_CONTEXT_FOR_STATIC_STORE_FAILED:
			return "Failed to create SSL Context for static cert store";
		case GET_SSL_CONTEXT_FOR_DYNAMIC_STORE_FAILED:
			return "Failed to create SSL Context for dynamic cert store";
		default:
			return "";
		}
	}
}
