/*
 * Keeps process-wide publishing state: a list of registered publishers and default component,
 * instance and host names. publish fills each identity field the given AppMetrics left null from
 * these defaults, then passes that same, now changed, object to every publisher in registration
 * order.
 */
package com.salesforce.common.utils.internal.metrics;

import java.util.ArrayList;
import java.util.List;

public class InternalMetricsPublisherHelper {
  // Private constructor to prevent instantiation
  private InternalMetricsPublisherHelper() {
    throw new IllegalStateException("Utility class");
  }
  /**
   * Duplicates are kept, so registering one publisher twice makes it publish each metric twice.
   */
  private static List<IMetricsPublisher> metricsPublisherList = new ArrayList<IMetricsPublisher>();
  private static String component;
  private static String host;
  private static String instance;


  public static synchronized void registerMetricPublisher(IMetricsPublisher internalMetricsPublisher) {
    metricsPublisherList.add(internalMetricsPublisher);
  }

  public static synchronized void setComponent(String componentName) {
    component = componentName;
  }

  public static synchronized void setInstance(String instanceName) {
    instance = instanceName;
  }

  public static synchronized void setHost(String hostName) {
    host = hostName;
  }

  /*
   * Publish specified app metrics to all registered publishers
   */
  public static void publish(AppMetrics appMetrics) {
      if (metricsPublisherList == null) {
          return;
      }

      // getService always returns null, so the configured component fills in only a component the
      // caller left unset.
      if (appMetrics.getService() == null && appMetrics.getComponent() == null) {
          appMetrics.setComponent(component);
      }

      if (appMetrics.getComponent() == null) {
          appMetrics.setComponent(component);
      }

      // Instance is filled only when a default was set; host below is assigned even when the
      // default is null, which leaves it null.
      if (instance != null && appMetrics.getInstance() == null) {
          appMetrics.setInstance(instance);
      }

      if (appMetrics.getHost() == null) {
          appMetrics.setHost(host);
      }

      // Every publisher gets the same object; an exception from one stops the remaining ones.
      metricsPublisherList.forEach(publisher -> publisher.publish(appMetrics));
  }
}
