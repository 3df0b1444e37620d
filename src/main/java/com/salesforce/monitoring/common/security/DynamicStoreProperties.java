/*
 * Holds two directory paths, one for CA certificates and one monitored directory, which
 * DynamicStoreProvider passes to the dynamic key store builder.
 */
package com.salesforce.monitoring.common.security;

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
