package com.salesforce.sds.pki;

/**
 * Holds constant names shared by certificate handling; the private constructor keeps it from being
 * instantiated.
 */
public final class CertAlgConstants {
	/**
	 * HTTP key for Certificate.
	 */
	public static final String HTTP_X509_KEY = "javax.servlet.request.X509Certificate";
	
	/**
	 * ECDSA Certificate signature algorithm.
	 */
	public static final String ECDSA_CERTIFICATE_SIG_ALG = "SHA256WithECDSA";
	
	/**
	 * RSA Certificate signature algorithm.
	 */
	public static final String RSA_CERTIFICATE_SIG_ALG = "SHA256WithRSA";
	
	private CertAlgConstants() {};
}
