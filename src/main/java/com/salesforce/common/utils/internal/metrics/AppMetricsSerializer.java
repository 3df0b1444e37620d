/*
 * Converts AppMetrics to and from JSON through one shared Gson instance, which Gson allows across
 * threads; the private constructor throws, so only the static methods are used.
 */
package com.salesforce.common.utils.internal.metrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AppMetricsSerializer {
  // Private constructor to prevent instantiation
  private AppMetricsSerializer() {
    throw new IllegalStateException("Utility class");
  }
  final static Gson gson = new GsonBuilder().create();

  public static String toJson(AppMetrics metrics) {
    return gson.toJson(metrics);
  }

  public static AppMetrics fromJson(String metricsString) {
    return gson.fromJson(metricsString, AppMetrics.class);
  }

}
