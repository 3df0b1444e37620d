package com.salesforce.sds.pki;

/**
 * Provides persistence for thread local storing the Authentication object after a new mTLS request.
 * @param <T>   Return value
 */
public interface SecurityContextHolder<T> {

    /**
     * Returns the Authentication stored for the current request, if any.
     */
    Authentication get();
    T set(Authentication authentication);
    void remove();
}
