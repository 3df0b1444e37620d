package com.salesforce.sds.pki;

import com.salesforce.sds.pki.utils.San;

import java.io.IOException;

/**
 * Immutable operations specific to access of Certificate attributes
 */
public interface CertificateInfo {

	/**
	 * Returns the subject of the certificate.
	 */
	public String getSubject();

	/**
	 * Get the list of Subject Alternative Names
	 */
	public San getSAN() throws IOException;
}
