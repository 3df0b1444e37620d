/*
 * Supplies an SSLContext backed by a dynamic key store, built from a monitored directory and a CA
 * directory. Loading the class installs the Bouncy Castle integration and the dynamic key store
 * JCA provider. The context is built on the first getSslContext call and then reused. The built
 * key store is kept in a field so getTrustStore can return its trust store, so getTrustStore needs
 * a successful getSslContext call before it.
 */
package com.salesforce.common.security;

import com.salesforce.sds.keystore.DynamicKeyStore;
import com.salesforce.sds.keystore.DynamicKeyStoreBuilder;
import com.salesforce.sds.keystore.DynamicKeyStoreProvider;
import com.salesforce.sds.pki.utils.BouncyIntegration;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.SSLContext;

public class DynamicStoreProvider implements ICertStore {

	private static final Logger logger = LoggerFactory.getLogger(DynamicStoreProvider.class);
	private final DynamicStoreProperties storeProps;
	private SSLContext sslContext;
	DynamicKeyStore dynamicKeyStore;

	static {
		// Add the Dynamic PKI KeyStore as a provider for JVM
		logger.info("message={Initializing Bouncy Castle Provider}");
		BouncyIntegration.initWithoutFips();
		// The provider is added only when no provider named PKI-KS is installed yet.
		if (Security.getProvider("PKI-KS") == null) {
			logger.info("message={Initializing Dynamic Keystore Provider}");
			Security.addProvider(new DynamicKeyStoreProvider());
		}
	}

	public DynamicStoreProvider(DynamicStoreProperties storeProps) {
		this.storeProps = storeProps;
	}

	private SSLContext getSslContext(DynamicStoreProperties storeProps) throws CustomException {
		try {
			dynamicKeyStore = new DynamicKeyStoreBuilder()
					.withMonitoredDirectory(storeProps.getMonitoredDirectory())
					.withCADirectory(storeProps.getCaDirectory()).withStartThread(true).build();

			return dynamicKeyStore.getSSLContext();
		} catch (Exception e) {
			logger.error("An exception occurred, message={}", e.getMessage());
			// Only the error code is passed on, and the original exception's message goes to the
			// log.
			throw new CustomException(ErrorCode.GET_SSL_CONTEXT_FOR_DYNAMIC_STORE_FAILED.getCode());
		}
	}

	@Override
	public SSLContext getSslContext() throws CustomException {
		// A failed build leaves sslContext null, so the next call tries again.
		if (sslContext == null) {
			sslContext = getSslContext(storeProps);
		}
		return sslContext;
	}

	@Override
	public KeyStore getTrustStore() {
		return dynamicKeyStore.getTruststore();
	}

}
