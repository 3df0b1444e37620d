/*
 * Unchecked exception that carries an integer error code and a detail string kept apart from
 * getMessage(). Constructors without a code set the code to -1 and the detail to an empty string.
 * The (code, class, message) form joins its two strings into the detail and passes nothing to the
 * superclass, so getMessage() is null for it.
 */
package com.salesforce.common;

import java.text.MessageFormat;

public class CustomScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Integer exceptionCode;
    private final String originalExceptionMessage;

    public CustomScriptException(Integer exceptionCode) {
        this.exceptionCode = exceptionCode;
        this.originalExceptionMessage = "";
    }

    public CustomScriptException(Integer exceptionCode, String originalExceptionClass, String originalExceptionMessage) {
        this.exceptionCode = exceptionCode;
        // For example, (70005, "class java.lang.IllegalStateException", "boom") gives the detail
        // "class java.lang.IllegalStateException - boom"; a null argument is written as the text
        // null.
        this.originalExceptionMessage = MessageFormat.format("{0} - {1}", originalExceptionClass, originalExceptionMessage);
    }

    public CustomScriptException(Integer exceptionCode, String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
        this.originalExceptionMessage = message;
    }

    public CustomScriptException(String message) {
        super(message);
        this.exceptionCode = -1;
        this.originalExceptionMessage = "";
    }

    public CustomScriptException(Throwable cause) {
        super(cause);
        this.exceptionCode = -1;
        this.originalExceptionMessage = "";
    }

    public Integer getExceptionCode() {
        return exceptionCode;
    }

    public String getOriginalExceptionMessage() {
        return originalExceptionMessage;
    }
}
