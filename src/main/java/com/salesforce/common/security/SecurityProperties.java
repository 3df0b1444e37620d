/*
 * Mutable holder for the dynamic and static store settings. SecurityConfiguration reads both when
 * it builds its providers, and an unset one passes through as null.
 */
package com.salesforce.common.security;

public class SecurityProperties {

	DynamicStoreProperties dynamicProps;
	StaticStoreProperties staticProps;

	public DynamicStoreProperties getDynamicProps() {
		return dynamicProps;
	}

	public void setDynamicProps(DynamicStoreProperties dynamicProps) {
		this.dynamicProps = dynamicProps;
	}

	public StaticStoreProperties getStaticProps() {
		return staticProps;
	}

	public void setStaticProps(StaticStoreProperties staticProps) {
		this.staticProps = staticProps;
	}

}
