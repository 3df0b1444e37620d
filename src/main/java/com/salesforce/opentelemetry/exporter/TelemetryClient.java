/*
 * Builds the span and metric pipeline components from one Properties object and exposes them
 * through getters. The constructor first initializes the SfdcConfiguration singleton, and every
 * transformer and publisher is then created from that shared instance. The metric transformer and
 * publisher are shared three ways: this class holds them, the TransactionProcessor uses them, and
 * an SfdcMetricExporter wraps them. A periodic metric reader drives that exporter from a globally
 * registered meter provider.
 */
package com.salesforce.opentelemetry.exporter;

import com.salesforce.opentelemetry.configure.OTelEnvConstants;
import com.salesforce.opentelemetry.configure.SfdcConfiguration;
import com.salesforce.opentelemetry.exporter.api.MetricPublisher;
import com.salesforce.opentelemetry.exporter.api.MetricTransformer;
import com.salesforce.opentelemetry.exporter.api.SpanPublisher;
import com.salesforce.opentelemetry.exporter.api.SpanTransformer;
import com.salesforce.opentelemetry.metric.publisher.MetricPublisherFactory;
import com.salesforce.opentelemetry.metric.transformer.ArgusMetricTransformer;
import com.salesforce.opentelemetry.span.SpanEventProcessor;
import com.salesforce.opentelemetry.span.TransactionProcessor;
import com.salesforce.opentelemetry.span.publisher.SpanPublisherFactory;
import com.salesforce.opentelemetry.span.transformer.ZipkinSpanTransformer;

import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.IntervalMetricReader;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collections;
import java.util.Properties;

/**
 * Wires together the span and metric processing, transforming and publishing components.
 */
public class TelemetryClient {

   private final SpanEventProcessor eventProcessor;
   private final SpanTransformer spanTransformer;
   private final SpanPublisher spanPublisher;
   private final MetricTransformer metricTransformer;
   private final MetricPublisher metricPublisher;
   private final TransactionProcessor txnProcessor;

   /**
    * Constructs a TelemetryClient and registers a periodic metric reader.
    *
    * @param config SFDC custom properties based configuration.
    */
   public TelemetryClient(Properties config) {

      // Must run before any getInstance call below, because each component reads its settings from
      // the instance this call sets up.
      SfdcConfiguration.init(config);
      this.eventProcessor = new SpanEventProcessor();
      this.spanTransformer = new ZipkinSpanTransformer(SfdcConfiguration.getInstance());
      this.spanPublisher = SpanPublisherFactory.fromConfig(SfdcConfiguration.getInstance());
      this.metricTransformer = new ArgusMetricTransformer(SfdcConfiguration.getInstance());
      this.metricPublisher = MetricPublisherFactory.fromConfig(SfdcConfiguration.getInstance());

      // Receives the same transformer and publisher instances as the exporter, so transaction
      // metrics and SDK metrics share one publishing path.
      txnProcessor = new TransactionProcessor(metricTransformer, metricPublisher);

      // The export interval comes from the property named by OTEL_IMR_EXPORT_INTERVAL. A value
      // that is not a valid long makes Long.parseLong throw NumberFormatException, and the
      // constructor fails before the reader is built.
      MetricExporter metricExporter = new SfdcMetricExporter(this.metricTransformer, this.metricPublisher);
      // The default of 60000 ms is one minute.
      long exportIntervalMillis = Long.parseLong(config.getProperty(OTelEnvConstants.OTEL_IMR_EXPORT_INTERVAL, "60000"));

      // buildAndRegisterGlobal makes this provider the process-wide global meter provider, so
      // meters obtained globally feed the reader below.
      SdkMeterProvider meterProvider = SdkMeterProvider.builder().buildAndRegisterGlobal();

      // Builds a reader that collects from the meter provider and hands batches to the exporter at
      // the configured interval. The reader is not kept in a field.
      IntervalMetricReader.builder()
              .setMetricExporter(metricExporter)
              .setExportIntervalMillis(exportIntervalMillis)
              .setMetricProducers(Collections.singleton(meterProvider))
              .build();

   }

   public SpanEventProcessor getEventProcessor() {
      return eventProcessor;
   }

   public SpanTransformer getSpanTransformer() {
      return spanTransformer;
   }

   public SpanPublisher getSpanPublisher() {
      return spanPublisher;
   }

   public TransactionProcessor getTxnProcessor() {
      return txnProcessor;
   }

   public MetricTransformer getMetricTransformer() {
      return metricTransformer;
   }

   public MetricPublisher getMetricPublisher() {
      return metricPublisher;
   }
}
