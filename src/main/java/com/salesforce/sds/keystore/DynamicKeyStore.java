package com.salesforce.sds.keystore;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

/**
 *  A key store whose contents may change at runtime. It exposes the current
 *  {@link KeyStore} objects and their passwords, and allows
 *  {@link KeystoreUpdateListener} instances to be registered with
 *  {@link DynamicKeyStore#registerListener(com.salesforce.sds.keystore.KeystoreUpdateListener)} or
 *  removed with {@link DynamicKeyStore#unRegisterListener(com.salesforce.sds.keystore.KeystoreUpdateListener)}.
 */
public interface DynamicKeyStore {
    /**
     * Gets the current name of DKS
     *
     * @return The String name for DKS
     */
    String getName();

    /**
     * Returns the {@link KeyStore} object representing the Key Pair for the running host.
     *
     * @return {@link KeyStore} for the running host.
     */
    KeyStore getKeystore();

    /**
     * Returns the {@link KeyStore} password array for the running host.
     *
     * @return char array representing the password of the {@link KeyStore}.
     */
    char[] getKeystorePassword();

    /**
     * Returns the {@link KeyStore} key alias password array for the running host.
     *
     * @return char array representing the password of the KeyStore key alias.
     */
    char[] getKeyPassword();

    /**
     * Returns the {@link KeyStore} representing the active certificates for a CA for the running host.
     *
     * @return {@link KeyStore} with the running host's CA certificate.
     */
    KeyStore getTruststore();
    
    /**
     * Creates the appropriate {@link SSLContext} based on this DKS
     *
     * @return Built SSLContext
     * @throws Exception
     */
    SSLContext getSSLContext() throws Exception;

    /**
     * Registers the provided {@link KeystoreUpdateListener} instance with this
     * {@link DynamicKeyStore}.
     *
     * @param updateListener
     *            The {@link KeystoreUpdateListener} implementation.
     * @return true if the listener was successfully registered; false otherwise.
     */
    boolean registerListener(KeystoreUpdateListener updateListener);

    /**
     * Removes the provided {@link KeystoreUpdateListener} instance from this
     * {@link DynamicKeyStore}.
     *
     * @param updateListener
     *            The {@link KeystoreUpdateListener} implementation.
     * @return true if the listener was successfully removed; false otherwise.
     */
    boolean unRegisterListener(KeystoreUpdateListener updateListener);

    /**
     * Shuts down the watcher thread for this {@link DynamicKeyStore} instance.
     */
    void shutdownWatcher();
}
