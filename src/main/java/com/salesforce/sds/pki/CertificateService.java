package com.salesforce.sds.pki;

import com.salesforce.sds.pki.internal.ca.SignRequestBean;
import com.salesforce.sds.pki.model.SignResponseBean;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Certificate management operation for mutual TLS
 */
public interface CertificateService {	
	/**
	 * Signs a certificate based on the field values in the sign request.
	 *
	 * @param signRequest the sign request
	 * @return the sign response
	 */
	SignResponseBean sign(SignRequestBean signRequest) throws  GeneralSecurityException, IOException;

}
