/*
 * Identifies an error kind by its type string and numeric code so it can serve as a map key for
 * per-group error counts. Equality requires both fields to match.
 */
package com.salesforce.opentelemetry.metric;

public class ErrorGroup {
    final String errorType;
    final int errorCode;

    public ErrorGroup(String errorType, int errorCode) {
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object param) {
        if (!(param instanceof ErrorGroup)) {
            return false;
        }
        ErrorGroup paramErrGroup = (ErrorGroup) param;
        if (!this.errorType.equals(paramErrGroup.getErrorType())) {
            return false;
        }
        if (this.errorCode != (paramErrGroup.getErrorCode())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Equal groups share type and code, so they produce the same hash, as hash map lookups
        // require.
        return errorType.length() << 32 + errorCode;
    }
}
