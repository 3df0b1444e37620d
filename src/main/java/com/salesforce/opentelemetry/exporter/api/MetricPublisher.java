/*
 * Receives converted metrics one at a time; SfdcMetricExporter calls publish once per ArgusMetric.
 */
package com.salesforce.opentelemetry.exporter.api;

import com.salesforce.opentelemetry.metric.ArgusMetric;

public interface MetricPublisher {
   void publish(ArgusMetric metric);
}
