/*
 * Holds the monitored directory and the CA directory that DynamicStoreProvider hands to the
 * dynamic key store builder, with no validation.
 */
package com.salesforce.common.security;

public class DynamicStoreProperties {
	String caDirectory;
	String monitoredDirectory;

	public String getCaDirectory() {
		return caDirectory;
	}

	public void setCaDirectory(String caDirectory) {
		this.caDirectory = caDirectory;
	}

	public String getMonitoredDirectory() {
		return monitoredDirectory;
	}

	public void setMonitoredDirectory(String monitoredDirectory) {
		this.monitoredDirectory = monitoredDirectory;
	}
}
