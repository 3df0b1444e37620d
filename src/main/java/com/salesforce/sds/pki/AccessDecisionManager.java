package com.salesforce.sds.pki;

/**
 * Basic implementation of voting access control
 */
public interface AccessDecisionManager {

    /**
     * Resolves an access control decision for the passed parameters.
     *
     * @param authentication the caller making the invocation
     * @param object         the secure object
     *
     * @throws AccessDeniedException if access is not granted
     */
    void decide(Authentication authentication, Object object)
            throws AccessDeniedException;

}
