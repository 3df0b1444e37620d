/*
 * Builds an SSLContext from text files read from disk. A certificate and a private key form the
 * key store, and an optional CA file forms the trust store. The context is built on the first
 * getSslContext call and cached. The trust store is kept in a field for getTrustStore, which
 * returns null until then or when no trust store path is set.
 */
package com.salesforce.monitoring.common.security;

import com.heroku.sdk.BasicKeyStore;
import com.salesforce.common.ErrorCode;
import com.salesforce.common.utils.CustomException;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class StaticStoreProvider implements ICertProvider {
  private static final Logger logger = LoggerFactory.getLogger(StaticStoreProvider.class);

  private final StaticStoreProperties storeProps;

  private SSLContext sslContext;

  BasicKeyStore trustStore;

  private TrustManagerFactory trustMgrFactory = null;

  public StaticStoreProvider(StaticStoreProperties storeProps) {
    this.storeProps = storeProps;
  }

  SSLContext getSslContext(StaticStoreProperties storeProps) throws CustomException {
    try {
      // The file at the key store path is read as certificate text, alongside the private key
      // file; a missing or unreadable file fails the whole build.
      final String cert = FileUtils.readFileToString(new File(storeProps.getKeyStorePath()), StandardCharsets.UTF_8);
      final String privKey = FileUtils.readFileToString(new File(storeProps.getPrivateKeyPath()), StandardCharsets.UTF_8);
      // The trust store is optional: a null or empty path skips it and leaves trustMgrFactory
      // null.
      if (!StringUtils.isEmpty(storeProps.getTrustStorePath())) {
        final String caCert =
            FileUtils.readFileToString(new File(storeProps.getTrustStorePath()), StandardCharsets.UTF_8);
        this.trustStore = new BasicKeyStore(caCert, storeProps.getTrustStorePassword());
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        this.trustMgrFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
        trustMgrFactory.init(this.trustStore.keyStore());
      }

      final BasicKeyStore keyStore = new BasicKeyStore(privKey, cert, storeProps.getKeyStorePassword());
      final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore.keyStore(), keyStore.password().toCharArray());
      SSLContext context = SSLContext.getInstance(storeProps.getProtocol());
      // Null trust managers make SSLContext.init fall back to the installed provider's default
      // trust managers, so with no CA file the JVM's default trust applies.
      context.init(kmf.getKeyManagers(), this.trustMgrFactory != null ? this.trustMgrFactory.getTrustManagers() : null,
          new SecureRandom());
      return context;
    } catch (Exception e) {
      logger.error("An exception occurred, message={}", e.getMessage());
      throw new CustomException(ErrorCode.GET_SSL_CONTEXT_FOR_STATIC_STORE_FAILED.getCode());
    }
  }

  @Override
  public SSLContext getSslContext() throws CustomException {
    // Failures throw before the assignment, so the context stays null and the next call tries
    // again.
    if (sslContext == null) {
      sslContext = getSslContext(this.storeProps);
    }
    return sslContext;
  }

  @Override
  public KeyStore getTrustStore() {
    return this.trustStore != null ? this.trustStore.keyStore() : null;
  }
}
