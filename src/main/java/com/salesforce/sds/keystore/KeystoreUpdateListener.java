package com.salesforce.sds.keystore;

import java.security.cert.X509Certificate;

/**
 *  This interface represents a {@link java.security.KeyStore} change listener.
 */
public interface KeystoreUpdateListener {
    /**
     * This method is invoked on all registered {@link KeystoreUpdateListener}
     * instances upon event change to the certificates maintained by a 
     * DynamicKeyStore instance
     * 
     * @param clientChain the refreshed certificate chain
     */
    void certificateRefreshed(X509Certificate[] clientChain);
}
