/*
 * Builds both certificate store providers from one SecurityProperties object. Construction only
 * stores their settings, so no file or directory is read until getSslContext is called on a
 * provider.
 */
package com.salesforce.common.security;

public class SecurityConfiguration {
	DynamicStoreProvider dynamicStoreProvider;
	StaticStoreProvider staticStoreProvider;

	public SecurityConfiguration(SecurityProperties securityProps) {
		dynamicStoreProvider = new DynamicStoreProvider(securityProps.getDynamicProps());
		staticStoreProvider = new StaticStoreProvider(securityProps.getStaticProps());
	}

	public ICertStore getStaticStoreProvider() {
		return staticStoreProvider;
	}

	public ICertStore getDynamicStoreProvider() {
		return dynamicStoreProvider;
	}
}
