/*
 * Converts either OpenTelemetry MetricData or a READMetrics aggregate into a list of ArgusMetric.
 * SfdcMetricExporter treats a null or empty list as nothing to publish.
 */
package com.salesforce.opentelemetry.exporter.api;

import com.salesforce.opentelemetry.metric.ArgusMetric;
import com.salesforce.opentelemetry.metric.READMetrics;

import io.opentelemetry.sdk.metrics.data.MetricData;

import java.util.List;

/**
 * Interface for metric transformers.
 */
public interface MetricTransformer {
   List<ArgusMetric> transform(MetricData metrics);
   List<ArgusMetric> transform(READMetrics readMetrics);
}
