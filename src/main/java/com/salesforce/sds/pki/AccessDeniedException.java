/*
 * Unchecked, so callers need no throws clause to pass it on; getAuthentication returns the refused
 * Authentication unchanged.
 */
package com.salesforce.sds.pki;

/**
 * Thrown by an {@link AccessDecisionManager} when access is not granted. It carries the
 * {@link Authentication} that was refused.
 */
public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and may be null.
     */
    private final Authentication authentication;

    public AccessDeniedException(String message, Authentication authentication) {
        super(message);
        this.authentication = authentication;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
