package com.salesforce.sds.pki.internal.ca;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Pair of a certificate chain along with the corresponding private key.
 */
public class CertAndKey 
{
	/**
	 * The array is stored as passed, so later changes by the caller show through.
	 */
	public final X509Certificate[] certificate;
    public final PrivateKey key;

    public CertAndKey(X509Certificate[] certificate, PrivateKey key) 
    {
        this.certificate = certificate;
        this.key = key;
    }
}
