/*
 * Wraps CertificateServiceImpl with a KeyStoreProvider built from a provider, keystore and
 * password given directly, so signing works without dependency injection. sign delegates to the
 * wrapped service and turns every exception into an unchecked RuntimeException.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.CertificateService;
import com.salesforce.sds.pki.KeyStoreProvider;
import com.salesforce.sds.pki.internal.ca.SignRequestBean;
import com.salesforce.sds.pki.model.SignResponseBean;

import java.security.KeyStore;
import java.security.Provider;

/**
 * Certificate service backed by a given provider, key store and store password.
 */
public class RemoteSignEndpointImpl implements CertificateService {

    private final CertificateServiceImpl impl = new CertificateServiceImpl();

    /**
     * The anonymous provider returns the caller's password array itself, so any later change the
     * caller makes to that array affects signing.
     */
    public RemoteSignEndpointImpl(final Provider provider, final KeyStore keystore, char[] storePassword) {
        impl.setKeyStoreProvider(new KeyStoreProvider() {

            @Override
            public Provider provider() {
                return provider;
            }

            @Override
            public KeyStore keystore() {
                return keystore;
            }

            @Override
            public char[] getStoreCredentials() {
                return storePassword;
            }
        });
    }

    @Override
    public SignResponseBean sign(final SignRequestBean signRequest) {
        try {
            return impl.sign(signRequest);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
}
