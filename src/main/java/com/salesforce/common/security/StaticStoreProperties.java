/*
 * Plain mutable holder with no validation: each setter stores its argument as given and each
 * getter returns it. The passwords and paths stay null until set, while the protocol starts as
 * TLSv1.2.
 */
package com.salesforce.common.security;

/**
 * Paths handed to the static store provider: the certificate PEM (key store path), the private
 * key PEM and an optional CA PEM trust store. They are read when a context is first requested.
 */
public class StaticStoreProperties {
	/**
	 * The fields are package-private, so classes in this package can read and write them without
	 * the accessors.
	 */
	String keyStorePath;
	String keyStorePassword;
	String privateKeyPath;
	String trustStorePath;
	String trustStorePassword;
	/**
	 * Protocol name for the TLS context; a setter call replaces this default, including with null.
	 */
	String protocol = "TLSv1.2";

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public void setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath;
	}

	public String getTrustStorePath() {
		return trustStorePath;
	}

	public void setTrustStorePath(String trustStorePath) {
		this.trustStorePath = trustStorePath;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
