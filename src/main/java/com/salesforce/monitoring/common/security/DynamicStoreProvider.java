/*
 * Builds an SSLContext from a dynamic key store created over the configured monitored and CA
 * directories, and caches it for reuse. The first getSslContext call creates both the key store
 * and the context, and later calls return the cached context. getTrustStore reads the key store
 * created by that first call.
 */
package com.salesforce.monitoring.common.security;

import com.salesforce.common.ErrorCode;
import com.salesforce.common.utils.CustomException;
import com.salesforce.sds.keystore.DynamicKeyStore;
import com.salesforce.sds.keystore.DynamicKeyStoreBuilder;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

public class DynamicStoreProvider implements ICertProvider {
  private static final Logger logger = LoggerFactory.getLogger(DynamicStoreProvider.class);

  private final DynamicStoreProperties storeProps;

  /**
   * Set only inside the private getSslContext, so getTrustStore needs a successful getSslContext
   * call first or it dereferences null.
   */
  DynamicKeyStore dynamicKeyStore;

  private SSLContext sslContext;

  public DynamicStoreProvider(DynamicStoreProperties storeProps) {
    this.storeProps = storeProps;
  }

  private SSLContext getSslContext(DynamicStoreProperties storeProps) throws CustomException {
    try {
      this.dynamicKeyStore = new DynamicKeyStoreBuilder()
                                 .withMonitoredDirectory(storeProps.getMonitoredDirectory())
                                 .withCADirectory(storeProps.getCaDirectory())
                                 .withStartThread(true)
                                 .build();
      return this.dynamicKeyStore.getSSLContext();
    } catch (Exception e) {
      logger.error("An exception occurred, message={}", e.getMessage());
      throw new CustomException(ErrorCode.GET_SSL_CONTEXT_FOR_DYNAMIC_STORE_FAILED.getCode());
    }
  }

  @Override
  public SSLContext getSslContext() throws CustomException {
    // A failed build throws before the assignment, so the field stays null and the next call tries
    // again.
    if (sslContext == null) {
      sslContext = getSslContext(this.storeProps);
    }
    return sslContext;
  }

  @Override
  public KeyStore getTrustStore() {
    return this.dynamicKeyStore.getTruststore();
  }
}
