package com.salesforce.sds.pki;

import com.salesforce.sds.pki.utils.IPAddress;

import java.io.Serializable;
import java.security.Principal;

/**
 * Authentication operations specific to mutual authentication
 */
public interface Authentication extends Principal, Serializable {

	/**
	 * Get the ip address where the request was received
	 */
	public IPAddress getIPAddress();
	
	/**
	 * Provides the {@link CertificateInfo}, populated by the incoming client certificate.
	 * If no client certificate was sent, then return null
	 */
	public CertificateInfo getCertificateInfo();
	

    /**
     * Indicates whether the token has been authenticated.
     *
     * @return true if the token has been authenticated
     */
    boolean isAuthenticated();

    /**
     * See {@link #isAuthenticated()} for a full description.
     *
     * @param isAuthenticated true if the token should be trusted or false if the token should not be trusted
     * @throws IllegalArgumentException if an attempt to make the authentication token trusted was rejected
     */
    void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException;

}
