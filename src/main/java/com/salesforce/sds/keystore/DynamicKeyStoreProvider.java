package com.salesforce.sds.keystore;

import java.security.Provider;

/**
 * Security provider exposing the "PKI-KS" keystore type and a dynamic-keystore
 * backed SSLContext for the TLS protocols.
 */
public class DynamicKeyStoreProvider extends Provider {
    /** The provider name, also used as the keystore type. */
    public static final String PKIKS_PROVIDER_NAME = "PKI-KS";
    
    public DynamicKeyStoreProvider() {
        // The provider name doubles as the keystore type, so KeyStore.getInstance("PKI-KS") is
        // served by DynamicKeyStoreSpi.
        super(PKIKS_PROVIDER_NAME, 0.1, "PKI Service Provider");
        put("KeyStore." + PKIKS_PROVIDER_NAME, DynamicKeyStoreSpi.class.getCanonicalName());
        
        String dksSSLContextClass = DynamicKeystoreSSLContextSpi.class.getCanonicalName();
        // Both spellings of the 1.1 and 1.2 names map to the same SPI; protocol names not listed
        // here are not served by this provider.
        put("SSLContext.TLS", dksSSLContextClass);
        put("SSLContext.TLS1.1", dksSSLContextClass);
        put("SSLContext.TLSv1.1", dksSSLContextClass);
        put("SSLContext.TLS1.2", dksSSLContextClass);
        put("SSLContext.TLSv1.2", dksSSLContextClass);
    }
}
