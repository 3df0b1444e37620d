package com.salesforce.common.utils.internal.metrics;

/**
 * Implemented by output mechanisms that publish metrics
 */
public interface IMetricsPublisher {

  /*
   * publish specified metrics
   */
  void publish(AppMetrics metrics);
}
