/*
 * Holds shared string keys and the default "internal" type value for app metrics; the private
 * constructor throws, so no instance is ever created.
 */
package com.salesforce.common.utils.internal.metrics;

public class AppMetricsConstants {
  public static final String COMPONENT = "component";
  public static final String INSTANCE = "instance";
  public static final String HOST = "host";
  public static final String INTERNAL = "internal";

  // Private constructor to prevent instantiation
  private AppMetricsConstants() {
    throw new IllegalStateException("Utility class");
  }
}
