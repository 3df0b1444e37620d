/*
 * Shared by both store providers: supplies an SSL context and its trust store.
 */
package com.salesforce.common.security;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

public interface ICertStore {
	public SSLContext getSslContext() throws CustomException;
	public KeyStore getTrustStore() ;
}
