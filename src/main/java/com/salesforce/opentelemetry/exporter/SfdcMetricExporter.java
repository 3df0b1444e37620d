/*
 * Adapts OpenTelemetry metric export to the project's own transform-and-publish pair. Each
 * MetricData in a batch goes to the MetricTransformer, and every ArgusMetric it returns is passed
 * to the MetricPublisher, one at a time and in list order.
 */
package com.salesforce.opentelemetry.exporter;

import com.salesforce.opentelemetry.exporter.api.MetricPublisher;
import com.salesforce.opentelemetry.exporter.api.MetricTransformer;
import com.salesforce.opentelemetry.metric.ArgusMetric;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collection;
import java.util.List;

public class SfdcMetricExporter implements MetricExporter {

   MetricTransformer metricTransformer;
   MetricPublisher metricPublisher;

   public SfdcMetricExporter(MetricTransformer metricTransformer, MetricPublisher metricPublisher) {
      this.metricTransformer = metricTransformer;
      this.metricPublisher = metricPublisher;
   }

   @Override
   public CompletableResultCode export(Collection<MetricData> metrics) {
      metrics.forEach(metric -> {
         List<ArgusMetric> metricList = metricTransformer.transform(metric);
         // A transformer may return null or an empty list for a metric; such metrics are skipped
         // and nothing is published for them.
         if(metricList != null && !metricList.isEmpty()) {
            metricList.forEach(funnelMetric -> {
               metricPublisher.publish(funnelMetric);
            });
         }
      });

      // Success is reported once every publish call has returned. Publish returns nothing, so no
      // per-metric outcome feeds into this result, and an exception from transform or publish
      // leaves export instead.
      return CompletableResultCode.ofSuccess();
   }

   @Override
   public CompletableResultCode flush() {
      return null;
   }

   @Override
   public CompletableResultCode shutdown() {
      return null;
   }
}
