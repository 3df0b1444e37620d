package com.salesforce.sds.pki;

import java.security.KeyStore;
import java.security.Provider;

/**
 * Supplies a key store, its security provider and the passphrase that opens it.
 */
public interface KeyStoreProvider {

	/**
	 * Returns a {@link KeyStore}.
	 */
	public KeyStore keystore();

	/**
	 * Returns a {@link Provider}.
	 */
	public Provider provider();

	/**
	 * Returns a passphrase to open the password protection of the KeyStore.
	 */
	public char[] getStoreCredentials();
}
