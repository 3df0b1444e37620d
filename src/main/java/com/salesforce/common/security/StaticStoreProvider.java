/*
 * Builds an SSLContext from a certificate file and a private key file, with an optional CA
 * certificate file for trust. Each file is read as UTF-8 text and wrapped in a BasicKeyStore,
 * which feeds the standard key manager and trust manager factories. The context is built on the
 * first request and cached, and the trust store built along the way is kept for getTrustStore.
 */
package com.salesforce.common.security;

import com.heroku.sdk.BasicKeyStore;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class StaticStoreProvider implements ICertStore {

	private static final Logger logger = LoggerFactory.getLogger(StaticStoreProvider.class);
	private final StaticStoreProperties storeProps;
	private SSLContext sslContext;
	BasicKeyStore trustStore;
	/**
	 * Stays null when no trust store path is set, so SSLContext.init gets null trust managers.
	 */
	private TrustManagerFactory trustMgrFactory = null;

	public StaticStoreProvider(StaticStoreProperties storeProps) {
		this.storeProps = storeProps;
	}

	SSLContext getSslContext(StaticStoreProperties storeProps) throws CustomException {
		try {
			final String cert = FileUtils.readFileToString(new File(storeProps.getKeyStorePath()), "UTF-8");
			final String privKey = FileUtils.readFileToString(new File(storeProps.getPrivateKeyPath()), "UTF-8");

			// If the trust store path is set then use it to build the trust store and
			// its trust manager factory
			if (!StringUtils.isEmpty(storeProps.getTrustStorePath())) {
				final String caCert = FileUtils.readFileToString(new File(storeProps.getTrustStorePath()), "UTF-8");
				// A null password becomes an empty string, here and for the key store below.
				trustStore = new BasicKeyStore(caCert, storeProps.getTrustStorePassword() == null? "" : storeProps.getTrustStorePassword());
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				trustMgrFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
				trustMgrFactory.init(trustStore.keyStore());
			}

			BasicKeyStore keyStore = new BasicKeyStore(privKey, cert,  storeProps.getKeyStorePassword() == null? "" : storeProps.getKeyStorePassword());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore.keyStore(), keyStore.password().toCharArray());
			SSLContext context = SSLContext.getInstance(storeProps.getProtocol());
			// When null trust managers are passed, the JSSE falls back to its default trust
			// managers.
			context.init(kmf.getKeyManagers(), trustMgrFactory != null ? trustMgrFactory.getTrustManagers() : null,
					new SecureRandom());
			return context;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("An exception occurred, message={}", e.getMessage());
			// Any failure, including a missing file, ends here with code 50001, and the cause is
			// only printed and logged.
			throw new CustomException(ErrorCode.GET_SSL_CONTEXT_FOR_STATIC_STORE_FAILED.getCode());
		}
	}

	@Override
	public SSLContext getSslContext() throws CustomException {
		// A failed build leaves sslContext null, so a later call reads the files again.
		if (sslContext == null) {
			sslContext = getSslContext(storeProps);
		}
		return sslContext;
	}

	@Override
	public KeyStore getTrustStore() {
		return trustStore != null ? trustStore.keyStore() : null;
	}

}
