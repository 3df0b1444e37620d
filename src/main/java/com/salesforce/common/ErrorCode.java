/*
 * Fixed numeric error codes grouped by leading digits: 1 for success, then the 5000x and 7000x
 * ranges; the script engine puts several 7000x codes into CustomScriptException.
 */
package com.salesforce.common;

public enum ErrorCode {
    SUCCESS(1),

    GET_SSL_CONTEXT_FOR_STATIC_STORE_FAILED(50001),
    GET_SSL_CONTEXT_FOR_DYNAMIC_STORE_FAILED(50002),

    CUSTOM_SCRIPT_BASE_ERROR(70000),
    CUSTOM_SCRIPT_TIMEOUT(70001),
    CUSTOM_SCRIPT_UNKNOWN_EXCEPTION(70002),
    CUSTOM_SCRIPT_INVALID_SCOPE_FOR_FUNCTION(70003),
    CUSTOM_SCRIPT_JAVA_TO_JS_CONVERSION_FAILURE(70004),
    CUSTOM_SCRIPT_INVALID_SYNTAX(70005),
    CUSTOM_SCRIPT_INVALID_CUSTOM_ERROR_CODE(70006),
    CUSTOM_SCRIPT_EXCEPTION_IN_FUNCTION(70007);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Returns the number rather than the constant name, so string concatenation gives "70001",
        // not "CUSTOM_SCRIPT_TIMEOUT".
        return Integer.toString(code);
    }
}
