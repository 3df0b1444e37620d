/*
 * Creates one dynamic and one static certificate provider from the security properties and exposes
 * each through ICertProvider. Construction reads no files, because both providers build their
 * contexts on first use.
 */
package com.salesforce.monitoring.common.security;

public class SecurityConfiguration {
  DynamicStoreProvider dynamicStoreProvider;

  StaticStoreProvider staticStoreProvider;

  public SecurityConfiguration(SecurityProperties securityProps) {
    this.dynamicStoreProvider = new DynamicStoreProvider(securityProps.getDynamicProps());
    this.staticStoreProvider = new StaticStoreProvider(securityProps.getStaticProps());
  }

  public ICertProvider getStaticStoreProvider() {
    return staticStoreProvider;
  }

  public ICertProvider getDynamicStoreProvider() {
    return dynamicStoreProvider;
  }
}
