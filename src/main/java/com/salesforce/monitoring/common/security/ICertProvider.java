/*
 * Supplies an SSLContext and its trust store; context creation failures surface as
 * CustomException.
 */
package com.salesforce.monitoring.common.security;

import com.salesforce.common.utils.CustomException;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

public interface ICertProvider {
  SSLContext getSslContext() throws CustomException;

  KeyStore getTrustStore();
}
